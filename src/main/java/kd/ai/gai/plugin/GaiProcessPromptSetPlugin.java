/*
 * Drives the property dialog for a language-model call node in a flow. It loads the node's
 * LLMAction into the form, lets the user pick a prompt record and map its variables, and writes
 * the edits back on OK. afterCreateNewData fills the type combos and calls initData. initData
 * copies the prompt id, the stream and merge flags and the user-input mapping into fields, then
 * rebuilds the parameter grids with fillInput before matching saved input mappings to rows by
 * name. Changing the prompt field reruns fillInput, and OK turns each "nodeId#variable" selection
 * back into a VarMapper, stores them on the action and returns the Base64 flow with a status to
 * the parent form.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * @desc 流程编辑大模型调用节点属性设置插件
 */
public class GaiProcessPromptSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * 大模型提示信息字段
     */
    private static final String KEY_PROMPTINFO = "promptinfo";

    /**
     * 用户输入
     */
    private static final String KEY_USERINPUT_PARAM = "userinput";
    /**
     * 使用流式进行大模型对话
     */
    private static final String KEY_SHOWMESSAGE = "showmessage";

    /**
     * Checkbox tied to the action's mergeLastMessageCard flag: initData loads it and click writes
     * it back on OK.
     */
    private static final String KEY_MERGE_SHOW = "merge_show";

    /**
     * 显示输入参数的字段
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    /**
     * 输入参数类型显示字段
     */
    private static final String KEY_INPUT_TYPE = "input_type";
    /**
     * 输入参数名显示字段
     */
    private static final String KEY_INPUT_NAME = "input_name";
    /**
     * 参数映射输入参数
     */
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    /**
     * 输出参数名显示字段
     */
    private static final String KEY_OUTPUT_NAME = "output_name";
    /**
     * 输出参数类型显示字段
     */
    private static final String KEY_OUTPUT_TYPE = "output_type";
    /**
     * 显示输出参数的字段
     */
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    /**
     * 变量配置字段
     */
    private static final String KEY_ENTRYENTITY_VARCONFIG = "var_configs";
    /**
     * 输出变量配置字段
     */
    private static final String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";

    /**
     * 取消
     */
    private static final String KEY_CANCEL = "exit";
    /**
     * 确定
     */
    private static final String KEY_OK = "ok";
    /**
     * Separates the source node id from the variable name in a mapping value such as 1#abc;
     * buildVarMapper splits on it.
     */
    private static final String SEPERATOR = "#";

    /**
     * Returned by isAddUserInput and isAddChatHistory. setComboItem flips it between its two
     * getComboItem calls, and it stays true afterwards.
     */
    private boolean addUserInputParam = false;

    /**
     * Without this registration click would not receive the exit and ok buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定相关按钮的事件响应
        addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 参数类型下拉数据
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();

        // 输入参数类型
        ComboEdit inputEdit = this.getControl(KEY_INPUT_TYPE);
        // The same item list is given to both type combos, so input and output type columns offer
        // identical choices.
        inputEdit.setComboItems(itemList);

        // 输出参数类型
        ComboEdit outputEdit = this.getControl(KEY_OUTPUT_TYPE);
        // initData runs only after both type combos have their items.
        outputEdit.setComboItems(itemList);
        // 初始化基础的数据
        initData();
    }

    /**
     * 参数映射下拉框赋值
     */
    @Override
    protected void setComboItem() {
        // Both calls depend on this order. The first getComboItem runs with isAddUserInput and
        // isAddChatHistory returning false, and the second runs with them returning true.
        addUserInputParam = false;
        List<ComboItem> paramItems = getComboItem();
        ComboEdit sourceParam = this.getControl(KEY_INPUT_SOURCEPARAM);
        sourceParam.setComboItems(paramItems);
        ComboEdit userInputEdit = this.getControl(KEY_USERINPUT_PARAM);
        addUserInputParam = true;
        userInputEdit.setComboItems(getComboItem());
    }

    /**
     * 初始化基础数据
     */
    private void initData() {
        // The node id comes from the dialog's show parameters, and the cast expects the node with
        // that id to be an LLMAction; any other action type throws ClassCastException.
        Flow flow = getFlow();
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);
        long promptId = llmAction.getLlmPromptId();
        boolean isStream = llmAction.isStream();

        // With no saved mapping the user input defaults to the start node's "system.user_input"
        // variable. A mapping cleared on OK, where buildVarMapper returned null, reopens here with
        // this default.
        VarMapper userInputVarMap = llmAction.getUserInputMapper();
        if (userInputVarMap != null) {
            String userInputVal = formatValue(userInputVarMap.getOutNodeId(), userInputVarMap.getOutVarName());
            this.getModel().setValue(KEY_USERINPUT_PARAM, userInputVal);
        } else {
            this.getModel().setValue(KEY_USERINPUT_PARAM, formatValue(flow.getStart().getId(), "system.user_input"));
        }
        boolean merge = llmAction.isMergeLastMessageCard();

        //赋值
        this.getModel().setValue(KEY_PROMPTINFO, promptId);
        this.getModel().setValue(KEY_SHOWMESSAGE, isStream);
        this.getModel().setValue(KEY_MERGE_SHOW, merge);

        // 填充输入输出参数
        fillInput();

        // 赋值输入参数信息
        List<VarMapper> inputVar = llmAction.getInParamMap();
        // This must follow fillInput, which clears and recreates the input rows. Matching is by
        // input_name, so a saved mapping whose variable no longer exists in the prompt has no row,
        // and the next OK will not store it.
        if (inputVar != null) {
            int count = this.getModel().getEntryRowCount(KEY_ENTRYENTITY_INPUT);

            for (int i = 0; i < count; i++) {
                // 从入参获取名称，匹配到inparam中，配置数据则初始化
                // 获取输入参数输入名称
                String name = (String) this.getModel().getValue(KEY_INPUT_NAME, i);
                // Rows without a matching saved mapping keep an empty source.
                VarMapper var = getVarMapper(name, inputVar);
                if (var != null) {
                    // outNodeId 和outVarName 拼装 变量表达式 (示例 1#abc)
                    String param = formatValue(var.getOutNodeId(), var.getOutVarName());
                    this.getModel().setValue(KEY_INPUT_SOURCEPARAM, param, i);
                }
            }
        }
        // A full refresh shows the field values and grid rows set above.
        this.getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 按钮事件，确定时将节点配置返回给父页面
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the exit and ok keys act; any other control key falls through to default with no
        // effect.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case KEY_CANCEL:
                this.getView().close();
                break;
            case KEY_OK:
                Flow flow = getFlow();
                int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
                LLMAction llmAction = (LLMAction) flow.findActionById(nodeId);

                // 大模型业务数据
                DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
                if (serviceInfo != null) {
                    llmAction.setLlmPromptId(serviceInfo.getLong("id"));
                }
                boolean showMessage = (boolean) this.getModel().getValue(KEY_SHOWMESSAGE);
                llmAction.setStream(showMessage);
                boolean mergeShow = (boolean) this.getModel().getValue(KEY_MERGE_SHOW);
                llmAction.setMergeLastMessageCard(mergeShow);
                // 获取用户输入变量
                String userInputParam = (String) this.getModel().getValue(KEY_USERINPUT_PARAM);

                // An empty name is passed because this mapping feeds the user input, not a named
                // prompt variable. A blank selection gives null, which initData later replaces
                // with the start-node default.
                VarMapper userInputMapper = buildVarMapper(userInputParam, "");
                llmAction.setUserInputMapper(userInputMapper);

                // 输入参数赋值
                DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
                // The list is rebuilt from the grid on every OK, so rows with a blank source drop
                // out of the stored mapping.
                List<VarMapper> varMapper = new ArrayList<>(10);
                if (inputs != null) {
                    for (DynamicObject input : inputs) {
                        // 获取输入参数输入名称
                        String name = input.getString(KEY_INPUT_NAME);
                        String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                        VarMapper varM = buildVarMapper(sourceParam, name);
                        if (varM != null) {
                            varMapper.add(varM);
                        }
                    }
                }
                llmAction.setInParamMap(varMapper);

                // Status is "1" once a prompt id is set and "0" while it is still 0.
                String status = "0";
                if (llmAction.getLlmPromptId() != 0) {
                    status = "1";
                }

                int type = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeType");
                Map<String, Object> map = new HashMap<>(16);
                map.put("nodeId", nodeId);
                map.put("nodeType", type);
                map.put("status", status);
                // The whole edited flow, not just this node, goes back as a Base64 string from
                // JsonUtil, and the dialog closes after the data is returned.
                map.put("flowStr", JsonUtil.toBase64String(flow));
                getView().returnDataToParent(map);
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 组装变量映射，用于链路配置时 本节点作为变量入参 params = inputParamId#paramKey
     *
     * @param sourceParam 变量映射配置 示例： 1#abc，其中1为变量来源节点ID，abc为变量来源key
     * @param name        变量key
     * @return VarMapper
     */
    private VarMapper buildVarMapper(String sourceParam, String name) {
        // Example: "3#answer" with name "q" splits into ["3","answer"], giving outNodeId 3,
        // outVarName "answer" and inVarName "q". A non-numeric prefix makes Integer.parseInt throw
        // NumberFormatException. Blank input returns null, which callers use to skip the row or
        // clear the mapping.
        if (StringUtils.isNotBlank(sourceParam)) {
            VarMapper varM = new VarMapper();
            String[] arr = sourceParam.split(SEPERATOR);
            int selNodeId = Integer.parseInt(arr[0]);
            String param = arr[1];
            varM.setInVarName(name);
            varM.setOutNodeId(selNodeId);
            varM.setOutVarName(param);
            return varM;
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();

        // Only the prompt field triggers a rebuild. Source mappings already chosen in the input
        // grid are lost, because fillInput creates fresh rows without them.
        if (KEY_PROMPTINFO.equals(propertyName)) {
            fillInput();
        }
    }

    /*
     * 根据大模型信息填充输入输出参数
     * */
    private void fillInput() {
        DynamicObject serviceInfo = (DynamicObject) this.getModel().getValue(KEY_PROMPTINFO);
        // With no prompt selected nothing is cleared, so the grids keep whatever rows they had.
        if (serviceInfo != null) {
            EntryType inEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection input = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            // Clearing first means rows are replaced, not appended, so index matches each new
            // row's position when setEnable locks its name and type.
            input.clear();

            DynamicObjectCollection preRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_VARCONFIG);
            if (preRows != null && preRows.size() > 0) {
                int index = 0;
                for (DynamicObject row : preRows
                ) {
                    // Each prompt variable row supplies var and var_type for one read-only grid
                    // row.
                    DynamicObject inputRow = new DynamicObject(inEntryType);
                    String name = row.getString("var");
                    String type = row.getString("var_type");
                    inputRow.set(KEY_INPUT_NAME, name);
                    inputRow.set(KEY_INPUT_TYPE, type);
                    input.add(inputRow);
                    getView().setEnable(Boolean.FALSE, index, KEY_INPUT_TYPE, KEY_INPUT_NAME);
                    ++index;
                }
            }

            // Each grid is refreshed on its own, right after its rows are rebuilt.
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);

            // 填充输出参数
            EntryType outEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection output = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            output.clear();
            // Output rows are filled the same way from the prompt's out_var_configs, using out_var
            // and out_var_type.
            DynamicObjectCollection outRows = serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
            if (outRows != null && outRows.size() > 0) {
                int index = 0;
                for (DynamicObject row : outRows
                ) {
                    DynamicObject outputRow = new DynamicObject(outEntryType);
                    String name = row.getString("out_var");
                    String type = row.getString("out_var_type");
                    outputRow.set(KEY_OUTPUT_NAME, name);
                    outputRow.set(KEY_OUTPUT_TYPE, type);
                    output.add(outputRow);
                    getView().setEnable(Boolean.FALSE, index, KEY_OUTPUT_TYPE, KEY_OUTPUT_NAME);
                    ++index;
                }
            }
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        }
    }

    /**
     * Shares the flag with isAddChatHistory, so both options are switched together.
     */
    @Override
    protected boolean isAddUserInput() {
        return addUserInputParam;
    }

    @Override
    protected boolean isAddChatHistory() {
        return addUserInputParam;
    }
}
