package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat sessions (by chat session id) and root pages (by root page id) held in memory.
 */
public class FlowCacheData {

    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, RootPageIdContext> ROOT_PAGES = new ConcurrentHashMap<>();

    private FlowCacheData() {
    }

    /** The session, or null when unknown. */
    public static Context getContext(String chatSessionId) {
        return chatSessionId == null ? null : CONTEXTS.get(chatSessionId);
    }

    public static void putContext(String chatSessionId, Context context) {
        CONTEXTS.put(chatSessionId, context);
    }

    /** The root page's context, or null when unknown. */
    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        return ROOT_PAGES.get(rootPageId);
    }

    public static void putRootPageIdContext(RootPageIdContext context) {
        ROOT_PAGES.put(context.getRootPageId(), context);
    }
}
