// Host platform stand-in: how a form is to be opened.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form to open, its caption, open style, close callback and custom parameters.
 */
public class FormShowParameter {

    private String formId;

    private String caption;

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
