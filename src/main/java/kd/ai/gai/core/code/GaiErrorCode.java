/*
 * Pairs each gai form error with a dotted code and a default message; only a message-type
 * initialisation error is defined.
 */
package kd.ai.gai.core.code;

/**
 * Error codes raised by the gai forms.
 */
public enum GaiErrorCode {

    MESSAGE_TYPE_INIT_ERROR("gai.message.type.init", "消息类型初始化失败。");

    private final String code;
    private final String msg;

    GaiErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
