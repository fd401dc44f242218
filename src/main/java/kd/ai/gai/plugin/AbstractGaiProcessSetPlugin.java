/*
 * Base form plugin for dialogs that configure one process node, and the source of the variable
 * choices those dialogs offer. It decodes the flow once from the "flowStr" show parameter and
 * caches it. From the "processNodes" parameter it builds combo items for the variables that the
 * nodes expose: start inputs, message variables, operation outputs and prompt outputs. Each item's
 * value is "nodeId#var" and its label is "nodeName.var". initAction maps an action's input
 * mappings back into an entry grid's source-param cells, and initSystemVar seeds three system
 * variables at the head of the start node's inputs. Which system variables are listed depends on
 * the "nodeType" parameter.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <b>Description: </b>流程配置类<br>
 *
 */
public class AbstractGaiProcessSetPlugin extends AbstractFormPlugin {


    /**
     * Entity numbers handed to the cache loads in getComboItem: operation records for
     * JavaPluginAction ids and prompt records for LLMAction ids.
     */
    protected static final String ENTITY_OPERATION = "gai_operation";
    protected static final String ENTITY_SERVICEINFO = "gai_prompt";

    /**
     * Entry keys read from those loaded records: prompt output variables sit under var_configs'
     * sibling out_var_configs, operation outputs under output.
     */
    protected static final String KEY_ENTRYENTITY_VARCONFIG = "var_configs";
    protected static final String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";
    protected static final String KEY_SERVICEINFO = "serviceinfo";
    protected static final String KEY_ADV_INPUT = "inputadv";
    protected static final String KEY_ADV_OUTPUT = "outputadv";
    protected static final String KEY_ADV_BASE = "baseadv";
    protected static final String KEY_SERVICENAME = "servicename";
    protected static final String KEY_APP = "app";
    protected static final String KEY_APPID = "appid";
    protected static final String KEY_ACTION = "action";
    protected static final String KEY_OPERATION = "operationtype";
    protected static final String KEY_ENTRYENTITY_INPUT = "input";
    protected static final String KEY_ENTRYENTITY_OUTPUT = "output";
    protected static final String KEY_INPUT_TYPE = "input_type";
    protected static final String KEY_INPUT_NAME = "input_name";
    protected static final String KEY_INPUT_DESC = "input_desc";
    protected static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    protected static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    protected static final String KEY_OUTPUT_TYPE = "output_type";
    protected static final String KEY_OUTPUT_NAME = "output_name";
    protected static final String KEY_OUTPUT_DESC = "output_desc";
    protected static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";
    protected static final String KEY_PROCESS_NAME = "process_name";

    protected static final String INPUTS_NODE = "inputs";
    protected static final String OUTPUTS_NODE = "outputs";

    protected static final String SYSTEM_USERINPUT_DESC = "用户输入";
    protected static final String SYSTEM_CHATHISTORY_DESC = "用户对话历史";
    protected static final String SYSTEM_CHATSESSION_DESC = "会话ID";

    /**
     * SEPERATOR joins node id and variable name in combo values; NAME_SEPERATOR joins node name
     * and variable name in the visible labels.
     */
    protected static final String SEPERATOR = "#";
    protected static final String NAME_SEPERATOR = ".";
    protected static final String KEY_CANCEL = "exit";
    protected static final String KEY_OK = "ok";

    /**
     * Lazily filled cache of the decoded flow; stays null while "flowStr" is blank, so every later
     * getFlow call retries the decode.
     */
    private Flow _flow;


    protected Flow getFlow() {

        if (this._flow != null) {
            return this._flow;
        }

        // The flow arrives as a Base64-encoded JSON string in the form's custom parameters and is
        // decoded only on the first call that finds it non-blank.
        String flowStr = (String) this.getView().getFormShowParameter().getCustomParam("flowStr");
        if (StringUtils.isNotBlank(flowStr)) {
            this._flow = JsonUtil.fromBase64String(flowStr);
        }

        return this._flow;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The subclasses react to the "exit" and "ok" buttons in their click handlers, which only
        // fire because the listeners are registered here.
        this.addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setComboItem is a hook that does nothing here, so combo options appear only when a
        // subclass overrides it.
        this.setComboItem();
    }

    /**
     * For each row of the entry grid, looks up the mapper whose in-variable name equals the row's
     * name cell and writes "outNodeId#outVarName" into the source-param cell. For example, a
     * mapper from node 3, variable answer gives "3#answer". Rows without a matching mapper keep
     * their current value, and nothing is written when the action has no mappings.
     */
    protected void initAction(Action action, String entryKey, String nameKey, String sourceParamKey) {
        List<VarMapper> inputVar = action.getInParamMap();
        if (inputVar != null) {
            int count = this.getModel().getEntryRowCount(entryKey);
            for (int i = 0; i < count; i++) {
                String name = (String) this.getModel().getValue(nameKey, i);
                VarMapper var = this.getVarMapper(name, inputVar);
                if (var != null) {
                    String param = this.formatValue(var.getOutNodeId(), var.getOutVarName());
                    this.getModel().setValue(sourceParamKey, param, i);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first mapper whose in-variable name equals name, so a later
     * duplicate is ignored; a null list or no match gives null.
     */
    protected VarMapper getVarMapper(String name, List<VarMapper> inputVar) {
        if (inputVar == null) {
            return null;
        }

        for (VarMapper var : inputVar) {
            if (var.getInVarName().equals(name)) {
                return var;
            }
        }

        return null;
    }

    protected void setComboItem() {

    }

    /**
     * Returns null when "processNodes" is blank. Otherwise it gathers the action ids the nodes
     * refer to, loads their records in two batched cache reads and hands everything to
     * getParamItems.
     */
    protected List<ComboItem> getComboItem() {

        String nodeStr = (String) this.getView().getFormShowParameter().getCustomParam("processNodes");
        List<ProcessNode> nodes = StringUtils.isBlank(nodeStr) ? null : SerializationUtils.fromJsonStringToList(nodeStr, ProcessNode.class);

        if (nodes != null) {
            final Flow flow = this.getFlow();

            Map<Integer, Long> nodeActionMapping = new HashMap<>(16);
            List<Long> llmIds = new ArrayList<>(10);
            List<Long> operationIds = new ArrayList<>(10);


            // Only Llm, PresetOption and CusOption nodes are mapped. The runtime class of the
            // flow's action, not the node type, decides which id list receives the id; actions of
            // any other class are left unmapped.
            for (ProcessNode node : nodes) {
                int nodeId = node.getNodeId();
                int type = node.getNodeType();
                ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
                switch (nodeType) {
                    case Llm:
                    case PresetOption:
                    case CusOption:
                        Action action = flow.findActionById(nodeId);
                        if (action instanceof JavaPluginAction) {
                            long id = ((JavaPluginAction) action).getActionId();
                            nodeActionMapping.put(nodeId, id);
                            operationIds.add(id);
                        } else if (action instanceof LLMAction) {
                            long id = ((LLMAction) action).getLlmPromptId();
                            nodeActionMapping.put(nodeId, id);
                            llmIds.add(id);
                        }

                        break;
                    default:
                        break;
                }


            }


            // Both loads return maps keyed by primary key, which getParamItems queries with the
            // same Long ids; an id with no cached record is simply absent from its map.
            Map<Object, DynamicObject> serviceInfoMap = BusinessDataServiceHelper.loadFromCache(llmIds.toArray(), ENTITY_SERVICEINFO);
            Map<Object, DynamicObject> operationMap = BusinessDataServiceHelper.loadFromCache(operationIds.toArray(), ENTITY_OPERATION);


            return this.getParamItems(nodes, nodeActionMapping, flow, serviceInfoMap, operationMap);


        }

        return null;
    }

    /**
     * Walks the nodes in their given order, so item order follows node order. Start nodes
     * contribute start input variables, option nodes their operation's output rows, Message nodes
     * their action's variable list and Llm nodes their prompt's output variables. Any other node
     * type contributes nothing.
     */
    protected List<ComboItem> getParamItems(List<ProcessNode> nodes, Map<Integer, Long> nodeActionMapping, final Flow flow,
                                            Map<Object, DynamicObject> serviceInfoMap, Map<Object, DynamicObject> operationMap) {
        List<ComboItem> paramItems = new ArrayList<>(nodes.size());
        for (ProcessNode node : nodes) {
            final ProcessNodeType nodeType = ProcessNodeType.valueOf(node.getNodeType());
            // Null for nodes that getComboItem did not map, which makes the option and Llm
            // branches add nothing for them.
            Long actionId = nodeActionMapping.get(node.getNodeId());
            switch (nodeType) {
                case Start:
                    List<Var> inputVar = flow.getStart().getInputVars();
                    this.addStartComboItem(inputVar, paramItems, node);
                    break;
                case PresetOption:
                case CusOption:
                    if (actionId != null) {
                        DynamicObject operation = operationMap.get(actionId);
                        // A missing operation record or missing output entry leaves the node
                        // without items instead of failing.
                        DynamicObjectCollection outEntry = (operation == null ? null : operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT));

                        if (outEntry != null) {
                            for (DynamicObject out : outEntry) {
                                String name = out.getString(KEY_OUTPUT_NAME);
                                String value = this.formatValue(node.getNodeId(), name);
                                name = this.formatName(node.getName(), name);
                                paramItems.add(new ComboItem(new LocaleString(name), value));
                            }
                        }
                    }
                    break;
                case Message:
                    // Message nodes are not part of the id mapping; their variables come straight
                    // from the flow's action for that node id.
                    MessageAction messageAction = (MessageAction) flow.findActionById(node.getNodeId());
                    List<Var> varList = messageAction.getVarList();
                    this.addComboItem(varList, paramItems, node);

                    break;
                case Llm:
                    if (actionId != null) {
                        DynamicObject serviceInfo = serviceInfoMap.get(actionId);
                        DynamicObjectCollection outVarConfig = (serviceInfo == null ? null : serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG));

                        if (outVarConfig != null) {
                            for (DynamicObject var : outVarConfig) {
                                // Each prompt output row keeps its variable name in the "out_var"
                                // field.
                                String name = var.getString("out_var");
                                String value = this.formatValue(node.getNodeId(), name);
                                name = this.formatName(node.getName(), name);
                                paramItems.add(new ComboItem(new LocaleString(name), value));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }


        }

        return paramItems;
    }

    /**
     * Adds one item per variable with a "nodeName.var" label and a "nodeId#var" value; a null list
     * adds nothing.
     */
    private void addComboItem(List<Var> varList, List<ComboItem> paramItems, ProcessNode node) {
        if (varList != null) {
            for (Var var : varList) {
                String name = var.getName();
                String value = this.formatValue(node.getNodeId(), name);
                name = this.formatName(node.getName(), name);
                paramItems.add(new ComboItem(new LocaleString(name), value));
            }
        }
    }

    /**
     * Works like addComboItem, except that the three system variables get fixed labels instead of
     * a node-qualified name. They are added only when isAddUserInput or isAddChatHistory allows
     * it, and the session id follows the chat-history switch.
     */
    private void addStartComboItem(List<Var> varList, List<ComboItem> paramItems, ProcessNode node) {
        if (varList != null) {
            for (Var var : varList) {
                String name = var.getName();
                String value;
                if ("system.chat_sessionid".equals(name)) {
                    if (isAddChatHistory()) {
                        value = this.formatValue(node.getNodeId(), name);
                        paramItems.add(new ComboItem(new LocaleString(SYSTEM_CHATSESSION_DESC), value));
                    }

                } else if ("system.user_input".equals(name)) {
                    if (isAddUserInput()) {
                        value = this.formatValue(node.getNodeId(), name);
                        paramItems.add(new ComboItem(new LocaleString(SYSTEM_USERINPUT_DESC), value));
                    }
                } else if ("system.chat_history".equals(name)) {
                    if (isAddChatHistory()) {
                        value = this.formatValue(node.getNodeId(), name);
                        paramItems.add(new ComboItem(new LocaleString(SYSTEM_CHATHISTORY_DESC), value));
                    }
                } else {
                    // Ordinary start variables are always listed with the node-qualified label,
                    // whatever the node type.
                    value = this.formatValue(node.getNodeId(), name);
                    name = this.formatName(node.getName(), name);
                    paramItems.add(new ComboItem(new LocaleString(name), value));
                }
            }
        }
    }

    // 选项值：节点id + # + 变量名
    protected String formatValue(int nodeId, String name) {
        return String.format("%s%s%s", nodeId, SEPERATOR, name);
    }

    // 选项显示名：节点名称 + . + 变量名
    protected String formatName(String nodeName, String name) {

        // For example, a node named Start with variable answer gives the label "Start.answer".
        return String.format("%s%s%s", nodeName, NAME_SEPERATOR, name);
    }

    /**
     * Each missing system variable is inserted at index 0 in the order session id, chat history,
     * user input. When all three are missing, the list therefore begins user_input, chat_history,
     * chat_sessionid. For example, [a] becomes [user_input, chat_history, chat_sessionid, a].
     * Variables already present are neither duplicated nor moved.
     */
    protected void initSystemVar(Flow flow) {
        List<Var> inputVars = flow.getStart().getInputVars();
        if (inputVars == null) {
            inputVars = new ArrayList<>(10);
        }
        if (!this.containsVar(inputVars, "system.chat_sessionid")) {
            inputVars.add(0, new Var("system.chat_sessionid", VarFieldType.STRING.getType(), SYSTEM_CHATSESSION_DESC));
        }

        if (!this.containsVar(inputVars, "system.chat_history")) {
            inputVars.add(0, new Var("system.chat_history", VarFieldType.STRING.getType(), SYSTEM_CHATHISTORY_DESC));
        }

        if (!this.containsVar(inputVars, "system.user_input")) {
            inputVars.add(0, new Var("system.user_input", VarFieldType.STRING.getType(), SYSTEM_USERINPUT_DESC));
        }

        // Written back because a fresh list is created when the start node had none.
        flow.getStart().setInputVars(inputVars);
    }

    private boolean containsVar(List<Var> inputVars, String key) {
        // An empty or null list, or a blank key, counts as not contained.
        if (inputVars == null || inputVars.isEmpty() || StringUtils.isBlank(key)) {
            return false;
        }
        for (Var var : inputVars) {
            if (key.equals(var.getName())) {
                return true;
            }
        }
        return false;
    }

    protected boolean isAddUserInput() {
        // The "nodeType" parameter must be present; the cast and unboxing to int throw on a
        // missing value. The result is true only for PresetOption and CusOption nodes.
        final int type = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeType");
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        boolean isAdd = false;
        switch (nodeType) {
            case PresetOption:
            case CusOption:
                isAdd = true;
                break;
            default:
                break;
        }
        return isAdd;
    }

    /**
     * Applies the same node-type rule as isAddUserInput. Both are protected, so a subclass can
     * change either one on its own; this one also governs the session-id item.
     */
    protected boolean isAddChatHistory() {
        final int type = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeType");
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        boolean isAdd = false;
        switch (nodeType) {
            case PresetOption:
            case CusOption:
                isAdd = true;
                break;
            default:
                break;
        }
        return isAdd;
    }
}
