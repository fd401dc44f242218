package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Runs published processes (gai_process) for a chat session. A run goes through the flow's
 * actions in a background thread; variables are kept per node and read through VarMappers.
 * Results reach the client through Context.send: "stream" (pieces of a streaming LLM node's answer),
 * "message" (a message node), "forward" (a form-action node; the run pauses until the client's
 * forward event), "answer" (the end node's outputs) and errors.
 */
public class ChatHandler {

    private static final Log log = LogFactory.getLog(ChatHandler.class);

    /** The running process of each chat session, so that a stop request can end it. */
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

    /** Starts the message's process on its input. */
    public static void handle(Context ctx, ChatMessage msg) {
        Flow flow = loadFlow(ctx, msg.getProcessId());
        if (flow == null) {
            return;
        }
        String input = msg.getUserInput() == null ? "" : msg.getUserInput();
        Map<String, String> system = new HashMap<>();
        system.put("system.user_input", input);
        system.put("system.chat_history", JSON.toJSONString(ctx.getHistory()));
        system.put("system.chat_sessionid", ctx.getChatSessionId());
        Map<String, Map<String, String>> vars = new HashMap<>();
        vars.put(String.valueOf(flow.getStart().getId()), system);
        start(new Run(ctx, msg.getProcessId(), flow, vars, input, null));
    }

    /** Stops the streaming task and the session's run of that process. */
    public static void stop(Context ctx, StopStreamMessage msg) {
        // The run is marked first, so no piece read before the task ends reaches the client.
        Run run = ctx == null ? null : RUNS.get(ctx.getChatSessionId());
        if (run != null && (msg.getFlowId() == 0 || msg.getFlowId() == run.processId)) {
            synchronized (run) {
                run.stopped = true;
            }
        }
        if (StringUtils.isNotEmpty(msg.getTaskId())) {
            LlmService.stopGpt(Long.parseLong(msg.getTaskId()));
        }
    }

    /** Resumes a run paused at a form-action node, after that node. */
    public static void callback(ForwardMessage msg) {
        Context ctx = FlowCacheData.getContext(msg.getChatSessionId());
        Flow flow = loadFlow(ctx, msg.getProcessId());
        if (flow != null) {
            start(new Run(ctx, msg.getProcessId(), flow, msg.getVars(), msg.getUserInput(), msg.getNodeId()));
        }
    }

    private static Flow loadFlow(Context ctx, long processId) {
        DynamicObject process = processId == 0 ? null : BusinessDataServiceHelper.loadSingle(processId, "gai_process");
        if (process == null || StringUtils.isBlank(process.getString("flow"))) {
            ctx.send(ResultVoHelper.buildErrMsg(Errors.INPUT_NOT_EMPTY_ERROR.getCode(), "流程不存在：" + processId));
            return null;
        }
        return JsonUtil.fromBase64String(process.getString("flow"));
    }

    private static void start(Run run) {
        RUNS.put(run.ctx.getChatSessionId(), run);
        Thread thread = new Thread(run, "gai-process-" + run.processId);
        thread.setDaemon(true);
        thread.start();
    }

    /** One pass of a flow, from its first action or from the one after a paused node. */
    private static class Run implements Runnable {

        final Context ctx;
        final long processId;
        final Flow flow;
        final Map<String, Map<String, String>> vars;
        final String input;
        final Integer resumeAfter;
        volatile boolean stopped;

        Run(Context ctx, long processId, Flow flow, Map<String, Map<String, String>> vars, String input, Integer resumeAfter) {
            this.ctx = ctx;
            this.processId = processId;
            this.flow = flow;
            this.vars = vars;
            this.input = input;
            this.resumeAfter = resumeAfter;
        }

        @Override
        public void run() {
            try {
                boolean skip = resumeAfter != null;
                for (Node node : flow.actionList()) {
                    if (stopped) {
                        return;
                    }
                    if (skip) {
                        skip = node.getId() != resumeAfter;
                        continue;
                    }
                    Map<String, String> out = node instanceof LLMAction ? runLlm((LLMAction) node)
                            : node instanceof JavaPluginAction ? runOperation((JavaPluginAction) node)
                            : runMessage((MessageAction) node);
                    if (out == null) {
                        return;
                    }
                    vars.put(String.valueOf(node.getId()), out);
                }
                if (!stopped) {
                    end();
                }
            } catch (Exception e) {
                log.error("process " + processId + " failed", e);
                ctx.send(ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), String.valueOf(e.getMessage())));
            } finally {
                RUNS.remove(ctx.getChatSessionId(), this);
            }
        }

        /** Runs the prompt; out vars: the GPT output is the answer, the others read from it as JSON. Null when stopped or failed. */
        private Map<String, String> runLlm(LLMAction action) throws Exception {
            Prompt prompt = PromptService.getById(action.getLlmPromptId());
            Map<String, String> promptVars = mapped(action.getInParamMap());
            VarMapper inputMapper = action.getUserInputMapper();
            String userInput = inputMapper == null
                    ? value(flow.getStart().getId(), "system.user_input") : value(inputMapper.getOutNodeId(), inputMapper.getOutVarName());
            CompletableFuture<Result2User> done = new CompletableFuture<>();
            LlmService.start(prompt, ctx.getHistory(), promptVars, userInput, action.isStream(),
                    (taskId, delta) -> sendStream(action, taskId, delta, false), done::complete);
            Result2User result = done.get();
            if (action.isStream()) {
                sendStream(action, result.getTaskId(), result.getContent(), true);
            }
            if (stopped) {
                return null;
            }
            if (result.getErrMsg() != null) {
                ctx.send(ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), result.getErrMsg()));
                return null;
            }
            return LlmService.parseOutput(prompt, result.getContent());
        }

        /**
         * A piece of a streaming answer (finish: the whole answer); the client stops it by id, taskId
         * and flowId, and gets nothing more after that.
         */
        private synchronized void sendStream(LLMAction action, Long taskId, String content, boolean finish) {
            if (stopped) {
                return;
            }
            Map<String, Object> data = data(action);
            data.put("taskId", String.valueOf(taskId));
            data.put("content", content);
            data.put("finish", finish);
            data.put("merge", action.isMergeLastMessageCard());
            ctx.send(ResultVoHelper.build("stream", data));
        }

        /**
         * Runs the gai_operation: an IGPTAction's map gives the outputs; an IGPTFormAction's actions
         * are cached for the business page and the run pauses (null) until the forward event.
         */
        @SuppressWarnings("unchecked")
        private Map<String, String> runOperation(JavaPluginAction action) {
            DynamicObject operation = BusinessDataServiceHelper.loadSingle(action.getActionId(), "gai_operation");
            String appId = operation.getString("appid");
            Object ret = DispatchServiceHelper.invokeBOSService(StringUtils.isBlank(appId) ? "bos" : appId, "IGPTService", "invokeAction",
                    operation.getString("servicename"), operation.getString("action"), mapped(action.getInParamMap()));
            if ("1".equals(operation.getString("operationtype"))) {
                Map<String, String> out = new HashMap<>();
                if (ret != null) {
                    ((Map<Object, Object>) ret).forEach((k, v) -> out.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                }
                return out;
            }
            ForwardMessage forward = new ForwardMessage();
            forward.setChatSessionId(ctx.getChatSessionId());
            forward.setProcessId(processId);
            forward.setNodeId(action.getId());
            forward.setUserInput(input);
            forward.setVars(vars);
            String actionKey = "gai_action_" + UUID.randomUUID();
            String forwardMsgKey = "gai_forward_" + UUID.randomUUID();
            IFormView sideBar = SessionManager.getCurrent().getView(ctx.getPageId());
            sideBar.getPageCache().put(actionKey, SerializationUtils.toJsonString(ret));
            sideBar.getPageCache().put(forwardMsgKey, JSON.toJSONString(forward));
            Map<String, Object> data = new HashMap<>();
            data.put("type", ForwardType.javaAction.name());
            data.put("actionKey", actionKey);
            data.put("forwardMsgKey", forwardMsgKey);
            ctx.send(ResultVoHelper.build("forward", data));
            return null;
        }

        /** Pushes a card of the node's vars (manual value when isInput, else the mapped source). */
        private Map<String, String> runMessage(MessageAction action) {
            Map<String, String> source = mapped(action.getInParamMap());
            Map<String, String> out = new LinkedHashMap<>();
            List<Map<String, String>> items = new ArrayList<>();
            if (action.getVarList() != null) {
                for (Var var : action.getVarList()) {
                    String content = var.isInput() ? var.getValue() : source.get(var.getName());
                    out.put(var.getName(), content);
                    Map<String, String> item = new HashMap<>();
                    item.put("name", var.getName());
                    item.put("type", var.getType());
                    item.put("content", content);
                    items.add(item);
                }
            }
            Map<String, Object> data = data(action);
            data.put("replace", action.isReplaceLastMessage());
            data.put("items", items);
            ctx.send(ResultVoHelper.build("message", data));
            return out;
        }

        /** Pushes the end node's outputs as the answer; the exchange joins the history. */
        private void end() {
            Map<String, String> outputs = mapped(flow.getEnd().getOutParamMap());
            String content = String.join("\n", outputs.values().stream().map(v -> v == null ? "" : v).toList());
            Map<String, Object> data = data(flow.getEnd());
            data.put("outputs", outputs);
            data.put("content", content);
            ctx.send(ResultVoHelper.build("answer", data));
            ctx.addHistory(input, content);
        }

        private Map<String, Object> data(Node node) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", ctx.getChatSessionId());
            data.put("flowId", String.valueOf(processId));
            data.put("nodeId", node.getId());
            return data;
        }

        /** Each mapper's input variable with the value of the variable it maps from, in mapper order. */
        private Map<String, String> mapped(List<VarMapper> mappers) {
            Map<String, String> values = new LinkedHashMap<>();
            if (mappers != null) {
                for (VarMapper mapper : mappers) {
                    values.put(mapper.getInVarName(), value(mapper.getOutNodeId(), mapper.getOutVarName()));
                }
            }
            return values;
        }

        private String value(int nodeId, String name) {
            Map<String, String> nodeVars = vars.get(String.valueOf(nodeId));
            return nodeVars == null ? null : nodeVars.get(name);
        }
    }
}
