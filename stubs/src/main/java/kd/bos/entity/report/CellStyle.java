// Host platform stand-in: the style of a grid cell.
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;

    private int row;

    private String foreColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** "row field color". */
    @Override
    public String toString() {
        return row + " " + fieldKey + " " + foreColor;
    }
}
