/*
 * Tests the process designer form, which keeps a flow serialized in its page cache under flowStr
 * next to the process_configs grid, whose rows carry node ids and mirror the flow's nodes. open
 * runs a command and keeps the resulting view as proc, so grid reads, cached-flow reads and shown
 * lines stay on the designer while node dialogs open and close on top of it. Dialogs are opened
 * with configset and closed through ok, whose return data carries a status, and each test then
 * decodes flowStr again to see what the dialog wrote. Small helpers turn variables and mappings
 * into strings so whole results compare in one assertion.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The process designer (gai_process) and its node dialogs, driven through the runner.
 */
class ProcessDesignerTest {

    /**
     * The three system variables a start node carries ahead of any user-defined inputs, in this
     * order.
     */
    private static final List<String> SYSTEM = List.of("system.user_input", "system.chat_history", "system.chat_sessionid");

    private final HostRun h = new HostRun();

    /**
     * Kept apart from h.view, which follows whichever form was shown last, dialogs included.
     */
    private FormView proc;

    /**
     * Must be the command that shows the designer, since the view it leaves becomes proc.
     */
    private void open(String cmd) throws Exception {
        h.run(cmd);
        proc = h.view;
    }

    private Flow flow() {
        // Decoded on each call, so every assertion sees the flow as the designer holds it at that
        // moment.
        return JsonUtil.fromBase64String(proc.getPageCache().get("flowStr"));
    }

    private Object cell(String key, int row) {
        return proc.getModel().getValue(key, row);
    }

    /** Adds a row, gives it a type and a name; returns its node id. */
    private int addNode(int row, int type, String name) throws Exception {
        // The node id is read after the type is set, because changing a row's type replaces its
        // node with one that has a new id.
        h.run("item advcontoolbarap new", "set process_type " + type + " " + row, "set process_name " + name + " " + row);
        return (int) cell("process_nodeid", row);
    }

    /** Runs the commands on the open dialog, then clicks its OK; returns what it gave back. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> ok(String... cmds) throws Exception {
        h.run(cmds);
        // The dialog is captured before OK is clicked; once it closes, host.current() is the
        // designer, and the return data must be read from the closed dialog.
        FormView dialog = h.host.current();
        h.run("click ok");
        return (Map<String, Object>) dialog.getReturnData();
    }

    private String lastStyle() {
        // Scans from the end so the latest cellstyle line wins; null when none was shown.
        List<String> lines = proc.getShownLines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("cellstyle")) {
                return lines.get(i);
            }
        }
        return null;
    }

    private static List<Integer> ids(Flow f) {
        return f.actionList().stream().map(Action::getId).collect(Collectors.toList());
    }

    private static List<String> names(List<Var> vars) {
        return vars.stream().map(Var::getName).collect(Collectors.toList());
    }

    private static String map(VarMapper m) {
        // Formats as "in<node#out", e.g. "q<1#system.user_input" for input q fed by node 1's
        // system.user_input.
        return m.getInVarName() + "<" + m.getOutNodeId() + "#" + m.getOutVarName();
    }

    private static long prompt() {
        // A prompt with one input variable, city, and two outputs, prompt_output and temp;
        // nanoTime keeps the number unique across runs.
        return HostRun.save("gai_prompt", "number", "P" + System.nanoTime(), "name", "weather", "prompt_tag", "Weather in {{city}}",
                "var_configs", List.of(Map.of("var", "city", "var_type", "string")), "out_var_configs",
                List.of(Map.of("out_var", "prompt_output", "out_var_type", "string"), Map.of("out_var", "temp", "out_var_type", "string")));
    }

    @Test
    void newProcessLocksInputsAndOutputsAndCarriesSystemVariables() throws Exception {
        open("open gai_process");
        String out = String.join("\n", proc.getShownLines());
        assertEquals("inputs", cell("process_name", 0));
        assertEquals("outputs", cell("process_name", 1));
        // The inputs and outputs rows can never be renamed, described or retyped.
        assertTrue(out.contains("enable false row 0: process_name,process_desc,process_type")
                && out.contains("enable false row 1: process_name,process_desc,process_type"), out);
        Flow f = flow();
        // The flow carries the record's primary key as its id, and the two fixed rows carry the
        // start and end node ids.
        assertEquals(proc.getModel().getDataEntity().getPkValue(), f.getId());
        assertEquals(f.getStart().getId(), cell("process_nodeid", 0));
        assertEquals(f.getEnd().getId(), cell("process_nodeid", 1));
        assertEquals(SYSTEM, names(f.getStart().getInputVars()));
    }

    @Test
    void nodesAreAddedRetypedRenamedMovedAndDeleted() throws Exception {
        open("open gai_process");
        h.run("item advcontoolbarap new");
        assertEquals(3, proc.getModel().getEntryRowCount("process_configs"));
        // A new row lands above outputs with type 3 by default, which creates an LLM node.
        assertEquals("3", cell("process_type", 1));
        int llm = (int) cell("process_nodeid", 1);
        assertTrue(flow().findActionById(llm) instanceof LLMAction);

        h.run("set process_type 6 1", "set process_name greet 1", "set process_desc hello 1");
        int msg = (int) cell("process_nodeid", 1);
        assertNotEquals(llm, msg);
        // Retyping to 6 removes the LLM node and adds a message node under a new id.
        assertNull(flow().findActionById(llm));
        Action m = flow().findActionById(msg);
        assertTrue(m instanceof MessageAction);
        assertEquals("greet/hello", m.getName() + "/" + m.getDesc());
        int cus = addNode(2, 5, "cus");
        int pre = addNode(3, 4, "pre");
        assertTrue(flow().findActionById(cus) instanceof JavaPluginAction);
        assertEquals("5/4", flow().findActionById(cus).getType() + "/" + flow().findActionById(pre).getType());

        // Action nodes cannot move above inputs or below outputs; actionList holds only the action
        // nodes, without start and end.
        assertTrue(h.run("row process_configs 1", "item advcontoolbarap moveup").contains("tip: 动作节点不能移动到输入节点前面。"));
        assertTrue(h.run("row process_configs 3", "item advcontoolbarap movedown").contains("tip: 动作节点不能移动到输出节点后面。"));
        assertEquals(List.of(msg, cus, pre), ids(flow()));
        // Moving pre up swaps it with cus both in the grid and in the flow, and moving it down
        // again restores the order.
        h.run("row process_configs 3", "item advcontoolbarap moveup");
        assertEquals(pre, cell("process_nodeid", 2));
        assertEquals(List.of(msg, pre, cus), ids(flow()));
        h.run("row process_configs 2", "item advcontoolbarap movedown");
        assertEquals(List.of(msg, cus, pre), ids(flow()));
        h.run("row process_configs 1", "item advcontoolbarap delete");
        assertEquals(List.of(cus, pre), ids(flow()));
        assertEquals(4, proc.getModel().getEntryRowCount("process_configs"));
    }

    @Test
    void configsetNeedsATypeAndOpensTheNodeDialog() throws Exception {
        open("open gai_process");
        // An empty type is refused by configset before any dialog opens.
        h.run("item advcontoolbarap new", "set process_name ask 1", "set process_type \"\" 1");
        assertTrue(h.run("item advcontoolbarap configset").contains("tip: 请选择流程节点类型。"));
        h.run("set process_type 3 1", "item advcontoolbarap configset");
        assertEquals("gai_process_prompt", h.view.getFormShowParameter().getFormId());
        // The caption numbers rows from 1, so row 1 shows as "#2 ask".
        assertEquals("详情配置 - #2 ask", h.view.getFormShowParameter().getCaption());
        Map<String, Object> p = h.view.getFormShowParameter().getCustomParams();
        assertEquals(3, p.get("nodeType"));
        assertEquals(cell("process_nodeid", 1), p.get("nodeId"));
        assertTrue(JsonUtil.fromBase64String((String) p.get("flowStr")).findActionById((int) p.get("nodeId")) instanceof LLMAction);
        List<ProcessNode> nodes = SerializationUtils.fromJsonStringToList((String) p.get("processNodes"), ProcessNode.class);
        // processNodes lists only the nodes before the one being configured, here just inputs with
        // node id 1 and type 1.
        assertEquals(1, nodes.size());
        assertEquals("#1 inputs/1/1", nodes.get(0).getName() + "/" + nodes.get(0).getNodeId() + "/" + nodes.get(0).getNodeType());
    }

    @Test
    void inputsDialogRefusesSystemNamesAndOutputsDialogMapsSources() throws Exception {
        open("open gai_process");
        // OK on an inputs dialog with no rows returns status 0, meaning nothing is configured yet.
        assertEquals("0", ok("row process_configs 0", "item advcontoolbarap configset").get("status"));
        h.run("row process_configs 0", "item advcontoolbarap configset", "operate newentry",
                "set input_name SYSTEM.Chat_History 0", "set input_type string 0");
        // System names are matched ignoring case, and the dialog stays open so the row can be
        // fixed and confirmed.
        assertTrue(h.run("click ok").contains("tip: SYSTEM.Chat_History为预置变量，不允许输入。"));
        assertFalse(h.view.isClosed());
        assertEquals("1", ok("set input_name city 0").get("status"));
        assertEquals("1", cell("configstatus", 0));
        // A configured row gets status 1 and a green cell style in the designer.
        assertTrue(lastStyle().contains("0 configstatus #2ab277"), lastStyle());
        assertEquals(List.of(SYSTEM.get(0), SYSTEM.get(1), SYSTEM.get(2), "city"), names(flow().getStart().getInputVars()));

        String out = h.run("row process_configs 1", "item advcontoolbarap configset");
        // Output sources are offered as "nodeId#variable", so the new city input of node 1 appears
        // as 1#city.
        assertTrue(out.contains("combo output_sourceparam: [1#city:#1 inputs.city]"), out);
        assertEquals("1", ok("operate newentry_out", "set output_name answer 0", "set output_sourceparam 1#city 0").get("status"));
        End end = flow().getEnd();
        assertEquals("answer", end.getOutputVars().get(0).getName());
        assertEquals("answer<1#city", map(end.getOutParamMap().get(0)));
    }

    @Test
    void customOperationDialogChecksTheClassSavesAndReloadsItsRecord() throws Exception {
        open("open gai_process");
        int node = addNode(1, 5, "op");
        h.run("item advcontoolbarap configset");
        assertTrue(h.run("click ok").contains("tip: 请选择应用。"));
        h.run("set app 102", "set servicename no.such.Op");
        assertTrue(h.run("click ok").contains("tip: 输入的类名在系统中不存在或不合规范，请检查后操作。"));
        h.run("set servicename java.lang.String");
        assertTrue(h.run("click ok").contains("tip: 输入的类名未实现操作接口，请检查后操作。"));
        h.run("set servicename " + HostRun.Fill.class.getName());
        // Choosing the class sets the operation type from the interface it implements: the
        // IGPTFormAction class gives 0, the IGPTAction class gives 1.
        assertEquals("0", h.value("operationtype"));
        h.run("set servicename " + HostRun.Upper.class.getName());
        assertEquals("1", h.value("operationtype"));
        assertTrue(h.run("click ok").contains("tip: 请输入操作名称。"));
        // The action name is trimmed, so " run " is stored as "run".
        assertEquals("1", ok("set action \" run \"", "operate newentry", "set input_name q 0", "set input_sourceparam 1#system.user_input 0",
                "operate newentry_out", "set output_name r 0").get("status"));
        JavaPluginAction a = (JavaPluginAction) flow().findActionById(node);
        assertEquals("q<1#system.user_input", map(a.getInParamMap().get(0)));
        DynamicObject op = BusinessDataServiceHelper.loadSingle(a.getActionId(), "gai_operation");
        // The OK saves a gai_operation record with app "gai" that is not marked preset, and the
        // node keeps that record's id.
        assertEquals(HostRun.Upper.class.getName() + "/run/1/gai", op.getString("servicename") + "/" + op.getString("action")
                + "/" + op.getString("operationtype") + "/" + op.getString("appid"));
        assertFalse(op.getBoolean("ispreset"));
        assertEquals("q", op.getDynamicObjectCollection("input").get(0).getString("input_name"));
        assertEquals("r", op.getDynamicObjectCollection("output").get(0).getString("output_name"));

        h.run("row process_configs 1", "item advcontoolbarap configset");
        assertEquals("run", h.value("action"));
        assertEquals("1#system.user_input", h.value("input_sourceparam", 0));
        assertEquals("r", h.value("output_name", 0));
        h.run("click ok");
        // Confirming again keeps the same action id, so the existing record is updated rather than
        // a new one added.
        assertEquals(a.getActionId(), ((JavaPluginAction) flow().findActionById(node)).getActionId());
        h.run("row process_configs 1", "item advcontoolbarap delete");
        // Deleting a custom operation node also deletes its operation record.
        assertNull(BusinessDataServiceHelper.loadSingle(a.getActionId(), "gai_operation"));
    }

    @Test
    void presetOperationDialogFillsTheOcrOperationAndStoresItsId() throws Exception {
        open("open gai_process");
        int node = addNode(1, 4, "ocr");
        // Choosing the preset operation fills its rows: one input, file_path, and four outputs
        // starting with format.
        h.run("item advcontoolbarap configset", "set operation 1000001");
        assertEquals("file_path", h.value("input_name", 0));
        assertEquals(4, h.host.current().getModel().getEntryRowCount("output"));
        assertEquals("format", h.value("output_name", 0));
        assertEquals("1", ok("set input_sourceparam 1#system.user_input 0").get("status"));
        JavaPluginAction a = (JavaPluginAction) flow().findActionById(node);
        assertEquals(1000001L, a.getActionId());
        assertEquals("file_path<1#system.user_input", map(a.getInParamMap().get(0)));
        String out = h.run("item advcontoolbarap configset");
        // Reopening shows the preset's rows locked by name and type while keeping the chosen
        // source.
        assertTrue(out.contains("enable false row 3: input_name,input_type"), out);
        assertEquals("1#system.user_input", h.value("input_sourceparam", 0));
    }

    @Test
    void messageDialogNamesRowsChecksEachRowAndStoresVars() throws Exception {
        open("open gai_process");
        int node = addNode(1, 6, "card");
        // New rows are named message1, message2 and so on in order.
        String out = h.run("item advcontoolbarap configset", "operate newentry", "operate newentry");
        assertTrue(out.contains("combo show_type: [text:文本, markdown:Markdown]"), out);
        assertEquals("message1", h.value("show_name", 0));
        assertEquals("message2", h.value("show_name", 1));
        // Rows are checked in order and field by field: type first, then manual content when the
        // row is input, then the source otherwise.
        assertTrue(h.run("click ok").contains("tip: 请按要求填写第1行“参数类型”"));
        out = h.run("set show_type text 0", "set show_isinput true 0");
        assertTrue(out.contains("enable false row 0: show_sourceparam") && out.contains("enable true row 0: show_input"), out);
        assertTrue(h.run("click ok").contains("tip: 请按要求填写第1行“手工维护内容”"));
        assertTrue(h.run("set show_input hi 0", "set show_type markdown 1", "click ok").contains("tip: 请按要求填写第2行“来源”"));
        assertEquals("1", ok("set show_sourceparam 1#system.user_input 1", "set replace_last_msg true").get("status"));
        MessageAction m = (MessageAction) flow().findActionById(node);
        assertTrue(m.isReplaceLastMessage());
        Var v = m.getVarList().get(0);
        assertEquals("message1/text/hi/true", v.getName() + "/" + v.getType() + "/" + v.getValue() + "/" + v.isInput());
        assertEquals("message2<1#system.user_input", map(m.getInParamMap().get(0)));
        // Only rows fed from a source enter the input mapping, so the manual row 1 adds a variable
        // but no mapping.
        assertEquals(1, m.getInParamMap().size());
    }

    @Test
    void llmDialogFillsRowsFromThePromptAndStoresTheNodeSettings() throws Exception {
        long prompt = prompt();
        open("open gai_process");
        int node = addNode(1, 3, "ask");
        String out = h.run("item advcontoolbarap configset");
        assertTrue(out.contains("combo userinput: [1#system.user_input:用户输入, 1#system.chat_history:用户对话历史, 1#system.chat_sessionid:会话ID]"), out);
        assertTrue(out.contains("combo input_sourceparam: []"), out);
        // The user input source defaults to the system user input.
        assertEquals("1#system.user_input", h.value("userinput"));
        // Choosing the prompt fills the input rows from its variables and the output rows from its
        // output variables.
        h.run("set promptinfo " + prompt);
        assertEquals("city", h.value("input_name", 0));
        assertEquals("temp", h.value("output_name", 1));
        assertEquals("1", ok("set input_sourceparam 1#system.user_input 0", "set userinput 1#system.chat_history",
                "set showmessage true", "set merge_show true").get("status"));
        LLMAction a = (LLMAction) flow().findActionById(node);
        assertEquals(prompt, a.getLlmPromptId());
        // showmessage is stored as the stream flag and merge_show as merging with the last message
        // card.
        assertTrue(a.isStream() && a.isMergeLastMessageCard());
        // The user input mapping has an empty input name.
        assertEquals("<1#system.chat_history", map(a.getUserInputMapper()));
        assertEquals("city<1#system.user_input", map(a.getInParamMap().get(0)));

        out = h.run("item advcontoolbarap new", "set process_type 6 2", "item advcontoolbarap configset");
        // A message node placed after the LLM node can take that node's outputs as sources.
        assertTrue(out.contains("combo show_sourceparam: [" + node + "#prompt_output:#2 ask.prompt_output, " + node + "#temp:#2 ask.temp]"), out);
    }

    @Test
    void saveRefusesPublishingWithoutTextsThenReopensTheSameProcess() throws Exception {
        long prompt = prompt();
        open("open gai_process");
        h.run("row process_configs 0", "item advcontoolbarap configset", "operate newentry", "set input_name city 0", "click ok");
        addNode(1, 3, "ask");
        h.run("item advcontoolbarap configset", "set promptinfo " + prompt, "click ok");
        addNode(2, 6, "card");
        String number = "PR" + System.nanoTime();
        h.run("set number " + number, "set name weather", "set publish true");
        // With publish set, the guide text is checked first and then the description.
        assertTrue(h.run("item tbmain saveprocess").contains("tip: 请按要求填写“引导语”"));
        assertTrue(h.run("set desc guide", "item tbmain saveprocess").contains("tip: 请按要求填写“描述”"));
        assertTrue(h.run("set servicedesc about", "item tbmain saveprocess").contains("success: 保存成功。"));
        Object pk = proc.getModel().getDataEntity().getPkValue();
        String flowStr = (String) proc.getModel().getValue("flow");
        String style = lastStyle();
        assertEquals(number, BusinessDataServiceHelper.loadSingle(pk, "gai_process").getString("number"));

        open("open gai_process pk=" + pk);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(cell("process_name", i) + ":" + cell("configstatus", i));
        }
        // Reopening restores the configured status of each row, the cell styles and the flow
        // string exactly.
        assertEquals(List.of("inputs:1", "ask:1", "card:0", "outputs:0"), rows);
        assertEquals(style, lastStyle());
        assertEquals(flowStr, proc.getPageCache().get("flowStr"));
        int added = addNode(3, 3, "more");
        // New node ids are larger than any id already in the flow, so deleted or existing ids are
        // never handed out again.
        assertTrue(added > (int) cell("process_nodeid", 2) && added > (int) cell("process_nodeid", 1), "node ids are not reused");
    }

    @Test
    void storedFlowGetsSystemVarsAndDeletingANodeKeepsPresetRecords() throws Exception {
        Flow f = new Flow();
        f.initNewFlow();
        // The stored flow has only city as input; opening it puts the system variables in front.
        f.getStart().setInputVars(new ArrayList<>(List.of(new Var("city", "string", ""))));
        JavaPluginAction j = f.insertJavaPluginAction(f.getEnd());
        j.setType("5");
        j.setName("ocr");
        j.setActionId(1000001L);
        open("open gai_process pk=" + HostRun.save("gai_process", "number", "PS" + System.nanoTime(), "flow", JsonUtil.toBase64String(f)));
        assertEquals(List.of(SYSTEM.get(0), SYSTEM.get(1), SYSTEM.get(2), "city"), names(flow().getStart().getInputVars()));
        assertEquals("1", cell("configstatus", 0));
        assertEquals("1", cell("configstatus", 1));
        h.run("row process_configs 1", "item advcontoolbarap delete");
        assertTrue(flow().actionList().isEmpty());
        // Unlike a custom node, deleting a node that points at the preset operation keeps its
        // record.
        assertTrue(QueryServiceHelper.exists("gai_operation", 1000001L));
    }
}
