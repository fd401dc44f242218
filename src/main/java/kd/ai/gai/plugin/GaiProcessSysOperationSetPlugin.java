/*
 * Drives the property dialog for a system-instruction node, which holds a JavaPluginAction. The
 * user picks an operation record, whose input and output parameter tables are copied into locked
 * grids, and maps each input to a value from another node. afterCreateNewData fills the type
 * combos and calls initData. For an action with a nonzero actionId, initData selects that
 * operation, rebuilds the grids through loadOperation and restores input mappings with initAction.
 * afterBindData and a change of the operation field call setForm to lock the rows, and OK writes
 * the chosen operation id and input mappings to the action through clickOperation, then returns
 * the Base64 flow with a status to the parent.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc 流程编辑系统指令节点属性设置插件
 */
public class GaiProcessSysOperationSetPlugin extends AbstractGaiProcessSetPlugin {
    private static Log log = LogFactory.getLog(GaiProcessSysOperationSetPlugin.class);

    /**
     * 系统指令ORM模型编号
     */
    private static final String ENTITY_OPERATION = "gai_operation";

    /**
     * 系统指令选择字段
     */
    private static final String KEY_OPERATION_SELECT = "operation";

    /**
     * 显示输入参数的字段
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";

    /**
     * 显示输出参数的字段
     */
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    /**
     * 输入参数类型显示字段
     */
    private static final String KEY_INPUT_TYPE = "input_type";

    /**
     * 输入参数名显示字段
     */
    private static final String KEY_INPUT_NAME = "input_name";

    /**
     * 输入参数描述显示字段
     */
    private static final String KEY_INPUT_DESC = "input_desc";

    /**
     * 输入参数是否必须值显示字段
     */
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";

    /**
     * 输入来源显示字段
     */
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    /**
     * 输出参数类型显示字段
     */
    private static final String KEY_OUTPUT_TYPE = "output_type";

    /**
     * 输出参数名显示字段
     */
    private static final String KEY_OUTPUT_NAME = "output_name";

    /**
     * 输出参数描述显示字段
     */
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * 输出来源显示字段
     */
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * Separates the node id from the variable name in a source value such as 2#city;
     * clickOperation splits on it.
     */
    private static final String SEPERATOR = "#";
    /**
     * 取消
     */
    private static final String KEY_CANCEL = "exit";
    /**
     * 确定
     */
    private static final String KEY_OK = "ok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // One type list serves both the input and output type combos.
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();

        // 输入参数类型
        ComboEdit inputEdit = this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);

        // 输出参数类型
        ComboEdit outputEdit = this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);
        // 初始化基础的数据
        initData();
    }

    /**
     * 显示来源下拉框赋值
     */
    @Override
    protected void setComboItem() {
        // Input and output source combos share one list built by getComboItem; both hooks at the
        // end of this class return true for every call.
        List<ComboItem> paramItems = getComboItem();
        ComboEdit inputSourceParam = this.getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);
        ComboEdit outputSourceParam = this.getControl(KEY_OUTPUT_SOURCEPARAM);
        outputSourceParam.setComboItems(paramItems);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows that loadOperation added during initData are locked here, after binding, by
        // setForm.
        setForm();
    }

    /**
     * 初始化基础数据
     */
    private void initData() {
        Flow flow = getFlow();
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // The cast expects a JavaPluginAction. A null action or actionId 0 means no operation is
        // configured yet, and the form stays empty.
        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
        // 已配置系统指令时加载
        if (pluginAction != null && pluginAction.getActionId() != 0) {
            // The id is kept in the page cache as text; clickOperation rewrites the same key on
            // OK.
            getPageCache().put("actionId", pluginAction.getActionId() + "");
            // The operation field is set before loadOperation because loadOperation reads the
            // record back from this field.
            this.getModel().setValue(KEY_OPERATION_SELECT, pluginAction.getActionId());
            loadOperation();

            // 入参mapper
            initAction(pluginAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
            this.getView().updateView();
        }
    }

    /**
     * 加载系统指令表数据
     */
    private void loadOperation() {
        // Only the model changes here; callers refresh the grids and call setForm themselves.
        DynamicObject operation = (DynamicObject) this.getModel().getValue(KEY_OPERATION_SELECT);
        // A null selection leaves both grids unchanged. Otherwise each grid is cleared and
        // refilled from the operation's own input and output collections, copying name, type and
        // description per row.
        if (operation != null) {
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curInputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            curInputs.clear();
            DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
            if (inputs != null) {
                for (DynamicObject input : inputs) {
                    DynamicObject obj = new DynamicObject(entryType);
                    obj.set(KEY_INPUT_NAME, input.getString(KEY_INPUT_NAME));
                    obj.set(KEY_INPUT_TYPE, input.getString(KEY_INPUT_TYPE));
                    obj.set(KEY_INPUT_DESC, input.getString(KEY_INPUT_DESC));
                    curInputs.add(obj);
                }
            }

            // Output rows are built the same way from the operation's output collection.
            EntryType outEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curOutputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            curOutputs.clear();
            DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
            if (outputs != null) {
                for (DynamicObject output : outputs) {
                    DynamicObject obj = new DynamicObject(outEntryType);
                    obj.set(KEY_OUTPUT_NAME, output.getString(KEY_OUTPUT_NAME));
                    obj.set(KEY_OUTPUT_TYPE, output.getString(KEY_OUTPUT_TYPE));
                    obj.set(KEY_OUTPUT_DESC, output.getString(KEY_OUTPUT_DESC));
                    curOutputs.add(obj);
                }
            }
        }
    }

    /**
     * 按钮事件，确定时将节点配置返回给父页面
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both custom params are read for every click, before the key is checked, so cancel reads
        // them too.
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        int type = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeType");
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String status = "0";
        switch (key) {
            case KEY_CANCEL:
                this.getView().close();
                break;
            case KEY_OK:
                Flow flow = getFlow();
                // clickOperation updates the action first. The action is then looked up again so
                // that status reflects the actionId just stored.
                clickOperation(flow, nodeId);
                JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                // Status becomes "1" once any operation id is set, else "0".
                if (pluginAction.getActionId() != 0) {
                    status = "1";
                }
                Map<String, Object> map = new HashMap<>(16);
                map.put("nodeId", nodeId);
                map.put("nodeType", type);
                map.put("status", status);
                // The whole flow is serialized by JsonUtil to Base64 and sent to the parent before
                // the dialog closes.
                map.put("flowStr", JsonUtil.toBase64String(flow));
                getView().returnDataToParent(map);
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 入参映射页签数据录入 tab =input
     *
     * @param flow   当前流程
     * @param nodeId 当前节点ID
     */
    private void clickOperation(Flow flow, int nodeId) {
        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
        DynamicObject operation = (DynamicObject) this.getModel().getValue(KEY_OPERATION_SELECT);
        // With no operation chosen the action keeps its earlier actionId and the page cache is not
        // touched.
        Long pkId = operation == null ? null : (Long) operation.getPkValue();
        if (pkId != null) {
            getPageCache().put("actionId", pkId + "");
            pluginAction.setActionId(pkId);
        }

        // 输入参数赋值
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // Mappings are rebuilt from the grid on each OK; rows whose source is blank are left out.
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (inputs != null) {
            for (DynamicObject input : inputs) {
                // 获取输入参数输入名称
                VarMapper varM = new VarMapper();
                String name = input.getString(KEY_INPUT_NAME);
                String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    // Example: "2#city" on row "addr" gives outNodeId 2, outVarName "city" and
                    // inVarName "addr". A non-numeric prefix makes Integer.parseInt throw
                    // NumberFormatException.
                    String[] arr = sourceParam.split(SEPERATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
        }
        // The action receives the list built above, which is empty when no row has a source.
        pluginAction.setInParamMap(varMapper);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of operation reloads the parameter tables, refreshes both grids and locks
        // their rebuilt rows.
        if (KEY_OPERATION_SELECT.equals(e.getProperty().getName())) {
            loadOperation();
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            setForm();
        }
    }

    /**
     * Every row of both grids is disabled with one key list naming columns of both grids. Name,
     * type, description and the mandatory flag become read-only, while input_sourceparam is not in
     * the list and stays editable. The mandatory-flag and output-source columns are then hidden.
     */
    private void setForm() {
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputs != null) {
            for (int i = 0; i < inputs.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, KEY_INPUT_NAME, KEY_INPUT_TYPE, KEY_INPUT_DESC, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_NAME, KEY_OUTPUT_DESC, KEY_OUTPUT_TYPE, KEY_OUTPUT_SOURCEPARAM);
            }
        }

        DynamicObjectCollection outputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if (outputs != null) {
            for (int i = 0; i < outputs.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, KEY_INPUT_NAME, KEY_INPUT_TYPE, KEY_INPUT_DESC, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_NAME, KEY_OUTPUT_DESC, KEY_OUTPUT_TYPE, KEY_OUTPUT_SOURCEPARAM);
            }
        }
        this.getView().setVisible(Boolean.FALSE, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM);
    }

    /**
     * Both hooks return true on every call, unlike GaiProcessPromptSetPlugin, where the answer
     * follows its flag.
     */
    @Override
    protected boolean isAddUserInput() {
        return true;
    }

    @Override
    protected boolean isAddChatHistory() {
        return true;
    }
}
