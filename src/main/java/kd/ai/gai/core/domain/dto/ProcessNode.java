package kd.ai.gai.core.domain.dto;

/**
 * A node of a process as offered to a node dialog: its id, display name and ProcessNodeType value.
 */
public class ProcessNode {

    private int nodeId;
    private String name;
    private int nodeType;

    public ProcessNode() {
    }

    public ProcessNode(int nodeId, String name, int nodeType) {
        this.nodeId = nodeId;
        this.name = name;
        this.nodeType = nodeType;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }
}
