package kd.ai.gai.core.engine;

/**
 * Errors reported to the chat client as a code and a message.
 */
public enum Errors {

    INPUT_NOT_EMPTY_ERROR("1001", "输入内容不能为空。"),
    LLM_ERROR("1002", "调用大模型出错。");

    private final String code;
    private final String msg;

    Errors(String code, String msg) {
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
