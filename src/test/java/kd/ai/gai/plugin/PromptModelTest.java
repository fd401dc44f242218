/*
 * Drives the prompt, model-instance, playground, agreement, encryption and prompt-service forms
 * through a HostRun command runner, whose run calls take text commands and return the output text
 * that the assertions search. A static setup starts the servers once for the class and registers
 * both chat models used here. Each test builds its own data with unique numbers from
 * System.nanoTime, so tests do not depend on each other's rows. The prompt and chat helpers turn
 * test values into a saved gai_prompt record or into a playgroundChat event. Expected replies are
 * worked out from what the two chat servers echo back.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.servicehelper.AiccService;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.GaiPromptService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gaitest.servicehelper.GaiPromptCallBackService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model instances, prompts, the playground and the prompt services, driven through the runner.
 * Chat models: azure_gpt_35_16k on AiServer; azure_gpt_40_32k on a chat server that answers
 * with the api-key header and the texts of the system and user messages it got, split by "|".
 */
class PromptModelTest {

    /**
     * The assertions show this model's server answering as "system: <system text> | user: <user
     * text>", with the template variables already filled in.
     */
    private static final String AI = "azure_gpt_35_16k";
    /**
     * The replies asserted for this model start with "k|", so the api-key header this instance
     * sends comes back as "k".
     */
    private static final String ECHO = "azure_gpt_40_32k";

    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own runner
     * and open forms.
     */
    private final HostRun h = new HostRun();

    /**
     * Static and run once before any test, so every test shares the same servers and the two model
     * instances.
     */
    @BeforeAll
    static void servers() throws Exception {
        HostRun.startServers();
        HostRun.instance(LLM.parse(AI), HostRun.aiUrl("/chat"));
        // Assistant messages are dropped, so history answers never show up in the reply. For
        // example, key "k", system "Q fish" and user "q1" give "k|Q fish|q1".
        HostRun.instance(LLM.parse(ECHO), HostRun.chatServer((req, key) -> key + req.getJSONArray("messages").stream()
                .map(m -> (JSONObject) m).filter(m -> !"assistant".equals(m.getString("role")))
                .map(m -> "|" + m.getString("content")).collect(Collectors.joining())));
    }

    /** Saves a new prompt; returns its id. */
    private long prompt(String llm, String template, int remember) throws Exception {
        // The number comes from System.nanoTime so repeated saves do not collide. The template
        // goes into both prompt and prompt_tag, and the quotes keep a template with spaces as one
        // value.
        h.run("open gai_prompt", "set number P" + System.nanoTime(), "set name P", "set language_model " + llm,
                "set model_style BALANCE", "set prompt \"" + template + "\"", "set prompt_tag \"" + template + "\"", "set remembercount " + remember);
        // The save has to report success before the id is read, or the id would belong to an
        // unsaved form.
        assertTrue(h.run("item tbmain bar_save").contains("success:"));
        return (Long) h.value("id");
    }

    /**
     * Builds the event JSON by plain concatenation, so template, input and vars must not contain
     * quotes or backslashes. vars is a ready-made member list such as "\"topic\":\"cats\"", or
     * empty for none.
     */
    private static String chat(boolean stream, String llm, String template, String input, String vars) {
        return "event gai_gpt_playground playgroundChat {\"stream\":" + stream + ",\"promptTemplate\":\"" + template
                + "\",\"input\":\"" + input + "\",\"llm\":\"" + llm + "\",\"llmStyle\":\"BALANCE\",\"variableMap\":{" + vars + "}}";
    }

    @Test
    void assistantConfigSavesDeletesAndReloadsInstances() throws Exception {
        String out = h.run("open gai_gpt_assistant_config", "item advcontoolbarap newentry");
        // New entries go last, so the new row index is the row count minus one.
        int row = h.host.current().getModel().getEntryRowCount("llm_instances") - 1;
        // A fresh row shows the grey status colour and status "0" until its settings are saved.
        assertTrue(out.contains(row + " item_status #b2b2b2"), out);
        assertEquals("0", h.value("item_status", row));
        assertEquals("azure_gpt_35", h.value("item_llm", row));
        assertTrue(h.run("item advcontoolbarap setting").contains("form: gai_gpt_assistant_azure"));
        out = h.run("set gai_instant_name mine", "set gai_instant_url " + HostRun.aiUrl("/chat"), "set gai_instant_qps 3",
                "set gai_instant_key secret1", "click ok");
        // After the settings dialog closes, that row's model column is locked and its status turns
        // green.
        assertTrue(out.contains("enable false row " + row + ": item_llm") && out.contains(row + " item_status #2ab277"), out);
        // The number is kept because the reloaded entry rows come from the service and may sit at
        // a different index.
        String number = (String) h.value("item_number", row);
        assertEquals("/chat", h.value("item_contexturl", row));
        assertEquals("HTTP", h.value("item_protocol", row));
        assertEquals("localhost", h.value("item_host", row));

        // reopened: the row comes from the service; a masked key keeps the stored one
        h.run("set name Assistant" + number, "item toolbarap save", "close");
        out = h.run("open gai_gpt_assistant_config");
        assertEquals("Assistant" + number, h.value("name"));
        // Walks upward from the old index to the row with the same number. This relies on that row
        // being at or above its old index.
        while (!number.equals(h.value("item_number", row))) {
            row--;
        }
        assertTrue(out.contains(row + " item_status #2ab277"), out);
        assertTrue(h.run("row llm_instances " + row, "item advcontoolbarap setting").contains("\"url\":\"" + HostRun.aiUrl("/chat")));
        // The stored key comes back masked, so only the URL is changed in the next step.
        assertEquals("******", h.value("gai_instant_key"));
        h.run("set gai_instant_url https://example.org/v2", "click ok");
        // The masked key did not overwrite the stored "secret1". The https URL gave the default
        // port 443 and the context path "/v2".
        Map<String, Object> stored = stored(number);
        assertEquals("secret1", stored.get("key"));
        assertEquals(443, stored.get("port"));
        assertEquals("/v2", stored.get("contexturl"));

        h.run("item advcontoolbarap setting", "set gai_instant_url notaurl");
        // A value that does not parse as a URL is refused with a tip.
        assertTrue(h.run("click ok").contains("tip: url有误。"));

        // Row count before the delete, compared after the save below.
        int rows = h.host.current().getModel().getEntryRowCount("llm_instances");
        h.run("row llm_instances " + row, "item advcontoolbarap key_del");
        // key_del removes the instance from the service itself, so the lookup finds nothing.
        assertEquals(null, stored(number));
        h.run("item advcontoolbarap newentry", "item toolbarap save");
        // Even with a blank row added, the save leaves one row fewer than before the delete.
        assertEquals(rows - 1, h.host.current().getModel().getEntryRowCount("llm_instances"));
    }

    /**
     * Looks up the instances of app "gai" and picks the one with the given number. Returns null
     * when none matches, which the delete assertion relies on.
     */
    private static Map<String, Object> stored(String number) {
        return new AiccService().queryInstance("gai", null, null).stream()
                .filter(m -> number.equals(m.get("number"))).findFirst().orElse(null);
    }

    @Test
    void promptFormChecksVariablesOutputsReposAndModel() throws Exception {
        String out = h.run("open gai_prompt");
        // A new prompt form already carries an id before it is saved.
        assertNotNull(h.value("id"));
        assertTrue(out.contains("combo language_model: [") && out.contains("combo var_type: [string"), out);
        assertEquals("prompt_output", h.value("out_var", 0));
        // Row 0 holds the preset output prompt_output, and its fields are locked.
        assertTrue(out.contains("enable false row 0: out_var,out_var_name,out_var_type"), out);
        // Choosing a model with no configured instance asks a confirm and leaves the field empty.
        assertTrue(h.run("set language_model kingdee_finance_gpt").contains("confirm: 未配置{{语言模型}}"));
        assertEquals("", h.value("language_model"));

        // Fills variable rows 0 to 4 as v0 to v4, which reaches the limit of five.
        for (int i = 0; i < 5; i++) {
            h.run("item advcontoolbarap newentry", "set var v" + i + " " + i);
        }
        assertTrue(h.run("item advcontoolbarap newentry").contains("tip: 变量个数限制5个"));
        assertEquals(5, h.host.current().getModel().getEntryRowCount("var_configs"));
        // An invalid name in row 0 blocks the save. Setting row 0 to v1 next duplicates row 1.
        h.run("set var a-b 0");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 变量只能输入英文字母、数字和下划线"));
        h.run("set var v1 0");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 变量不可重复"));
        // Row 0 gets back a valid name, and the output row is deleted so that the check for at
        // least one output fires.
        h.run("set var v0 0", "item advcontoolbarap1 deleteentry_out");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 输出变量至少配置一个。"));
        h.run("item advcontoolbarap1 newentry_out", "set out_var prompt_output 0");
        // the preset output moved below another row stays the locked one
        h.run("item advcontoolbarap1 newentry_out", "set out_var extra 1", "set out_var_name Extra 1",
                "row out_var_configs 1", "item advcontoolbarap1 moveentryup_out");

        // Links two repositories of different types, which the save refuses.
        h.run("item advcontoolbarap2 advconbaritemap2", "set repoid " + repo("1") + " 0",
                "item advcontoolbarap2 advconbaritemap2", "set repoid " + repo("2") + " 1");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 请关联同类型的知识库。"));
        h.run("item advcontoolbarap2 advconbaritemap3", "set number P" + System.nanoTime(), "set name p",
                "set prompt_tag shown", "set ispreset true");
        assertTrue(h.run("item tbmain bar_save").contains("success:"));
        // Reopening the saved preset prompt shows it in VIEW status. The preset output, moved to
        // row 1, is still the locked row.
        out = h.run("open gai_prompt pk=" + h.value("id"));
        assertTrue(out.contains("status: VIEW") && out.contains("enable false row 1: out_var,out_var_name,out_var_type"), out);
        assertEquals("shown", h.value("prompt_tag"));
    }

    /**
     * Saves a repository record of the given type, with a unique number.
     */
    private static long repo(String type) {
        return HostRun.save("gai_repo_info", "number", "R" + System.nanoTime(), "name", "r", "type", type);
    }

    @Test
    void playgroundChatsStreamsStopsAndAsksForAgreement() throws Exception {
        h.run("open gai_prompt");
        // The initial event reports whether the user has agreed.
        assertTrue(h.run("event gai_gpt_playground initial {}").contains("\"action\":\"initial\",\"data\":{\"userAgree\":"));
        // Without these fields, getChatInfo names all four as required.
        assertTrue(h.run("event gai_gpt_playground getChatInfo {}").contains("tip: 编码,名称,语言模型,模型风格,不能为空"));
        h.run("set number P" + System.nanoTime(), "set name p", "set language_model " + AI, "set model_style PRECISE",
                "set prompt_tag \"About {{topic}}\"");
        assertTrue(h.run("event gai_gpt_playground getChatInfo {}")
                .contains("{\"llm\":\"" + AI + "\",\"llmStyle\":\"PRECISE\",\"promptTemplate\":\"About {{topic}}\"}"));

        // A non-stream chat gives one push that already has finish true and the topic filled in.
        String out = h.run(chat(false, AI, "About {{topic}}", "hello", "\"topic\":\"cats\""));
        assertTrue(out.contains("\"content\":\"system: About cats | user: hello\",\"finish\":true"), out);
        // runUntil gathers output until the given text appears. The first stream piece holds one
        // word, and the closing piece holds the whole reply with a trailing space.
        out = h.runUntil("\"finish\":true", chat(true, AI, "About {{topic}}", "again", "\"topic\":\"dogs\""));
        assertTrue(out.contains("\"content\":\"dogs \",\"finish\":false"), out);
        assertTrue(out.contains("\"content\":\"system: About dogs | user: again \",\"finish\":true"), out);

        // Twenty words make a long stream. Collection stops as soon as the stream id appears, so
        // the id can be used to stop it.
        out = h.runUntil("\"id\":", chat(true, AI, "T", "w1 w2 w3 w4 w5 w6 w7 w8 w9 w10 w11 w12 w13 w14 w15 w16 w17 w18 w19 w20", ""));
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(out);
        assertTrue(id.find(), out);
        // After stopStream the stream ends with finish true before the last word arrives, and no
        // error is pushed.
        out = h.runUntil("\"finish\":true", "event gai_gpt_playground stopStream {\"id\":" + id.group(1) + "}");
        assertTrue(out.contains("\"finish\":true") && !out.contains("w20") && !out.contains("\"action\":\"error\""), out);

        assertTrue(h.run("event gai_gpt_playground showAgreement {}").contains("form: gai_privacy_agreement {\"agreementType\":\"userAgreement\"}"));
        // A second showAgreement while the agreement form is open does not open another one.
        assertFalse(h.run("go gai_prompt", "event gai_gpt_playground showAgreement {}").contains("form: gai_privacy_agreement"));
        out = h.run("go gai_privacy_agreement", "click btnok");
        // Accepting sends showAgreement with userAgree true back to the playground on gai_prompt.
        assertTrue(out.contains("gai_prompt: data gai_gpt_playground: {\"action\":\"showAgreement\",\"data\":{\"userAgree\":true"), out);
    }

    @Test
    void privacyAgreementSavesAndWithdraws() throws Exception {
        String out = h.run("open gai_privacy_agreement agreementType=\"tenantAgreement\"");
        // The tenant agreement shows its title, the HTML text and the accept and cancel buttons.
        assertTrue(out.contains("title: 服务协议") && out.contains("html agreement: <h3>") && out.contains("visible true: btnok,btncancel"), out);
        h.run("click btnok");
        assertEquals("tenantAgree", h.view.getReturnData());
        // Accepting returns "tenantAgree" and marks tenant "tenant1" as agreed.
        assertTrue(GaiUtils.isTenantAgree("tenant1"));

        h.run("open gai_privacy_agreement agreementType=\"userAgreement\"", "click btnok");
        assertEquals("userAgree", h.view.getReturnData());
        assertTrue(GaiUtils.isUserAgree(1001L));
        // The user agreement is stored for user 1001 with version "1.0".
        assertEquals("1.0", QueryServiceHelper.queryOne("gai_user_agreement", "version", new QFilter[]{new QFilter("user", "=", 1001L)}).getString("version"));
        out = h.run("open gai_privacy_agreement agreementType=\"userAgreement\"");
        // Once the user has agreed, the form offers withdraw and close instead of accept.
        assertTrue(out.contains("visible true: btnagreementcancel,btnclose"), out);
        h.run("click btnagreementcancel");
        assertEquals("userDisagree", h.view.getReturnData());
        // Withdrawing returns "userDisagree" and clears the user's agreement.
        assertFalse(GaiUtils.isUserAgree(1001L));

        // With no agreement type, only close is visible, and closing returns no data.
        out = h.run("open gai_privacy_agreement");
        assertTrue(out.contains("visible true: btnclose") && out.contains("visible false: btnok,btncancel,btnagreementcancel"), out);
        assertTrue(h.run("click btnclose").contains("gai_privacy_agreement: closed"));
        assertNull(h.view.getReturnData());
    }

    @Test
    void encryptedPromptIsHiddenAndStillRuns() throws Exception {
        // A prompt with an empty template, used to check that encryption refuses it.
        long blank = prompt(AI, "", 0);
        long id = prompt(AI, "Secret {{topic}}", 0);
        h.run("open gai_prompt_encrypt", "set prompt " + blank);
        assertTrue(h.run("click ok").contains("tip: GPT提示的提示词为空，无需加密。"));
        h.run("set prompt " + id);
        // Picking a prompt shows its plain template in the dialog.
        assertEquals("Secret {{topic}}", h.value("prompttext"));
        h.run("click ok");
        String cipher = (String) h.value("ciphertext");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "gai_prompt");
        // The cipher replaces prompt_tag in the record, does not contain the plain text, and the
        // record is marked both encrypted and preset.
        assertEquals(cipher, stored.getString("prompt_tag"));
        assertFalse(cipher.contains("Secret"));
        assertTrue(stored.getBoolean("isencrypted") && stored.getBoolean("ispreset"));
        // A prompt that is already encrypted is refused a second time.
        assertTrue(h.run("set prompt " + id, "click ok").contains("tip: GPT提示的提示词已加密，无需加密。"));

        String out = h.run("open gai_prompt pk=" + id);
        assertTrue(out.contains("status: VIEW"), out);
        // The form shows only a placeholder text, and the save does not succeed.
        assertEquals("该提示词已被加密", h.value("prompt_tag"));
        assertFalse(h.run("item tbmain bar_save").contains("success:"));
        // With that prompt open, a playground chat that sends the placeholder still gets the real
        // template with topic filled. syncCall by id does the same.
        out = h.run(chat(false, AI, "该提示词已被加密", "hi", "\"topic\":\"gold\""));
        assertTrue(out.contains("\"content\":\"system: Secret gold | user: hi\""), out);
        assertEquals("system: Secret gold | user: hi", GaiPromptService.syncCall(id, "hi", Map.of("topic", "gold")).getContent());
    }

    @Test
    void testFormCallsTheChosenModel() throws Exception {
        h.run("open gai_test", "set userinput hello-test", "set system sys-text", "set language_model " + AI);
        // The test form sends the system text and the user input to the chosen model and reports
        // the synchronous result.
        assertTrue(h.run("item toolbar bt_llm").contains("success: 结果：模型同步调用结果：system: sys-text | user: hello-test"));
    }

    @Test
    void promptServiceCallsSyncAsyncAndWithHistory() throws Exception {
        // Echo model with remembercount 3, so the history calls below keep earlier inputs.
        long id = prompt(ECHO, "Q {{topic}}", 3);
        String session = "s" + System.nanoTime();
        // One variable row, topic=fish, fills the template "Q {{topic}}".
        h.run("open gai_prompt_test", "set prompt " + id, "operate newentry", "set var topic 0", "set val fish 0",
                "set method syncCall", "set input q1", "item toolbar bar_test");
        assertEquals("{\"content\":\"k|Q fish|q1\"}", h.value("out"));
        h.run("set method syncCallUseHistoryMsg", "set chatsessionid " + session, "item toolbar bar_test",
                "set input q2", "item toolbar bar_test");
        // The second history call under the same session gets q1 from history. The answer to q1 is
        // an assistant message, which the echo drops.
        assertEquals("{\"content\":\"k|Q fish|q1|q2\"}", h.value("out"));

        // Asynchronous calls answer at once with the prompt id or a task id. The results arrive
        // later through GaiPromptCallBackService.
        h.run("set cloudid ai", "set appid gaitest", "set method asyncCall", "set input a1", "item toolbar bar_test");
        assertEquals("{\"promptId\":" + id + "}", h.value("out"));
        h.run("set method asyncCallUseHistoryMsg", "set is_stream true", "set input a2", "item toolbar bar_test");
        assertTrue(((String) h.value("out")).contains("\"taskId\":"));
        String a1 = null;
        String a2 = null;
        // Polls for up to 50 × 100 ms = 5 s, until both finished callbacks for this prompt have
        // been seen.
        for (int i = 0; i < 50 && (a1 == null || a2 == null); i++) {
            Thread.sleep(100);
            for (Object o : GaiPromptCallBackService.getReceived()) {
                Map<?, ?> m = (Map<?, ?>) o;
                if (Long.valueOf(id).equals(m.get("promptId")) && Boolean.TRUE.equals(m.get("finish"))) {
                    // A callback without a session id is the plain async call. One with this
                    // session id is the history call.
                    a1 = m.get("chatSessionId") == null ? (String) m.get("content") : a1;
                    a2 = session.equals(m.get("chatSessionId")) ? (String) m.get("content") : a2;
                }
            }
        }
        assertEquals("k|Q fish|a1", a1);
        // The async history call reuses the session of the earlier sync calls, so q1 and q2 come
        // before a2.
        assertEquals("k|Q fish|q1|q2|a2", a2);
    }

    @Test
    void historyIsCutToRemembercount() throws Exception {
        // With remembercount 1, only the latest earlier exchange goes with the next call.
        h.run("open gai_prompt", "set remembercount 1");
        for (String input : new String[] {"first", "second"}) {
            h.run(chat(false, ECHO, "T {{a}}", input, "\"a\":\"A\""));
        }
        String out = h.run(chat(false, ECHO, "T {{a}}", "third", "\"a\":\"A\""));
        // "first" has dropped out of the history. The answer to "second" is missing because the
        // echo drops assistant messages.
        assertTrue(out.contains("\"content\":\"k|T A|second|third\""), out);
    }

    @Test
    void modelWithoutInstanceGivesAnErrorPush() throws Exception {
        h.run("open gai_prompt");
        // No instance is registered for this model in this class, so the run pushes an error with
        // a code.
        String out = h.run(chat(false, "kingdee_code_gpt", "T", "x", ""));
        assertTrue(out.contains("{\"action\":\"error\",\"data\":{\"code\":") && out.contains("未配置语言模型"), out);
    }
}
