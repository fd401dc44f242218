package kd.ai.gai.core.engine.flow;

import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * Pushes a message card built from its variables (a Var's type is a MessageType value).
 */
public class MessageAction extends Action {

    private List<Var> varList;
    private boolean replaceLastMessage;

    public MessageAction() {
        setType(String.valueOf(ProcessNodeType.Message.getValue()));
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }
}
