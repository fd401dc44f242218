package kd.ai.gai.core.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The gai app's micro-service that runs a stored prompt for other apps. The "history" variants
 * keep the exchanges under the chat session id and send the earlier ones (up to the prompt's
 * remembercount) with each call. The async ones return at once and later call the caller's
 * service named in callBackInfo (cloudId, appId, serviceName, methodName) with one map:
 * {promptId, chatSessionId, content, finish, errMsg}; with stream each piece comes with finish
 * false, then the whole answer with finish true.
 */
public class GaiPromptService {

    private static final Log log = LogFactory.getLog(GaiPromptService.class);

    public static Result2User syncCall(Long promptId, String input, Map<String, String> vars) {
        return LlmService.syncGpt(prompt(promptId), null, vars, input);
    }

    public static Result2User syncCallUseHistoryMsg(String chatSessionId, Long promptId, String input, Map<String, String> vars) {
        Context context = session(chatSessionId);
        Result2User result = LlmService.syncGpt(prompt(promptId), context.getHistory(), vars, input);
        context.addHistory(input, result.getContent());
        return result;
    }

    public static Map<String, Object> asyncCall(Map<String, String> callBackInfo, boolean stream, Long promptId, String input, Map<String, String> vars) {
        return start(callBackInfo, null, stream, promptId, input, vars);
    }

    public static Map<String, Object> asyncCallUseHistoryMsg(Map<String, String> callBackInfo, String chatSessionId, boolean stream,
                                                             Long promptId, String input, Map<String, String> vars) {
        return start(callBackInfo, session(chatSessionId), stream, promptId, input, vars);
    }

    /** Starts the call; returns {promptId, chatSessionId, taskId (stream only)}. */
    private static Map<String, Object> start(Map<String, String> callBackInfo, Context context, boolean stream, Long promptId,
                                             String input, Map<String, String> vars) {
        Prompt prompt = prompt(promptId);
        String sessionId = context == null ? null : context.getChatSessionId();
        List<Map<String, String>> history = context == null ? null : context.getHistory();
        Map<String, Object> started = new LinkedHashMap<>();
        started.put("promptId", promptId);
        started.put("chatSessionId", sessionId);
        Long taskId = LlmService.start(prompt, history, vars, input, stream,
                (id, delta) -> notify(callBackInfo, promptId, sessionId, delta, false, null),
                done -> {
                    if (context != null && done.getErrMsg() == null) {
                        context.addHistory(input, done.getContent());
                    }
                    notify(callBackInfo, promptId, sessionId, done.getContent(), true, done.getErrMsg());
                });
        if (stream) {
            started.put("taskId", taskId);
        }
        return started;
    }

    private static void notify(Map<String, String> cb, Long promptId, String chatSessionId, String content, boolean finish, String errMsg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("promptId", promptId);
        result.put("chatSessionId", chatSessionId);
        result.put("content", content);
        result.put("finish", finish);
        result.put("errMsg", errMsg);
        try {
            DispatchServiceHelper.invokeBizService(cb.get("cloudId"), cb.get("appId"), cb.get("serviceName"), cb.get("methodName"), result);
        } catch (RuntimeException e) {
            log.error("回调服务调用失败", e);
        }
    }

    private static Prompt prompt(Long promptId) {
        Prompt prompt = PromptService.getById(promptId);
        if (prompt == null) {
            throw new KDBizException("提示词不存在：" + promptId);
        }
        return prompt;
    }

    /** The session of the id, made when new (it has no page). */
    private static Context session(String chatSessionId) {
        if (chatSessionId == null || chatSessionId.isEmpty()) {
            throw new KDBizException("chatSessionId不能为空。");
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            context = new Context(chatSessionId, RequestContext.get().getCurrUserId(), null, null);
            FlowCacheData.putContext(chatSessionId, context);
        }
        return context;
    }
}
