// Host platform stand-in: the list of an entity's records on a list form.
package kd.bos.list;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lists the records of the form's entity; rows are selected by primary key.
 */
public class BillList extends Control {

    private final List<Object> selected = new CopyOnWriteArrayList<>();

    public BillList(String key, FormView view) {
        super(key, view);
    }

    /** The listed records: id and every header field. */
    public DynamicObjectCollection getRows() {
        MainEntityType type = view.getModel().getDataEntityType();
        String fields = type.getProperties().values().stream().filter(p -> !p.isEntry())
                .map(FieldProp::getName).collect(Collectors.joining(",", "id,", ""));
        return QueryServiceHelper.query(type.getName(), fields, new QFilter[0]);
    }

    /** Selects the rows of these primary keys (replacing the selection). */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(pk);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected.toArray());
    }
}
