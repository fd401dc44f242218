// Host platform stand-in: the grid showing an entry.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.FormView;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new CopyOnWriteArrayList<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /**
     * The selected rows: the entry's current row, if any.
     */
    public int[] getSelectRows() {
        // Gives at most the entry's current row here; the platform's grid gives the rows selected
        // in it.
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[] {row};
    }

    public void setCellStyle(List<CellStyle> styles) {
        view.record("cellstyle " + key + ": " + styles.stream().map(String::valueOf).collect(Collectors.joining("; ")));
    }
}
