package kd.ai.gai.core.engine.message.llmcallback;

/**
 * Where a playground answer goes: the custom control of the prompt page, and whether the answer
 * is parsed into the prompt's output variables.
 */
public class PromptTestCallbackMessage {

    private final String controlKey;
    private String chatSessionId;
    private boolean parseOutput;

    public PromptTestCallbackMessage(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getControlKey() {
        return controlKey;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }
}
