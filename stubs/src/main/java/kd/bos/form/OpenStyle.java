// Host platform stand-in: the way a form is shown.
package kd.bos.form;

/**
 * How a form opens (for example modal).
 */
public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
