/*
 * Dispatches a chat message by its type: playground prompt calls run here, while process chats,
 * stop requests and resumed forwards go to ChatHandler, and other message types are ignored. A
 * prompt call points the session at the callback's control, then calls the model through
 * LlmService either at once or streaming. Each answer goes out as a playgroundChat action through
 * Context.send, and the finished exchange joins the session history.
 */
package kd.ai.gai.core.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.Message;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.exception.KDBizException;

/**
 * Runs a message in its chat session: a prompt call from the playground here, process runs in
 * ChatHandler.
 */
public class HandlerFactory {

    private static final String ACTION = "playgroundChat";

    private HandlerFactory() {
    }

    public static void runHandler(Context context, Message message) {
        if (message instanceof LLMMessage) {
            // Answers are pushed through the session's page, so a prompt call without a session
            // fails at once with a business exception.
            if (context == null) {
                throw new KDBizException("会话已失效，请刷新页面。");
            }
            runPrompt(context, (LLMMessage) message);
        } else if (message instanceof ChatMessage) {
            ChatHandler.handle(context, (ChatMessage) message);
        } else if (message instanceof StopStreamMessage) {
            ChatHandler.stop(context, (StopStreamMessage) message);
        }
    }

    /** Resumes a process run paused at a form action. */
    public static void callback(ForwardMessage message) {
        ChatHandler.callback(message);
    }

    /**
     * Calls the prompt and pushes the answer to the callback's control: at once without stream;
     * with stream each piece, then the whole answer with finish true. The exchange joins the
     * session's history. An encrypted prompt runs with its stored template.
     */
    private static void runPrompt(Context context, LLMMessage message) {
        PromptTestCallbackMessage callback = message.getCallbackMessage();
        // This must come before any send: every later push, streamed pieces included, goes to the
        // callback's control.
        context.setControlKey(callback.getControlKey());
        Prompt prompt = message.getPrompt();
        Prompt stored = PromptService.getById(prompt.getId());
        // The client's template is replaced only for an encrypted stored prompt; a missing or
        // plain one runs with the template as sent.
        if (stored != null && stored.isEncrypted()) {
            prompt.setPrompt(stored.getPrompt());
        }
        String input = message.getUserInput();
        if (!message.isStream()) {
            // History is read before this exchange is added, so the model sees only earlier
            // exchanges.
            Result2User result = LlmService.syncGpt(prompt, context.getHistory(), message.getParamMap(), input);
            context.addHistory(input, result.getContent());
            context.send(ResultVoHelper.build(ACTION, answer(null, result.getContent(), true, callback, prompt)));
            return;
        }
        // Each streamed piece goes out with finish false. The done callback then records the whole
        // answer and resends it with finish true, and only after that reports any error, so the
        // client keeps the partial text.
        LlmService.start(prompt, context.getHistory(), message.getParamMap(), input, true,
                (taskId, delta) -> context.send(ResultVoHelper.build(ACTION, answer(taskId, delta, false, callback, prompt))),
                done -> {
                    context.addHistory(input, done.getContent());
                    context.send(ResultVoHelper.build(ACTION, answer(done.getTaskId(), done.getContent(), true, callback, prompt)));
                    if (done.getErrMsg() != null) {
                        context.send(ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), done.getErrMsg()));
                    }
                });
    }

    /**
     * id is null for a synchronous answer; outputs are added only to the final message, and only
     * when the callback asks for them.
     */
    private static Map<String, Object> answer(Long id, String content, boolean finish, PromptTestCallbackMessage callback, Prompt prompt) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("content", content);
        data.put("finish", finish);
        if (finish && callback.isParseOutput()) {
            data.put("outputs", LlmService.parseOutput(prompt, content));
        }
        return data;
    }
}
