/*
 * Configures a single flow node in a settings form, choosing what to show from the nodeId and
 * nodeType custom parameters. For a start node it edits the flow's input variables, for an end
 * node the output variables and where each one is sourced from, and for an operation node a stored
 * gai_operation record plus the node's input mappings. On OK the grids are written back into the
 * Flow object, and the parent view receives nodeId, nodeType, a status flag and the flow as a
 * Base64 string before the form closes. The page-cache key "actionId" links loading and saving, so
 * a second save updates the same record.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 流程节点的系统操作和API设置
 */
public class GaiProcessOperationSetPlugin extends AbstractGaiProcessSetPlugin {

    private final static Log log = LogFactory.getLog(GaiProcessOperationSetPlugin.class);

    /**
     * Entity holding stored operation records, loaded by primary key and saved through the
     * standard "save" operation.
     */
    private final static String ENTITY_OPERATION = "gai_operation";

    private final static String KEY_ADV_INPUT = "inputadv";
    private final static String KEY_ADV_OUTPUT = "outputadv";
    private final static String KEY_ADV_BASE = "baseadv";
    private final static String KEY_SERVICENAME = "servicename";
    private final static String KEY_APP = "app";
    private final static String KEY_APPID = "appid";
    private final static String KEY_ACTION = "action";
    private final static String KEY_OPERATION = "operationtype";
    private final static String KEY_ENTRYENTITY_INPUT = "input";
    private final static String KEY_ENTRYENTITY_OUTPUT = "output";
    private final static String KEY_INPUT_TYPE = "input_type";
    private final static String KEY_INPUT_NAME = "input_name";
    private final static String KEY_INPUT_DESC = "input_desc";
    private final static String KEY_INPUT_MUSTINPUT = "input_mustinput";
    private final static String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
    private final static String KEY_OUTPUT_TYPE = "output_type";
    private final static String KEY_OUTPUT_NAME = "output_name";
    private final static String KEY_OUTPUT_DESC = "output_desc";
    private final static String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * Splits a source-parameter value into node id and variable name, e.g. "5#query" gives node 5
     * and variable "query".
     */
    private final static String SEPERATOR = "#";

    private final static String KEY_CANCEL = "exit";
    private final static String KEY_OK = "ok";

    /**
     * Names that loadStart drops from the grid and clickStart refuses; clickStart lowercases
     * before looking up, so entries must stay lowercase to match.
     */
    private static Set<String> systemVarList = new HashSet<>();
    static {
        //智能生成页面显示的系统变量不可选
        systemVarList.add("system.user_input");
        systemVarList.add("system.chat_history");
        //智能对话页面显示的系统变量不可选
        systemVarList.add("user_input");
        systemVarList.add("system.chat_sessionid");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Base setup runs before the combo lists are filled and the grids are loaded from the
        // flow.
        super.afterCreateNewData(e);

        //初始化下拉
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();

        //设置输入、输出变量类型的下拉值
        ComboEdit inputEdit = this.getControl(KEY_INPUT_TYPE);
        // Input and output type columns share one item list built by GaiFieldTypeInitUtils.
        inputEdit.setComboItems(itemList);

        ComboEdit outputEdit = this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);

        //初始化数据
        initData();
    }

    /**
     * Both source-parameter columns receive the same choices from getComboItem.
     */
    @Override
    protected void setComboItem() {
        //设置输入参数的来源下拉值
        List<ComboItem> paramItems = getComboItem();
        ComboEdit inputSourceParam = this.getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);
        //设置输出参数的来源下拉值
        ComboEdit outputSourceParam = this.getControl(KEY_OUTPUT_SOURCEPARAM);
        outputSourceParam.setComboItems(paramItems);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The process name decides which sections appear; the must-input and output-source columns
        // start hidden and are shown again below only for the matching node.
        String processNodeName = (String)this.getView().getFormShowParameter()
                .getCustomParam(KEY_PROCESS_NAME);

        //隐藏"输入变量必填"
        this.getView().setVisible(Boolean.FALSE, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM);
        // On the inputs node only the must-input column is added back, and each existing row's
        // source cell is locked; afterAddRow locks rows added later.
        if(INPUTS_NODE.equals(processNodeName)) {

            //隐藏"输出信息设置"、"基础数据预置"
            this.getView().setVisible(Boolean.FALSE, KEY_ADV_OUTPUT, KEY_ADV_BASE, KEY_INPUT_SOURCEPARAM);
            //显示"给变量" 设置为不可编辑状态
            int count = getModel().getEntryRowCount(KEY_ENTRYENTITY_INPUT);
            for(int i=0; i<count; i++){
                this.getView().setEnable(Boolean.FALSE, i, KEY_INPUT_SOURCEPARAM);
            }
            //显示"输入变量必填"
            this.getView().setVisible(Boolean.TRUE, KEY_INPUT_MUSTINPUT);
        }else if(OUTPUTS_NODE.equals(processNodeName)) {

            //隐藏"执行信息设置"
            this.getView().setVisible(Boolean.FALSE, KEY_ADV_INPUT, KEY_ADV_BASE);
            //显示"获取变量"
            this.getView().setVisible(Boolean.TRUE, KEY_OUTPUT_SOURCEPARAM);
        }


    }

    /**
     * 数据初始化
     */
    private void initData() {

        // The form must be opened with integer nodeId and nodeType custom parameters, since both
        // are unboxed straight to int.
        Flow flow = getFlow();
        //所有节点的id
        int nodeId = (int)this.getView().getFormShowParameter().getCustomParam("nodeId");
        int type = (int)this.getView().getFormShowParameter().getCustomParam("nodeType");
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        // Node types other than those listed load nothing, leaving the grids as created.
        switch (nodeType) {
            case Start:
                loadStart(flow);
                break;
            case End:
                loadEnd(flow);
                break;
            case PresetOption:
            case CusOption:
                //系统或API操作
                JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                // An action id of 0 means no operation has been saved for this node yet, so the
                // form stays empty. Otherwise the id is cached so saveCusOperation updates that
                // record instead of creating a new one.
                if(pluginAction != null && pluginAction.getActionId() != 0) {
                    //流程中的actionId
                    getPageCache().put("actionId", pluginAction .getActionId()+"");
                    //加载gai_operation
                    loadOperation(pluginAction.getActionId());
                    //加载节点的映射参数
                    initAction(pluginAction, KEY_ENTRYENTITY_INPUT,
                            KEY_INPUT_NAME,
                            KEY_INPUT_SOURCEPARAM);
                    // Refreshes the whole view after both the record fields and the input mappings
                    // have been set.
                    getView().updateView();
                }
                break;
        }
    }

    /**
     * 加载gai_operation的数据到插件页面上
     * @param actionId
     */
    private void loadOperation(long actionId) {
        //先去数据库中查询，然后赋值到页面
        DynamicObject operation = BusinessDataServiceHelper
                .loadSingle(actionId, ENTITY_OPERATION);
        // If no record exists for the id, the form is left unchanged.
        if(operation != null) {
            //基础数据预置
            getModel().setValue(KEY_SERVICENAME, operation.getString(KEY_SERVICENAME));
            // The app is stored as the referenced object; the other fields are copied as strings.
            getModel().setValue(KEY_APP, operation.get(KEY_APP));
            getModel().setValue(KEY_ACTION, operation.getString(KEY_ACTION));
            getModel().setValue(KEY_OPERATION, operation.getString(KEY_OPERATION));

            //输入变量赋值
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection curInputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            // Existing rows are replaced, not appended to. Source parameters are not copied from
            // the record; initAction fills them afterwards from the node's mappings.
            curInputs.clear();

            DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
            if(inputs != null) {
                for (DynamicObject input : inputs) {
                    DynamicObject obj = new DynamicObject(entryType);
                    obj.set(KEY_INPUT_NAME, input.getString(KEY_INPUT_NAME));
                    obj.set(KEY_INPUT_TYPE, input.getString(KEY_INPUT_TYPE));
                    obj.set(KEY_INPUT_DESC, input.getString(KEY_INPUT_DESC));
                    curInputs.add(obj);
                }
            }

            //输出变量赋值
            EntryType outEntryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection curOutputs = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            curOutputs.clear();

            DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
            if(outputs != null) {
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
     * 开始节点的数据加载
     * @param flow 整个流程的数据
     */
    private void loadStart(Flow flow) {

        // A null flow, or a start node with no input list, leaves the grid untouched.
        List<Var> inputVar = flow == null ? null : flow.getStart().getInputVars();

        if(inputVar != null) {
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection inputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            inputs.clear();
            for (Var var : inputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();
                // Preset system variables are hidden from the editable grid.
                if(systemVarList.contains(name)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_INPUT_NAME, name);
                row.set(KEY_INPUT_TYPE, type);
                row.set(KEY_INPUT_DESC, desc);
                inputs.add(row);
            }
            getView().updateView(KEY_ENTRYENTITY_INPUT);
        }
    }

    /**
     * 结束节点的数据加载
     * @param flow 整个流程的数据
     */
    private void loadEnd(Flow flow) {
        List<Var> outputVar = flow == null ? null : flow.getEnd().getOutputVars();
        if(outputVar != null) {
            EntryType entryType = (EntryType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            getModel().getDataEntity(true);
            DynamicObjectCollection outputs = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            outputs.clear();

            // Each output name is matched to its mapping through getVarMapper.
            List<VarMapper> outputVarMap = flow.getEnd().getOutParamMap();

            for (Var var : outputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();

                VarMapper varMapper = getVarMapper(name, outputVarMap);

                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_TYPE, type);
                row.set(KEY_OUTPUT_DESC, desc);

                // Outputs with no mapping keep an empty source cell.
                if(varMapper != null) {
                    String param = formatValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_OUTPUT_SOURCEPARAM, param);
                }
                outputs.add(row);
            }
            getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int row = e.getInsertRow();

        String processName = (String)this.getView().getFormShowParameter()
                .getCustomParam(KEY_PROCESS_NAME);

        // Keeps newly inserted rows on the inputs node consistent with the rows locked in
        // afterBindData.
        if(INPUTS_NODE.equals(processName)) {
            this.getView().setEnable(Boolean.FALSE, row, KEY_INPUT_SOURCEPARAM);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //所有节点的id
        int nodeId = (int)this.getView().getFormShowParameter().getCustomParam("nodeId");
        int type = (int)this.getView().getFormShowParameter().getCustomParam("nodeType");
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        String key = ((Control) evt.getSource()).getKey();
        // "0" marks the node as not yet configured, "1" as configured; the parent receives this
        // value.
        String status = "0";

        boolean isCancel = false;
        switch (key) {
            // Cancel closes without returning anything, so the parent's flow is unchanged.
            case KEY_CANCEL:
                this.getView().close();
                break;
            case KEY_OK:
                Flow flow = getFlow();
                switch (nodeType) {
                    case Start:
                        boolean success = clickStart(flow);
                        // A rejected preset name keeps the form open with the notification shown.
                        if(!success){return;}

                        // Status becomes "1" only when the stored list has more than three
                        // entries, e.g. three entries leave it at "0".
                        if(flow.getStart().getInputVars().size() > 3) {
                            status = "1";
                        }
                        break;
                    case End:
                        clickEnd(flow);
                        // The end node counts as configured once it has at least one output
                        // variable.
                        if(!flow.getEnd().getOutputVars().isEmpty()) {
                            status = "1";
                        }
                        break;
                    case PresetOption:
                    case CusOption:
                        // Any failed validation keeps the form open and returns nothing.
                        boolean checked = checkCusOperation();
                        if (!checked) {
                            return;
                        }
                        //系统或API操作
                        isCancel = clickCusOperation(flow, nodeId);

                        // After a successful save clickCusOperation has set the action id, so the
                        // node is marked configured.
                        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                        if(pluginAction.getActionId() != 0) {
                            status = "1";
                        }
                        break;
                }
                //取消
                if(isCancel){
                    return;
                }

                Map<String, Object> map = new HashMap<>(16);
                map.put("nodeId", nodeId);
                map.put("nodeType", type);
                map.put("status", status);
                // The whole modified flow, not just this node, is sent back to the parent as a
                // Base64 string.
                map.put("flowStr", JsonUtil.toBase64String(flow));

                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
        }
    }

    /**
     * 系统或API操作的检查
     * @return true：检查通过
     */
    private boolean checkCusOperation() {
        String className = (String)getModel().getValue(KEY_SERVICENAME);
        DynamicObject app = (DynamicObject)getModel().getValue(KEY_APP);
        String appid = app == null ? "" : app.getString("number");
        // A blank number or a BOS platform app number routes the service call to "bos"; any other
        // app number is used as is.
        appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;
        String action = (String)getModel().getValue(KEY_ACTION);

        // The app check runs after appid is derived, but appid is only used once app is known to
        // be non-null.
        if(app == null) {
            this.getView().showTipNotification("请选择应用。");
            return false;
        }

        if(StringUtils.isBlank(className)) {
            this.getView().showTipNotification("请输入操作类名。");
            return false;
        }
        // Asks the target app's IGPTService.getObject about the class name; the returned map's
        // status and type drive the checks below.
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper
                .invokeBOSService(appid, "IGPTService", "getObject",
                        new Object[]{className});

        //获取返回状态
        int status = ret != null && ret.get("status") != null ? (int)ret.get("status") : -1;
        String type = ret != null && ret.get("type") != null ? (String)ret.get("type") : "";
        // Status 0 rejects the class outright; status 1 with a blank type means it has no usable
        // operation interface.
        if(status == 0) {
            this.getView().showTipNotification("输入的类名在系统中不存在或不合规范，请检查后操作。");
            return false;
        }

        if(status == 1 && StringUtils.isBlank(type)) {
            this.getView().showTipNotification("输入的类名未实现操作接口，请检查后操作。");
            return false;
        }
        // The operation type is filled in before the action-name check, so it is updated even when
        // that check fails.
        setOperationType(ret);

        if(StringUtils.isBlank(action)) {
            this.getView().showTipNotification("请输入操作名称。");
            return false;
        }
        return true;
    }

    /**
     * 保存系统或API操作并设置节点的映射参数
     * @param flow
     * @return true：则直接跳出
     */
    private boolean clickCusOperation(Flow flow, int nodeId) {
        // The node is assumed to exist and to be a JavaPluginAction.
        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);

        //保存gai_operation
        Long pkId = saveCusOperation();

        // A null key means the save failed; returning true makes click stop without closing the
        // form.
        if(pkId != null) {
            //流程中的actionId
            getPageCache().put("actionId", pkId +"");
            //流程中的actionId
            pluginAction .setActionId(pkId);
            //设置映射参数
            DynamicObjectCollection inputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            List<VarMapper> varMapper = new ArrayList<>(10);
            if(inputs != null) {
                for (DynamicObject input : inputs) {
                    VarMapper varM = new VarMapper();
                    String name = input.getString(KEY_INPUT_NAME);
                    String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);

                    // Rows with a blank source are left out of the mapping; e.g. a row named
                    // "text" with source "5#query" maps node 5's "query" into input "text".
                    if(StringUtils.isNotBlank(sourceParam)) {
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
            // Replaces the node's whole input mapping list with the rows from this grid.
            pluginAction .setInParamMap(varMapper);
        }else {
            return true;
        }
        return false;
    }

    /**
     * 开始节点的输入变量设置，不允许输入预置变量
     * @param flow
     * @return false：则直接跳出
     */
    private boolean clickStart(Flow flow) {

        DynamicObjectCollection inputs = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if(inputs != null) {
            List<Var> inputVars = new ArrayList<>();
            for (DynamicObject input : inputs) {
                String name = input.getString(KEY_INPUT_NAME);
                String inputType = input.getString(KEY_INPUT_TYPE);
                String desc = input.getString(KEY_INPUT_DESC);
                // The check is case-insensitive ("USER_INPUT" is refused too) and runs before
                // setInputVars, so the flow is unchanged when a name is refused.
                if(StringUtils.isNotBlank(name) && systemVarList.contains(name.toLowerCase())) {
                    this.getView().showTipNotification(String.format("%s为预置变量，不允许输入。", name));
                    return false;
                }
                Var var = new Var(name, inputType, desc);
                inputVars.add(var);
            }
            flow.getStart().setInputVars(inputVars);
            // Runs only after the new input list has been set on the start node.
            initSystemVar(flow);
        }
        return true;
    }

    /**
     * 结束节点的输出变量及映射参数设置
     * @param flow
     */
    private void clickEnd(Flow flow) {

        // Every row becomes an output variable, but only rows with a source value get a mapping.
        DynamicObjectCollection outputs = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if(outputs != null) {
            List<Var> outputVars = new ArrayList<>();
            for (DynamicObject output : outputs) {
                String name = output.getString(KEY_OUTPUT_NAME);
                String outputType = output.getString(KEY_OUTPUT_TYPE);
                String desc = output.getString(KEY_OUTPUT_DESC);
                outputVars.add(new Var(name, outputType, desc));

                //设置映射参数
                VarMapper varM = new VarMapper();
                String sourceParam = output.getString(KEY_OUTPUT_SOURCEPARAM);

                // Same "nodeId#varName" decoding as in clickCusOperation.
                if(StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split(SEPERATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];

                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);

                    varMapper.add(varM);
                }
            }
            flow.getEnd().setOutputVars(outputVars);
        }
        // Runs even when the grid is null, so the end node's mappings are reset to an empty list.
        flow.getEnd().setOutParamMap(varMapper);
    }

    /**
     * 保存gai_operation的内容
     * @return 空：则保存失败
     */
    private Long saveCusOperation() {
        // Starts a new record unless the page cache holds an action id, in which case that stored
        // record is loaded and overwritten.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_OPERATION);
        DynamicObject operation = new DynamicObject(dt);
        String actionId = getPageCache().get("actionId");
        if(StringUtils.isNotBlank(actionId)) {
            operation = BusinessDataServiceHelper.loadSingle(actionId, dt);
        }

        String serviceName = (String)getModel().getValue(KEY_SERVICENAME);
        DynamicObject app = (DynamicObject)getModel().getValue(KEY_APP);
        String appid = app == null ? "" : app.getString("number");
        appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;
        String action = (String)getModel().getValue(KEY_ACTION);
        String operationType = (String)getModel().getValue(KEY_OPERATION);

        // Relies on checkCusOperation having rejected blank class and action names before this
        // runs.
        operation.set(KEY_SERVICENAME, serviceName.trim());
        operation.set(KEY_APP, app);
        operation.set(KEY_APPID, appid);
        operation.set(KEY_ACTION, action.trim());
        operation.set(KEY_OPERATION, operationType);
        // Marks the record as user-created, enabled, in status "A" and owned by the current user.
        operation.set("ispreset", Boolean.FALSE);
        operation.set("enable", "1");
        operation.set("status", "A");
        operation.set("creator", RequestContext.get().getCurrUserId());

        DynamicObjectCollection input = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
        // Entry rows are rebuilt from the grids; source parameters are not stored on the record,
        // only in the flow's mappings.
        input.clear();
        DynamicObjectCollection curInput = getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if(curInput != null) {
            for (DynamicObject cur : curInput) {
                DynamicObject obj = new DynamicObject(input.getDynamicObjectType());
                obj.set(KEY_INPUT_NAME, cur.getString(KEY_INPUT_NAME));
                obj.set(KEY_INPUT_TYPE, cur.getString(KEY_INPUT_TYPE));
                obj.set(KEY_INPUT_DESC, cur.getString(KEY_INPUT_DESC));
                input.add(obj);
            }
        }

        DynamicObjectCollection output = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
        output.clear();
        DynamicObjectCollection curOutput = getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if(curOutput != null) {
            for (DynamicObject cur : curOutput) {
                DynamicObject obj = new DynamicObject(output.getDynamicObjectType());
                obj.set(KEY_OUTPUT_NAME, cur.getString(KEY_OUTPUT_NAME));
                obj.set(KEY_OUTPUT_TYPE, cur.getString(KEY_OUTPUT_TYPE));
                obj.set(KEY_OUTPUT_DESC, cur.getString(KEY_OUTPUT_DESC));
                output.add(obj);
            }
        }

        OperationResult result =
                OperationServiceHelper.executeOperate("save", ENTITY_OPERATION, new DynamicObject[]{operation});
        if (!result.isSuccess()) {
            List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
            // The message is the result text followed by the first detailed error, when one
            // exists.
            if (infoList != null) {
                // Shows the result message followed by the first detailed error, if there is one.
                this.getView().showErrorNotification(result.getMessage() + (infoList.isEmpty() ? "" : infoList.get(0).getMessage()));
            }
            return null;
        }
        // The first saved primary key is returned as the action id.
        List<Object> pkIds = result.getSuccessPkIds();
        if (pkIds != null && !pkIds.isEmpty()) {
            return (Long) pkIds.get(0);
        }
        // A save that reports success but returns no keys is treated as failed.
        return null;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();

        // Whenever the class name or the app changes, the operation type is looked up again.
        if(KEY_SERVICENAME.equals(propertyName) || KEY_APP.equals(propertyName)) {

            String className = (String)getModel().getValue(KEY_SERVICENAME);
            DynamicObject app = (DynamicObject)getModel().getValue(KEY_APP);

            // The lookup needs both a class name and an app.
            if(StringUtils.isNotBlank(className) && app != null) {
                String appid = app.getString("number");
                appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;

                // Lookup failures are only logged, so editing can continue; checkCusOperation
                // repeats the call on OK.
                try {
                    Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid,
                            "IGPTService", "getObject", new Object[]{className});
                    setOperationType(ret);
                } catch (Exception ex) {
                    log.error(ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
                }
            }
        }
    }

    /**
     * Maps "IGPTFormAction" to "0" and "IGPTAction" to "1"; any other non-blank type is written
     * unchanged, while a null or blank type leaves the field as it was.
     */
    private void setOperationType(Map<String, Object> ret) {
        String type = ret == null ? "" : (String)ret.get("type");
        if("IGPTFormAction".equals(type)){
            type = "0";
        }else if("IGPTAction".equals(type)) {
            type = "1";
        }
        if(StringUtils.isNotBlank(type)) {
            getModel().setValue(KEY_OPERATION, type);
        }
    }

}
