package kd.ai.gai.core.engine.message;

/**
 * A user's chat input that runs a published process (gai_process id).
 */
public class ChatMessage extends Message {

    private long processId;
    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
