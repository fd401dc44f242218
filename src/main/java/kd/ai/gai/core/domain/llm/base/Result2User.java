package kd.ai.gai.core.domain.llm.base;

/**
 * A chat model's answer; for a streamed call also its task id and, when the call failed or was
 * stopped, what was received so far with the error.
 */
public class Result2User {

    private final String content;
    private Long taskId;
    private String errMsg;

    public Result2User(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /** Null when the call succeeded. */
    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
