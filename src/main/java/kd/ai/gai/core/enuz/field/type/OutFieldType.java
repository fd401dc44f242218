package kd.ai.gai.core.enuz.field.type;

/**
 * Types of prompt output variables; the values match VarFieldType.
 */
public enum OutFieldType {

    STRING("string");

    private final String type;

    OutFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
