package kd.ai.gai.core.engine;

import java.util.Map;

/**
 * A root page with the chat session of its side bar and the cross-page data it was opened with.
 */
public class RootPageIdContext {

    private final String rootPageId;
    private final String chatSessionId;
    private final Map<String, String> data;

    public RootPageIdContext(String rootPageId, String chatSessionId, Map<String, String> data) {
        this.rootPageId = rootPageId;
        this.chatSessionId = chatSessionId;
        this.data = data;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Map<String, String> getData() {
        return data;
    }
}
