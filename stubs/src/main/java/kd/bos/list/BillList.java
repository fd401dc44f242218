// Host platform stand-in: the list of an entity's records on a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

/**
 * Lists the records of the form's entity; rows are selected by primary key.
 */
public class BillList extends Control {

    private volatile Object[] selected = new Object[0];

    public BillList(String key, FormView view) {
        super(key, view);
    }

    /** Selects the rows of these primary keys (replacing the selection). */
    public void select(Object... pks) {
        selected = pks;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }
}
