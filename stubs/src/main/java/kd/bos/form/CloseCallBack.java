// Host platform stand-in: whom to tell when an opened form closes.
package kd.bos.form;

/**
 * The plug-in of the opening view (an instance, or a class name) that gets closedCallBack, and the
 * action id it is told.
 */
public class CloseCallBack {

    private final Object plugin;

    private final String className;

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    /** The plug-in instance, or null when only its class name was given. */
    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
