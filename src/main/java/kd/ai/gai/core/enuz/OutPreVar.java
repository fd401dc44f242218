/*
 * Defines the output variables every prompt gets, each with a variable key, display name and field
 * type.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;

/**
 * Output variables every prompt has.
 */
public enum OutPreVar {

    /** The model's answer. */
    GPT_OUTPUT("prompt_output", "GPT提示输出", OutFieldType.STRING);

    /**
     * Key the answer is stored under, e.g. prompt_output for GPT_OUTPUT.
     */
    private final String var;
    private final String name;
    private final OutFieldType type;

    OutPreVar(String var, String name, OutFieldType type) {
        this.var = var;
        this.name = name;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    public String getName() {
        return name;
    }

    public OutFieldType getType() {
        return type;
    }
}
