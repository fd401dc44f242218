package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * Runs a prompt (gai_prompt id) on its model. The user input comes from userInputMapper, or from
 * the start's system.user_input when it is null.
 */
public class LLMAction extends Action {

    private long llmPromptId;
    private boolean stream;
    private VarMapper userInputMapper;
    private boolean mergeLastMessageCard;

    public LLMAction() {
        setType(String.valueOf(ProcessNodeType.Llm.getValue()));
    }

    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }
}
