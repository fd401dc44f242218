/*
 * Defines the variable types, each with a stored type key and a display name. STRING's key equals
 * that of OutFieldType.STRING.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * Types of process and prompt variables.
 */
public enum VarFieldType {

    STRING("string", "字符串");

    private final String type;
    private final String name;

    VarFieldType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
