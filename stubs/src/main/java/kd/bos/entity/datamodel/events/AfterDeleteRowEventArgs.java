// Host platform stand-in: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.FieldProp;

public class AfterDeleteRowEventArgs extends EventObject {

    private final FieldProp entryProp;

    public AfterDeleteRowEventArgs(Object source, FieldProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public FieldProp getEntryProp() {
        return entryProp;
    }
}
