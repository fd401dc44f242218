// Host platform stand-in: the event when a form opened with a close callback closes.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * Raised on the opening view; getView() is that view.
 */
public class ClosedCallBackEvent extends EventObject {

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
        super(view);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return (IFormView) getSource();
    }
}
