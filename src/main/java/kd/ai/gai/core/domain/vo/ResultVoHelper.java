package kd.ai.gai.core.domain.vo;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.Errors;

/**
 * Builds what is set on a chat control: {action, data}; errors are the action "error" with
 * {code, message}. Beans in the data are turned into plain JSON maps and lists.
 */
public class ResultVoHelper {

    private ResultVoHelper() {
    }

    public static Map<String, Object> build(String action, Object data) {
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("action", action);
        result.put("data", JSON.toJSON(data));
        return result;
    }

    public static Map<String, Object> buildInitial(GaiInitConfig config) {
        return build("initial", config);
    }

    public static Map<String, Object> buildProcessList(List<ProcessData> processList) {
        return build("getProcessList", processList);
    }

    public static Map<String, Object> buildUserAgree(GaiInitConfig config) {
        return build("showAgreement", config);
    }

    public static Map<String, Object> buildErrMsg(Errors error) {
        return buildErrMsg(error.getCode(), error.getMsg());
    }

    public static Map<String, Object> buildErrMsg(String code, String message) {
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("code", code);
        data.put("message", message);
        return build("error", data);
    }

    /** The prompt's variables (code -> name) for the playground. */
    public static Map<String, Object> buildInjectInfo(Map<String, String> vars) {
        return build("injectInfo", vars);
    }

    /** Model, style and template of the prompt, under the names playgroundChat sends back. */
    public static Map<String, Object> buildGetChatInfo(String languageModel, String modelStyle, String promptTag) {
        Map<String, Object> data = new LinkedHashMap<>(3);
        data.put("llm", languageModel);
        data.put("llmStyle", modelStyle);
        data.put("promptTemplate", promptTag);
        return build("getChatInfo", data);
    }
}
