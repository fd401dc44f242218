package kd.ai.gai.core.enuz;

/**
 * How a message node shows a variable in its card.
 */
public enum MessageType {

    TEXT("文本", "text"),
    MARKDOWN("Markdown", "markdown");

    private final String text;
    private final String value;

    MessageType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
