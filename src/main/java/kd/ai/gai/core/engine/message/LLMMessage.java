/*
 * Holds the data for one playground prompt call as plain fields with getters and setters; nothing
 * here is checked or derived.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;

/**
 * One call of a prompt from the playground: the prompt, the user's input, the template
 * variables, streamed or not, and where the answer goes.
 */
public class LLMMessage extends Message {

    /**
     * Holds its own chatSessionId, separate from the one this class inherits from Message, along
     * with the control key and the parseOutput flag.
     */
    private PromptTestCallbackMessage callbackMessage;
    private String userInput;
    private Prompt prompt;
    /**
     * A primitive, so a message whose stream is never set reads as not streamed.
     */
    private boolean stream;
    /**
     * Template variable values keyed by variable name; it stays null unless it is set.
     */
    private Map<String, String> paramMap;

    public PromptTestCallbackMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(PromptTestCallbackMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
