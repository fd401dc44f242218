package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.service.AiccInstanceService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calls a prompt's chat model through its AICC instance. The system message is the template with
 * its {{var}} placeholders filled, plus the knowledge found for the input in the prompt's
 * repositories; then the last remembercount exchanges; then the input.
 */
public class LlmService {

    private static final Log log = LogFactory.getLog(LlmService.class);
    private static final Pattern VAR = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Map<Long, Future<?>> TASKS = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gai-llm");
        t.setDaemon(true);
        return t;
    });

    private LlmService() {
    }

    /** Calls the model and waits for the answer. history and vars may be null. */
    public static Result2User syncGpt(Prompt prompt, List<Map<String, String>> history, Map<String, String> vars, String input) {
        return new Result2User(answer(AiccInstanceService.post(instance(prompt), body(prompt, history, vars, input, false))));
    }

    /**
     * Starts a call in the background and returns its task id. With stream each piece of the
     * answer goes to onDelta with the task id. At the end (also when stopped or failed) onDone
     * gets the whole text.
     */
    public static Long start(Prompt prompt, List<Map<String, String>> history, Map<String, String> vars, String input,
                             boolean stream, BiConsumer<Long, String> onDelta, Consumer<Result2User> onDone) {
        Map<String, Object> instance = instance(prompt);
        String body = body(prompt, history, vars, input, stream);
        Long taskId = NEXT_ID.incrementAndGet();
        FutureTask<Void> task = new FutureTask<>(() -> {
            StringBuilder all = new StringBuilder();
            String error = null;
            try {
                if (!stream) {
                    all.append(answer(AiccInstanceService.post(instance, body)));
                } else {
                    AiccInstanceService.postStream(instance, body, delta -> {
                        // stopGpt removed the task: end the read, as the HTTP stream may not see the interrupt.
                        if (!TASKS.containsKey(taskId)) {
                            throw new CancellationException("stopped");
                        }
                        all.append(delta);
                        onDelta.accept(taskId, delta);
                    });
                }
            } catch (RuntimeException e) {
                // A stop is no failure.
                if (TASKS.containsKey(taskId)) {
                    log.error("调用大模型失败", e);
                    error = e.getMessage();
                }
            }
            TASKS.remove(taskId);
            // A stop interrupts this thread; clear it so onDone can make further calls.
            Thread.interrupted();
            Result2User result = new Result2User(all.toString());
            result.setTaskId(taskId);
            result.setErrMsg(error);
            onDone.accept(result);
        }, null);
        TASKS.put(taskId, task);
        EXECUTOR.execute(task);
        return taskId;
    }

    /** Stops a started call; nothing when it has ended. */
    public static void stopGpt(Long taskId) {
        Future<?> task = taskId == null ? null : TASKS.remove(taskId);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * The prompt's output variables from an answer: the GPT output is the answer; when its row
     * asks for JSON analysis the other variables are read from the answer as a JSON object.
     */
    public static Map<String, String> parseOutput(Prompt prompt, String answer) {
        String gpt = OutPreVar.GPT_OUTPUT.getVar();
        Map<String, String> out = new LinkedHashMap<>();
        out.put(gpt, answer);
        List<PromptOutVar> vars = prompt.getPromptOutVarList();
        if (vars.stream().noneMatch(v -> v.isJsonAnalysis() && gpt.equalsIgnoreCase(v.getVar()))) {
            return out;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(answer);
        } catch (RuntimeException e) {
            json = null;
        }
        for (PromptOutVar var : vars) {
            if (json != null && !gpt.equalsIgnoreCase(var.getVar())) {
                out.put(var.getVar(), json.getString(var.getVar()));
            }
        }
        return out;
    }

    /** The text of a chat answer: choices[0].message.content. */
    private static String answer(String resp) {
        return JSON.parseObject(resp).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }

    private static Map<String, Object> instance(Prompt prompt) {
        Map<String, Object> instance = AiccInstanceService.getInstance(prompt.getLlm());
        if (instance == null) {
            String name = prompt.getLlm() == null ? "" : prompt.getLlm().getName();
            throw new KDBizException("未配置语言模型" + name + "的实例，请进入【GPT助手】→【模型配置】中配置API参数。");
        }
        return instance;
    }

    private static String body(Prompt prompt, List<Map<String, String>> history, Map<String, String> vars, String input, boolean stream) {
        String text = input == null ? "" : input;
        List<Map<String, String>> messages = new ArrayList<>();
        String system = fill(prompt.getPrompt(), vars) + knowledge(prompt.getRepoIds(), text);
        if (!system.isEmpty()) {
            messages.add(message("system", system));
        }
        int count = prompt.getRemembercount();
        if (history != null && count > 0) {
            for (Map<String, String> exchange : history.subList(Math.max(0, history.size() - count), history.size())) {
                messages.add(message("user", exchange.get("input")));
                messages.add(message("assistant", exchange.get("output")));
            }
        }
        messages.add(message("user", text));
        LlmStyle style = prompt.getLlmStyle() == null ? LlmStyle.BALANCE : prompt.getLlmStyle();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("messages", messages);
        body.put("temperature", style.getTemperature());
        body.put("stream", stream);
        return JSON.toJSONString(body);
    }

    /** The template with each {{var}} replaced by its value; unknown ones stay as written. */
    private static String fill(String template, Map<String, String> vars) {
        if (template == null) {
            return "";
        }
        Matcher m = VAR.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = vars == null ? null : vars.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }

    /** Texts of the chunks nearest the input, per index method of the repositories. */
    private static String knowledge(List<Long> repoIds, String input) {
        if (repoIds == null || repoIds.isEmpty() || input.isBlank()) {
            return "";
        }
        Map<LLM, List<Long>> byModel = new LinkedHashMap<>();
        for (Long repoId : repoIds) {
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "index_method", new QFilter[]{new QFilter("id", "=", repoId)});
            LLM llm = repo == null ? null : LLM.parse(repo.getString("index_method"));
            if (llm != null) {
                byModel.computeIfAbsent(llm, k -> new ArrayList<>()).add(repoId);
            }
        }
        List<String> texts = new ArrayList<>();
        for (Map.Entry<LLM, List<Long>> e : byModel.entrySet()) {
            List<Float> vector = EmbeddingServiceFactory.getExecutor(e.getKey()).embedding(List.of(input)).getVectorList().get(0);
            List<Long> chunkIds = MilvusService.getExecutor(e.getKey()).searchIds(vector, e.getValue());
            if (!chunkIds.isEmpty()) {
                texts.addAll(ChunkService.getByList(chunkIds).stream().map(Chunk::getContent).collect(Collectors.toList()));
            }
        }
        return texts.isEmpty() ? "" : "\n\n请参考以下已知信息回答：\n" + String.join("\n", texts);
    }

    private static Map<String, String> message(String role, String content) {
        Map<String, String> m = new LinkedHashMap<>(2);
        m.put("role", role);
        m.put("content", content == null ? "" : content);
        return m;
    }
}
