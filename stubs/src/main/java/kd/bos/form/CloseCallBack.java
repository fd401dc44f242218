// Host platform stand-in: whom to tell when an opened form closes.
package kd.bos.form;

/**
 * The plug-in class of the opening view that gets closedCallBack, and the action id it is told.
 */
public class CloseCallBack {

    private final String className;

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
