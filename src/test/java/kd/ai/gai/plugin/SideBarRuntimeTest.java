/*
 * Tests the side-bar assistant control gpt_gai on gai_assistant, the home page's tenant agreement
 * gate, the process runtime and bill OCR, all through the HostRun command runner. A static setup
 * registers azure_gpt_35 on the AI server and azure_gpt_40 on a recording chat server that keeps
 * each request in lastRequest. Before each test the gai.tenant.id and gai.user.id system
 * properties are set from the shared seq counter, and after the test they are cleared. Helpers
 * build a Flow by inserting LLM, operation and message nodes at the end node, wire them with
 * VarMapper rows, and save the flow as a gai_process record. chat then sends the event, and push,
 * obj and outputs read the results back from the "data gpt_gai:" lines.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.gai.core.engine.flow.*;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.FormView;

/**
 * The side bar, the home page's agreement gate, the process runtime and the bill OCR, driven
 * through the runner. Every test runs as a fresh tenant and user, so agreements start unsigned.
 */
class SideBarRuntimeTest {

    /** The last request the chat server of azure_gpt_40 got; it answers with the last message, and fails on "fail". */
    private static volatile JSONObject lastRequest;
    /**
     * Starts at System.nanoTime so tenant ids, record numbers and file names differ between runs.
     * It is raised each time one is made.
     */
    private static long seq = System.nanoTime();

    /**
     * JUnit gives each test its own temporary directory for the PNG files.
     */
    @TempDir
    File dir;

    private final HostRun h = new HostRun();

    @BeforeAll
    static void servers() throws Exception {
        HostRun.startServers();
        HostRun.instance(LLM.AZURE_GPT_35, HostRun.aiUrl("/chat"));
        HostRun.instance(LLM.AZURE_GPT_40, HostRun.chatServer((req, key) -> {
            // Kept so that a test can inspect the messages the model received. The field is
            // volatile because the server thread writes it and the test thread reads it.
            lastRequest = req;
            JSONArray m = req.getJSONArray("messages");
            String last = m.getJSONObject(m.size() - 1).getString("content");
            // The run-error test expects an error mentioning 500 for this null answer.
            return "fail".equals(last) ? null : last;
        }));
    }

    @BeforeEach
    void freshTenantAndUser() {
        System.setProperty("gai.tenant.id", "h6t" + (++seq));
        // The user id stays in 7000000..7999999. For example, seq ending in 123456 gives 7123456.
        System.setProperty("gai.user.id", String.valueOf(7000000 + seq % 1000000));
    }

    @AfterEach
    void defaultTenantAndUser() {
        // Cleared so that later tests run as the default tenant and user.
        System.clearProperty("gai.tenant.id");
        System.clearProperty("gai.user.id");
    }

    @Test
    void homePageGatesOnTheTenantAgreement() throws Exception {
        // With the tenant agreement unsigned, user 7xxxxxx is asked to confirm and the page closes
        // on cancel.
        assertTrue(h.run("open gai_homepage").contains("gai_homepage: confirm: 未签署数据处理协议"));
        assertTrue(h.run("answer Cancel").contains("gai_homepage: closed"));
        System.setProperty("gai.user.id", "1001");
        // User 1001 is shown the tenant agreement form instead, and cancelling it also closes the
        // home page.
        assertTrue(h.run("open gai_homepage").contains("form: gai_privacy_agreement {\"agreementType\":\"tenantAgreement\"}"));
        assertTrue(h.run("click btncancel").contains("gai_homepage: closed"));
        // Accepting from the side bar opened inside the home page signs the agreement, and the
        // side bar's initial push then shows the icon.
        String out = h.run("open gai_homepage", "go gai_homepage", "open in gai_assistant", "go gai_privacy_agreement", "click btnok");
        assertTrue(obj(out, "initial").getBooleanValue("showIcon"), out);
        // Once the agreement is signed, opening the home page produces no output.
        assertEquals("", h.run("open gai_homepage"));
    }

    @Test
    void sideBarReportsAgreementsListsAppProcessesAndKeepsSessionState() throws Exception {
        String out = h.run("open gai_setting", "open in gai_assistant");
        assertTrue(out.contains("gai_assistant: visible false: gpt_gai"));
        assertFalse(out.contains("message:"));
        // On gai_setting the side bar starts hidden, with no message and no icon.
        assertFalse(obj(out, "initial").getBooleanValue("showIcon"));
        // This form id makes the side bar report a platform licence requirement instead.
        assertTrue(h.run("go gai_setting", "open in gai_assistant formId=\"bos_devpn_formdesign\"").contains("message: 当前功能依赖GPT开发平台许可"));
        JSONObject cfg = obj(h.run("event gpt_gai initial {}"), "initial");
        assertFalse(cfg.getBooleanValue("userAgree") || cfg.getBooleanValue("showIcon"));
        out = h.run("event gpt_gai showAgreement {}", "go gai_assistant", "event gpt_gai showAgreement {}");
        // Of the two showAgreement events, only one opens the agreement form.
        assertEquals(1, count(out, "form: gai_privacy_agreement {\"agreementType\":\"userAgreement\"}"), out);
        assertTrue(obj(h.run("go gai_privacy_agreement", "click btnok"), "showAgreement").getBooleanValue("userAgree"));
        // The tenant agreement is saved directly, so only the user agreement goes through the
        // form.
        HostRun.save("gai_tenant_agreement", "tenantid", System.getProperty("gai.tenant.id"), "isagree", true);
        cfg = obj(h.run("event gpt_gai initial {}"), "initial");
        assertTrue(cfg.getBooleanValue("userAgree") && cfg.getBooleanValue("showIcon"));

        int s = flow().getStart().getId();
        // The end node outputs the start node's chat history and session id, so each answer shows
        // the session state.
        long pub = process(flow(), true, map("hist", s, "system.chat_history"), map("sid", s, "system.chat_sessionid"));
        long hidden = process(flow(), false);
        JSONArray list = (JSONArray) push(h.run("open gai_setting", "open in gai_assistant", "event gpt_gai getProcessList {}"), "getProcessList");
        assertTrue(list.toJSONString().contains("\"id\":" + pub));
        // Only the published process is listed.
        assertFalse(list.toJSONString().contains("\"id\":" + hidden));
        h.run("event gpt_gai statusChanged {\"gaiShowStatus\":\"true\"}");
        // The show status is kept in the page cache.
        assertEquals("true", h.view.getPageCache().get("control_visible_status"));
        assertEquals("[]", outputs(chat(pub, "one", "answer")).getString("hist"));
        JSONObject second = outputs(chat(pub, "two", "answer"));
        // The second chat's history holds the first exchange.
        assertTrue(second.getString("hist").contains("\"input\":\"one\""));
        h.run("event gpt_gai newChat {}");
        JSONObject fresh = outputs(chat(pub, "three", "answer"));
        assertEquals("[]", fresh.getString("hist"));
        // newChat empties the history and issues a new session id, which is also stored in the
        // page cache.
        assertNotEquals(second.getString("sid"), fresh.getString("sid"));
        assertEquals(h.view.getPageCache().get("chatSessionId"), fresh.getString("sid"));
        list = (JSONArray) push(h.run("open bos_org", "open in gai_assistant", "event gpt_gai getProcessList {}"), "getProcessList");
        // Opened from bos_org, the side bar does not list this gai process.
        assertFalse(list.toJSONString().contains("\"id\":" + pub));
    }

    @Test
    void chatRunsOcrLlmOperationAndMessageNodesWithHistoryAndStreams() throws Exception {
        String path;
        try (FileInputStream in = new FileInputStream(png())) {
            // The stored path of the uploaded PNG is the chat input that the first node reads.
            path = FileServiceFactory.getImageFileService().upload(new FileItem("b.png", "/h6/" + seq + "/b.png", in));
        }
        Flow f = flow();
        int s = f.getStart().getId();
        Action ocr = op(f, 1000001L, map("file_path", s, "system.user_input"));
        // The template takes fmt from the OCR node's format and h from the chat history, both
        // mapped by node id.
        Action llm = llm(f, prompt("azure_gpt_35", "Image {{fmt}} after {{h}}.", false), map("fmt", ocr.getId(), "format"),
                map("h", s, "system.chat_history"));
        // The assertion below shows this operation making the upper-case LLM answer its upper
        // output.
        Action op = op(f, operation(HostRun.Upper.class, "1"), map("text", llm.getId(), "prompt_output"));
        message(f, "note", map("message1", op.getId(), "upper"));
        // The end node outputs the LLM answer and the OCR width.
        long id = process(f, true, map("answer", llm.getId(), "prompt_output"), map("width", ocr.getId(), "width"));
        h.run("open gai_setting", "open in gai_assistant");
        String out = chat(id, path, "answer");
        JSONObject outputs = outputs(out);
        assertEquals("system: Image png after []. | user: " + path, outputs.getString("answer"));
        // The width is 7 because png makes a 7x5 image.
        assertEquals("7", outputs.getString("width"));
        // Item 0 of the message push is message1, the upper-cased answer. Item 1 is the typed
        // message2, "note".
        JSONArray items = obj(out, "message").getJSONArray("items");
        assertEquals(outputs.getString("answer").toUpperCase(), items.getJSONObject(0).getString("content"));
        assertEquals("note", items.getJSONObject(1).getString("content"));
        String again = outputs(chat(id, path, "answer")).getString("answer");
        // A second run with the same input sees the first exchange in its history.
        assertTrue(again.startsWith("system: Image png after [{\"input\":\"" + path), again);

        Flow g = flow();
        LLMAction streamed = llm(g, prompt("azure_gpt_35", "S", false));
        streamed.setStream(true);
        id = process(g, true, map("answer", streamed.getId(), "prompt_output"));
        out = chat(id, "short one", "answer");
        // A streamed LLM node pushes pieces with finish false. The first piece is "short ", and
        // the last piece holds the whole reply with a trailing space.
        assertTrue(out.contains("\"finish\":false") && out.contains("\"content\":\"short \""), out);
        assertEquals("system: S | user: short one ", obj(out, "stream").getString("content"));
        // Sixty words give a long stream. Its first piece is sent back with stopStream, after
        // which a one-second wait shows no more output.
        JSONObject piece = obj(chat(id, "w ".repeat(60), "stream"), "stream");
        h.run("event gpt_gai stopStream " + piece.toJSONString());
        assertEquals("", h.run("wait 1"));
    }

    @Test
    void formActionForwardsToTheBusinessPageAndTheFlowGoesOn() throws Exception {
        Flow f = flow();
        int s = f.getStart().getId();
        message(f, null);
        // An operation of type "0" with x from the user input; the run stops on it with a forward
        // push.
        op(f, operation(HostRun.Fill.class, "0"), map("x", s, "system.user_input"));
        long id = process(f, true, map("out", s, "system.user_input"));
        h.run("open gai_setting");
        String bizPage = h.view.getPageId();
        h.run("open in gai_assistant");
        String first = chat(id, "form", "forward");
        JSONObject forward = obj(first, "forward");
        // Sending the forward data back makes the side bar send a form action to the business page
        // and carry the flow on to its answer.
        String out = h.runUntil("\"answer\"", "event gpt_gai forward " + forward.toJSONString());
        // 23 is the length of "sendDynamicFormAction: ". Only the rest of that line is parsed.
        JSONObject sent = JSON.parseObject(out.substring(out.indexOf("sendDynamicFormAction: ") + 23).split("\n")[0]);
        assertEquals(bizPage, sent.getString("pageId"));
        assertEquals("form", sent.getJSONArray("actions").getJSONObject(0).getJSONObject("p").getString("x"));
        assertEquals("form", outputs(out).getString("out"));
        // Across both rounds the message and the forward were each pushed exactly once.
        assertEquals(1, count(first + out, "\"action\":\"message\""));
        assertEquals(1, count(first + out, "\"action\":\"forward\""));
    }

    @Test
    void openWorkFlowAndShowBillFormOpenTheirForms() throws Exception {
        long id = process(flow(), true, map("out", 1, "system.user_input"));
        // The crossPageData string uses single quotes and is passed through as it stands.
        String data = "{'processId':'" + id + "','input':'hi'}";
        h.run("open gai_setting", "open in gai_assistant",
                "event gpt_gai openWorkFlow {\"crossPageData\":\"" + data + "\",\"appNumber\":\"gai\",\"source\":\"s\",\"entityNumber\":\"gai_setting\",\"caption\":\"C\"}");
        // openWorkFlow opens the named entity form and hands crossPageData to it as a custom
        // parameter.
        assertEquals("gai_setting", h.view.getFormShowParameter().getFormId());
        assertEquals(data, h.view.getFormShowParameter().getCustomParam("crossPageData"));
        // A side bar opened in that form runs the process with input "hi" on its initial event.
        assertEquals("hi", outputs(h.runUntil("\"answer\"", "open in gai_assistant", "event gpt_gai initial {}")).getString("out"));
        h.run("go gai_assistant", "event gpt_gai showBillForm {\"appId\":\"gai\",\"billFormId\":\"gai_process\",\"billPkId\":\"" + id + "\",\"crossPageData\":\"{}\"}");
        assertEquals("gai_process", h.view.getFormShowParameter().getFormId());
        // showBillForm opens the bill form with the given primary key.
        assertEquals(id, h.view.getModel().getDataEntity().getPkValue());
        String out = h.run("go gai_assistant", "event gpt_gai showBillForm {\"appId\":\"gai\",\"billFormId\":\"gai_process\",\"billPkId\":\"\"}");
        // An empty bill key pushes an error and opens no form.
        assertTrue(out.contains("\"action\":\"error\"") && !out.contains("form:"), out);
    }

    @Test
    void syncMicroPushesTheConfigToTheSideBarOfThatRootPage() throws Exception {
        h.run("open gai_setting");
        String root = h.view.getPageId();
        h.run("open in gai_assistant");
        // The side bar of the first root page, kept because h.view moves on to later forms.
        FormView bar = h.view;
        // A second side bar under another root page, which must not get the config.
        h.run("open bos_org", "open in gai_assistant");
        String out = h.run("open gai_test", "set rootpageid " + root, "set textgaiconfig {\"showIcon\":true,\"switchSide\":true}",
                "item toolbar button_sync_micro");
        // The config is pushed only once, to the side bar of the given root page.
        assertEquals(1, count(out, "gai_assistant: data"), out);
        assertTrue(bar.getShownLines().stream().anyMatch(l -> l.contains("\"switchSide\":true")));
    }

    @Test
    void promptTestSearchesAppProcessesAndRecognisesABill() throws Exception {
        long id = process(flow(), true);
        h.run("open gai_prompt_test", "set appid gai", "item toolbar bar_search_app");
        // Searching app gai lists the new published process.
        assertTrue(((String) h.value("out")).contains("\"id\":" + id));
        File png = png();
        h.run("upload att " + png, "item toolbar bar_ocr");
        // The OCR output starts with "bill_ocr: " and is followed by the recognised fields as
        // JSON.
        JSONObject fields = JSON.parseObject(((String) h.value("out")).substring("bill_ocr: ".length()));
        assertEquals("7", fields.getString("width"));
        assertEquals("png", fields.getString("format"));
        // The files directory is the gai.file.dir property or tmp/gai-files. The uploaded image
        // does not stay in its image folder.
        Path images = Path.of(System.getProperty("gai.file.dir", System.getProperty("java.io.tmpdir") + "/gai-files"), "image");
        try (Stream<Path> files = Files.walk(images)) {
            assertFalse(files.anyMatch(p -> p.endsWith(png.getName())));
        }
    }

    @Test
    void nodesReadMappedVariablesAndAMappedUserInput() throws Exception {
        Flow f = flow();
        // The typed "Rome" becomes message2 of this node.
        Action msg = message(f, "Rome");
        LLMAction llm = llm(f, prompt("azure_gpt_35", "Topic {{topic}} {{ghost}}", false), map("topic", msg.getId(), "message2"),
                map("ghost", 99, "x"));
        // The user input mapper with an empty name sends message2 as the user message in place of
        // the chat input.
        llm.setUserInputMapper(map("", msg.getId(), "message2"));
        long id = process(f, true, map("answer", llm.getId(), "prompt_output"), map("missing", msg.getId(), "nope"));
        h.run("open gai_setting", "open in gai_assistant");
        JSONObject outputs = outputs(chat(id, "ignored", "answer"));
        assertEquals("system: Topic Rome {{ghost}} | user: Rome", outputs.getString("answer"));
        // An end output mapped to a variable the node lacks comes out null.
        assertNull(outputs.get("missing"));
    }

    @Test
    void modelGetsOnlyTheRememberedExchangesAndJsonAnswersFillOutVars() throws Exception {
        // The prompt parses the GPT output as JSON and also declares city. remembercount is 1,
        // from the prompt helper.
        long id = llmProcess(prompt("azure_gpt_40", "sys", true, "city"), "city");
        h.run("open gai_setting", "open in gai_assistant");
        chat(id, "one", "answer");
        chat(id, "two", "answer");
        JSONObject outputs = outputs(chat(id, "{\"city\":\"Paris\"}", "answer"));
        assertEquals("Paris", outputs.getString("city"));
        JSONArray messages = lastRequest.getJSONArray("messages");
        // With remembercount 1 the request holds four messages: the earlier input "two", its
        // echoed answer, and two others.
        assertEquals(4, messages.size(), messages.toJSONString());
        assertEquals("two", messages.getJSONObject(1).getString("content"));
        assertTrue(messages.getJSONObject(2).getString("content").startsWith("two"));
        outputs = outputs(chat(id, "plain", "answer"));
        assertEquals("plain", outputs.getString("answer"));
        // A reply that is not JSON still fills answer but leaves city unset.
        assertNull(outputs.get("city"));
    }

    @Test
    void runErrorsArePushedAndEndTheRun() throws Exception {
        h.run("open gai_setting", "open in gai_assistant");
        // Process id 0 is sent as an empty processId, which gives the "not found" error.
        JSONObject err = obj(chat(0, "x", "error"), "error");
        assertEquals("流程不存在：0", err.getString("message"));
        String out = chat(llmProcess(prompt("azure_gpt_40", "sys", false), "city"), "fail", "error");
        assertTrue(obj(out, "error").getString("message").contains("500"), out);
        // The failed model call ends the run, so no answer follows within 0.3 s.
        assertFalse((out + h.run("wait 0.3")).contains("\"action\":\"answer\""));
    }

    /** Sends a chat event and collects the pushes until one of that action arrives. */
    private String chat(long processId, String input, String until) throws Exception {
        // Process id 0 is sent as an empty string, not as "0".
        return h.runUntil("{\"action\":\"" + until + "\"",
                "event gpt_gai chat " + JSON.toJSONString(Map.of("processId", processId == 0 ? "" : String.valueOf(processId), "input", input)));
    }

    /** The data of the last push of that action to gpt_gai. */
    private static Object push(String out, String action) {
        // Scans every line so that the last push of the action wins. 14 is the length of "data
        // gpt_gai: ", and the result is null when no line matches.
        Object data = null;
        for (String line : out.split("\n")) {
            int i = line.indexOf("data gpt_gai: ");
            JSONObject o = i < 0 ? null : JSON.parseObject(line.substring(i + 14));
            data = o != null && action.equals(o.getString("action")) ? o.get("data") : data;
        }
        return data;
    }

    private static JSONObject obj(String out, String action) {
        return (JSONObject) push(out, action);
    }

    private static JSONObject outputs(String out) {
        // The outputs of the end node, taken from the answer push.
        return obj(out, "answer").getJSONObject("outputs");
    }

    private static Flow flow() {
        Flow f = new Flow();
        // Prepared with initNewFlow, so the start and end nodes used by the helpers are available.
        f.initNewFlow();
        return f;
    }

    private static long llmProcess(long promptId, String outVar) {
        Flow f = flow();
        Action llm = llm(f, promptId);
        // The end node outputs the GPT answer as answer and the named output variable under its
        // own name.
        return process(f, true, map("answer", llm.getId(), "prompt_output"), map(outVar, llm.getId(), outVar));
    }

    private static LLMAction llm(Flow f, long promptId, VarMapper... in) {
        LLMAction a = f.insertLLMAction(f.getEnd());
        a.setLlmPromptId(promptId);
        a.setInParamMap(maps(in));
        return a;
    }

    private static Action op(Flow f, long operationId, VarMapper... in) {
        JavaPluginAction a = f.insertJavaPluginAction(f.getEnd());
        a.setActionId(operationId);
        a.setInParamMap(maps(in));
        return a;
    }

    /** A message node: message1 from its mapping, and message2 typed in when given. */
    private static Action message(Flow f, String typed, VarMapper... in) {
        MessageAction a = f.insertMessageAction(f.getEnd());
        // message1 is always present and gets its value from the mappings. message2 is added as a
        // typed input at index 1 only when a value is given.
        List<Var> vars = new ArrayList<>(List.of(new Var("message1", "text", "")));
        if (typed != null) {
            vars.add(new Var("message2", "markdown", ""));
            vars.get(1).setInput(true);
            vars.get(1).setValue(typed);
        }
        a.setVarList(vars);
        a.setInParamMap(maps(in));
        return a;
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches. For example, "a|b|" split on "|" gives 3 pieces, so 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static VarMapper map(String in, int node, String out) {
        VarMapper m = new VarMapper();
        m.setInVarName(in);
        m.setOutNodeId(node);
        m.setOutVarName(out);
        return m;
    }

    private static List<VarMapper> maps(VarMapper... maps) {
        // Copied into a mutable list.
        return new ArrayList<>(List.of(maps));
    }

    /** Saves a process of app gai whose end node outputs the mapped values. */
    private static long process(Flow f, boolean publish, VarMapper... end) {
        f.getEnd().setOutParamMap(maps(end));
        // Saved under app id 102, with the flow serialized by JsonUtil to Base64.
        return HostRun.save("gai_process", "number", "h6p" + (++seq), "app", 102L, "publish", publish, "flow", JsonUtil.toBase64String(f));
    }

    /** A prompt whose out vars are the GPT output (read as JSON when asked) and the others given. */
    private static long prompt(String llm, String template, boolean json, String... outVars) {
        List<Map<String, String>> rows = new ArrayList<>();
        Stream.concat(Stream.of("prompt_output"), Stream.of(outVars))
                .forEach(name -> rows.add(Map.of("out_var", name, "out_json_analysis", json && rows.isEmpty() ? "1" : "0")));
        return HostRun.save("gai_prompt", "number", "h6q" + (++seq), "language_model", llm, "prompt", template,
                "remembercount", BigDecimal.ONE, "out_var_configs", rows);
    }

    private static long operation(Class<?> cls, String type) {
        // Registers the class as the service of an operation of the given type in app gai, with
        // action "run".
        return HostRun.save("gai_operation", "servicename", cls.getName(), "appid", "gai", "action", "run", "operationtype", type);
    }

    /** A new 7x5 PNG file. */
    private File png() throws Exception {
        File png = new File(dir, "h6bill" + (++seq) + ".png");
        // A new TYPE_INT_RGB image is all black. Its size gives the width 7 that the OCR tests
        // expect.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }
}
