// Host platform stand-in: the event after an operation ran.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(FormOperate operation) {
        super(operation);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }
}
