package kd.ai.gai.core.engine.flow;

/**
 * Runs an operation (gai_operation id; 0 while none is chosen).
 */
public class JavaPluginAction extends Action {

    private long actionId;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }
}
