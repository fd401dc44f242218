package kd.ai.gai.core.engine.flow;

/**
 * A node of a flow. The id is unique in its flow; the type holds a ProcessNodeType value as text
 * (blank for start and end).
 */
public abstract class Node {

    private int id;
    private String name;
    private String desc;
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
