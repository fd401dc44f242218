package kd.ai.gai.core.engine.message;

/**
 * Common base of the messages HandlerFactory runs: each belongs to a chat session.
 */
public abstract class Message {

    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
