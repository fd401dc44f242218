package kd.ai.gai.core.engine.message;

import java.util.Map;

/**
 * A process run paused at a form-action node; kept as JSON in the side bar's page cache until
 * the client's forward event resumes the run after that node.
 */
public class ForwardMessage extends Message {

    private long processId;
    private int nodeId;
    private String userInput;
    /** Variables so far: node id (as text) -> variable name -> value. */
    private Map<String, Map<String, String>> vars;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Map<String, Map<String, String>> getVars() {
        return vars;
    }

    public void setVars(Map<String, Map<String, String>> vars) {
        this.vars = vars;
    }
}
