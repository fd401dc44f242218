package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.enuz.field.type.VarFieldType;

/**
 * A process: a start node, the actions in run order and an end node. Node ids are ints unique in
 * the flow and never handed out twice, so a mapping to a deleted node cannot reach a new one.
 */
public class Flow {

    private long id;
    private Start start;
    private End end;
    private final List<Action> actions = new ArrayList<>();
    private int nodeSeq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    /** The last node id handed out. */
    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    /** The actions in run order, without start and end (the flow's own list). */
    public List<Action> actionList() {
        return actions;
    }

    /** Makes an empty flow: a start with the three system input variables, and an end. */
    public void initNewFlow() {
        actions.clear();
        nodeSeq = 0;
        start = newNode(new Start(), "start");
        List<Var> vars = new ArrayList<>(10);
        String type = VarFieldType.STRING.getType();
        vars.add(new Var("system.user_input", type, "用户输入"));
        vars.add(new Var("system.chat_history", type, "用户对话历史"));
        vars.add(new Var("system.chat_sessionid", type, "会话ID"));
        start.setInputVars(vars);
        end = newNode(new End(), "end");
    }

    private <T extends Node> T newNode(T node, String name) {
        node.setId(++nodeSeq);
        node.setName(name);
        node.setDesc(name);
        node.setType("");
        return node;
    }

    /** Adds a new LLM action just before the end. */
    public LLMAction appendLLMAction() {
        return insert(new LLMAction(), end);
    }

    /** Inserts a new LLM action before next (an action or the end). */
    public LLMAction insertLLMAction(Node next) {
        return insert(new LLMAction(), next);
    }

    public JavaPluginAction insertJavaPluginAction(Node next) {
        return insert(new JavaPluginAction(), next);
    }

    public MessageAction insertMessageAction(Node next) {
        return insert(new MessageAction(), next);
    }

    /** Before next when it is one of the actions, otherwise last. */
    private <T extends Action> T insert(T action, Node next) {
        action.setId(++nodeSeq);
        int i = next == null ? -1 : indexOf(next.getId());
        actions.add(i < 0 ? actions.size() : i, action);
        return action;
    }

    /** The action with this id, or null (start and end are not actions). */
    public Action findActionById(int id) {
        int i = indexOf(id);
        return i < 0 ? null : actions.get(i);
    }

    /** Removes the action with this id; start and end stay. */
    public void deleteNode(int id) {
        int i = indexOf(id);
        if (i >= 0) {
            actions.remove(i);
        }
    }

    /** Swaps the action with the one before it. */
    public void upNode(int id) {
        int i = indexOf(id);
        if (i > 0) {
            Collections.swap(actions, i, i - 1);
        }
    }

    /** Swaps the action with the one after it. */
    public void downNode(int id) {
        int i = indexOf(id);
        if (i >= 0 && i < actions.size() - 1) {
            Collections.swap(actions, i, i + 1);
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
