package kd.ai.gai.core.engine.message;

/**
 * Stops a streaming answer (its task id) and the process run it belongs to (flowId = process id).
 */
public class StopStreamMessage extends Message {

    private String taskId;
    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
