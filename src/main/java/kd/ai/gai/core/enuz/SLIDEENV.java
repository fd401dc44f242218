package kd.ai.gai.core.enuz;

/**
 * Where the chat control runs: the side bar or the prompt playground.
 */
public enum SLIDEENV {
    SIDEBAR, PLAYGROUND
}
