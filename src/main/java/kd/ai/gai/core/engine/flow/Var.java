package kd.ai.gai.core.engine.flow;

/**
 * A variable of a node. In a message node, value is the manual content used when input is true.
 */
public class Var {

    private String name;
    private String type;
    private String desc;
    private String value;
    private boolean input;

    /** For JSON reading. */
    private Var() {
    }

    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }
}
