package kd.ai.gai.core.enuz;

/**
 * Kinds of process nodes. The process_type combo stores the value as text.
 */
public enum ProcessNodeType {

    Start(1), End(2), Llm(3), PresetOption(4), CusOption(5), Message(6);

    private final int value;

    ProcessNodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this value, or null. */
    public static ProcessNodeType valueOf(int value) {
        for (ProcessNodeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
