// Host platform stand-in: the event before an operation runs.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Its source is the operation (Donothing, Delete, NewEntry, EntryGridOperate or FormOperate).
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object operation) {
        super(operation);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
