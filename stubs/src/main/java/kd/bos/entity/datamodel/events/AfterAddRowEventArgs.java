// Host platform stand-in: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.FieldProp;

public class AfterAddRowEventArgs extends EventObject {

    private final FieldProp entryProp;

    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, FieldProp entryProp, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public FieldProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    /** The index of the first added row. */
    public int getInsertRow() {
        return rowDataEntities[0].getRowIndex();
    }
}
