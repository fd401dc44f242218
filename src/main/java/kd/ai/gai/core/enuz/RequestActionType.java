package kd.ai.gai.core.enuz;

/**
 * Event names the chat controls send to their form.
 */
public enum RequestActionType {
    initial, newChat, chat, openWorkFlow, getProcessList, stopStream, showBillForm, forward, statusChanged,
    showAgreement, playgroundChat, getChatInfo
}
