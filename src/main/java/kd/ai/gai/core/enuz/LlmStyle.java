package kd.ai.gai.core.enuz;

/**
 * Answer style of a prompt, given to the model as a temperature. Stored as the constant name.
 */
public enum LlmStyle {

    CREATIVE(1.0), BALANCE(0.7), PRECISE(0.2);

    private final double temperature;

    LlmStyle(double temperature) {
        this.temperature = temperature;
    }

    public double getTemperature() {
        return temperature;
    }

    /** The style with this name (any case); BALANCE when blank or unknown. */
    public static LlmStyle parse(String name) {
        for (LlmStyle style : values()) {
            if (style.name().equalsIgnoreCase(name)) {
                return style;
            }
        }
        return BALANCE;
    }
}
