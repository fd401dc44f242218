package kd.ai.gai.core.enuz;

/**
 * Kinds of forward requests the client sends back to resume a flow.
 */
public enum ForwardType {
    javaAction
}
