package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.ai.aicc.servicehelper.AiccService;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccInstanceService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.gpt.IGPTAction;
import kd.bos.gpt.IGPTFormAction;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.AiServer;
import standin.Host;
import standin.MilvusServer;

/**
 * Test helper: drives forms through the runner as a user would, starts the stand-in servers
 * once per test run on free ports, and makes the records and model instances tests start from.
 */
class HostRun {

    private static AiServer ai;

    private static MilvusServer milvus;

    final Host host = new Host();

    /** The view the last command ran on, kept after it closes. */
    FormView view;

    /** Test operation (IGPTAction): the text in upper case. */
    public static class Upper implements IGPTAction {
        @Override
        public Map<String, String> invokeAction(String action, Map<String, String> params) {
            return Map.of("upper", String.valueOf(params.get("text")).toUpperCase());
        }
    }

    /** Test operation (IGPTFormAction): one setValue action with the params. */
    public static class Fill implements IGPTFormAction {
        @Override
        public List<Map<String, Object>> invokeAction(String action, Map<String, String> params) {
            return List.of(Map.of("a", "setValue", "p", params));
        }
    }

    /**
     * Starts AiServer and MilvusServer once and points the settings at them.
     */
    static synchronized void startServers() throws Exception {
        if (ai == null) {
            ai = AiServer.start(0);
            milvus = MilvusServer.start(0);
            System.setProperty("gai.ocr.url", "http://localhost:" + ai.getPort() + "/ocr");
            System.setProperty("gai.milvus.port", String.valueOf(milvus.getPort()));
        }
    }

    static String aiUrl(String path) {
        return "http://localhost:" + ai.getPort() + path;
    }

    /**
     * Starts a chat model on a free port that answers reply(request, api-key header), streamed when
     * asked; a null reply answers status 500. Returns its url.
     */
    static String chatServer(BiFunction<JSONObject, String, String> reply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String content = reply.apply(req, ex.getRequestHeaders().getFirst("api-key"));
            boolean stream = req.getBooleanValue("stream");
            String body = JSON.toJSONString(Map.of("choices", List.of(Map.of(stream ? "delta" : "message", Map.of("content", "" + content)))));
            byte[] out = (stream ? "data: " + body + "\n\ndata: [DONE]\n\n" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(content == null ? 500 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/chat";
    }

    /** Points the model's first instance (else a new one) at the url, with api key "k". */
    static void instance(LLM llm, String url) {
        URI u = URI.create(url);
        Map<String, Object> info = new HashMap<>(Map.of("name", llm.getNumber(), "protocol", "http", "host", u.getHost(),
                "port", u.getPort(), "contexturl", u.getPath(), "authtype", "APIKEY", "key", "k"));
        Map<String, Object> old = AiccInstanceService.getInstance(llm);
        if (old != null) {
            info.put("id", old.get("id"));
        }
        new AiccService().saveInstance(info, llm.getNumber(), llm.getName(), true, "gai");
    }

    /** Saves a new record of the fields given as name, value pairs (an entry: its name, a list of row maps); returns its id. */
    static long save(String entity, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection((String) fields[i]);
                for (Object m : (List<?>) fields[i + 1]) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    ((Map<?, ?>) m).forEach((k, v) -> row.set((String) k, v));
                    rows.add(row);
                }
            } else {
                o.set((String) fields[i], fields[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return (Long) o.getPkValue();
    }

    static String repoStatus(long repo) {
        return (String) DB.query("select fstatus from t_gai_repo_info where fid=?", repo).get(0).get("fstatus");
    }

    /** The doc statuses of the repository in row order, e.g. "CCD". */
    static String docStatus(long repo) {
        return DB.query("select ffilestatus from t_gai_repo_doc_manage where fid=? order by fseq", repo).stream()
                .map(r -> (String) r.get("ffilestatus")).collect(Collectors.joining());
    }

    /**
     * Runs the commands; returns what they printed, and fails on an exception.
     */
    String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            view = line.startsWith("open") ? view : host.current();
            for (String s : host.run(line)) {
                out.append(s).append('\n');
            }
        }
        assertFalse(out.toString().contains("exception:"), out.toString());
        view = host.current() != null && !host.current().isClosed() ? host.current() : view;
        return out.toString();
    }

    /** Runs the commands, then lets background tasks run until the output has the text (10 s at most); returns the output. */
    String runUntil(String text, String... lines) throws Exception {
        String out = run(lines);
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            out += run("wait 0.1");
        }
        return out;
    }

    Object value(String key) {
        return host.current().getModel().getValue(key);
    }

    Object value(String key, int row) {
        return host.current().getModel().getValue(key, row);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> returned() {
        return (Map<String, Object>) view.getReturnData();
    }
}
