/*
 * Lets a user build an ordered flow of processing nodes in an entry grid, keeping the grid and a
 * serialized Flow object in step. The Flow lives in the _flow field and is mirrored as a Base64
 * JSON string in the page cache and in the model's flow field, through getFlow, updateFlow and
 * resetFlow. Grid events (add, delete, move, type, name and description changes) change the Flow
 * directly, and detail dialogs opened by configSet hand back a whole new flow string. On save,
 * setFlow checks the form and copies grid text into the Flow before the record's save operation
 * runs. The first row is always the inputs (start) node and the last is the outputs (end) node;
 * both are locked against edits and moves.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Form plugin for the process record; it also listens for row clicks on the process-config grid so
 * the toolbar can react to the selected row.
 */
public class GaiProcessPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String FORMID_PROCESS = "gai_process";

    /**
     * Entity that holds custom operations; beforeDeleteRow removes rows from it when their action
     * node is deleted.
     */
    protected static final String ENTITY_OPERATION = "gai_operation";

    private static final String FORMID_PROCESS_SYSOPERATION = "gai_process_sysoperation";

    private static final String FORMID_PROCESS_MESSAGE = "gai_process_message";

    /**
     * Form shown by configSet for LLM nodes; its close callback id is GPTSERVICEINFOCLOSE.
     */
    private static final String FORMID_GPTSERVICE_INFO = "gai_process_prompt";

    private static final String GPTSERVICEINFOCLOSE = "gptserviceinfoclose";

    /**
     * Form shown for custom-operation, inputs and outputs nodes. The preset-operation form shares
     * its close callback id, GPTSERVICEOPERATIONCLOSE.
     */
    private static final String FORMID_GPTSERVICE_OPERATION = "gai_process_operation";

    private static final String GPTSERVICEOPERATIONCLOSE = "gptserviceoperationclose";

    private static final String GPTSERVICEMESSAGECLOSE = "gptservicemessageclose";

    private static final String KEY_PUBLISH = "publish";

    private static final String KEY_DESC = "desc";

    private static final String KEY_SERVICE_DESC = "servicedesc";

    private static final String KEY_PROCESS_TYPE = "process_type";

    private static final String KEY_PROCESS_NAME = "process_name";

    private static final String KEY_PROCESS_DESC = "process_desc";

    /**
     * Grid column that links a row to its Flow node by id; every sync between grid and Flow goes
     * through this value.
     */
    private static final String KEY_PROCESS_NODEID = "process_nodeid";

    /**
     * Grid column holding "1" when a node counts as configured and "0" otherwise; setColor colours
     * it green or grey.
     */
    private static final String KEY_PROCESS_CONFIGSTATUS = "configstatus";

    /**
     * Model field holding the whole Flow as a Base64 JSON string; this is the value that gets
     * saved.
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    private static final String KEY_ENTRY_PROCESS_CONFIGS = "process_configs";

    private static final String KEY_BAR_COPY = "copy";

    private static final String KEY_BAR_NEW = "new";

    private static final String KEY_BAR_DELETE = "delete";

    private static final String KEY_BAR_MOVEUP = "moveup";

    private static final String KEY_BAR_MOVEDOWN = "movedown";

    private static final String KEY_BAR_SAVE = "saveprocess";

    /**
     * Display name given to the start node and its grid row; isSystemNode and getNodeType
     * recognise the row by this name.
     */
    private static final String INPUTS_NODE = "inputs";

    private static final String OUTPUTS_NODE = "outputs";

    /**
     * Operation keys checked in beforeDoOperation. Only the move and configset keys do real work
     * there; every key still ends with updateFlow.
     */
    private static final String OP_COPY = "copyentryrow";

    private static final String OP_NEW = "newentry";

    private static final String OP_DELETE = "deleteentry";

    private static final String OP_MOVEUP = "moveentryup";

    private static final String OP_MOVEDOWN = "moveentrydown";

    private static final String OP_SAVE = "saveprocess";

    /**
     * In-memory Flow. When it is null, getFlow rebuilds it from the page cache, so code reads it
     * only through getFlow.
     */
    private Flow _flow;

    @Override
    public void registerListener(EventObject e) {
        // Row clicks go to entryRowClick, and clicks on either toolbar go to beforeItemClick and
        // itemClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_PROCESS_CONFIGS);
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 流编排数据，首次进入时自动生成
        String flowStr = (String)this.getModel().getValue(KEY_PROCESS_FLOWSTR);
        // A blank flow string means a new record. A global id is generated and used as both the
        // record id and the flow id, so the two stay linked.
        if (StringUtils.isBlank(flowStr)) {
            long id = DB.genGlobalLongId();
            this.getModel().getDataEntity().set("id", id);
            Flow flow = new Flow();
            flow.setId(id);
            // System input variables are added before the start and end rows are built, so the
            // start node already has them when it is first cached.
            flow.initNewFlow();
            this.initSystemVar(flow);
            this._flow = flow;
            this.initStartEnd(); // 初始化start、end节点
            // The page cache is filled here without writing the model field. The model gets the
            // string on the first later updateFlow or setFlow.
            this.getPageCache().put("flowStr", JsonUtil.toBase64String(this._flow));
        } else {
            this._flow = JsonUtil.fromBase64String(flowStr);
            // Stored flows also go through initSystemVar, which adds only the system variables
            // that are missing, before the grid is rebuilt from the Flow.
            this.initSystemVar(this._flow);
            this.getPageCache().put("flowStr", JsonUtil.toBase64String(this._flow));
            this.initConfigs(); // modelData转为UI数据
            this.lockStartEnd(); // 锁定start、end节点
        }

        // 设置完成状态颜色
        this.setColor();

        // 上架控件状态
        this.publishChange();
    }

    /**
     * Lazy access to the Flow. If the field is empty and the cache holds no string, null is
     * returned, and the callers below would then fail when they use it.
     */
    private Flow getFlow() {
        if (this._flow != null) {
            return this._flow;
        }
        String flowStr = this.getPageCache().get("flowStr");
        if (StringUtils.isNotBlank(flowStr)) {
            this._flow = JsonUtil.fromBase64String(flowStr);
        }
        return this._flow;
    }

    private void updateFlow() {
        Flow flow = this.getFlow();
        // Serializes the current in-memory Flow and writes it to both the page cache and the model
        // field, so a later rebuild or a save sees this state.
        String flowStr = JsonUtil.toBase64String(flow);
        this.getPageCache().put("flowStr", flowStr);
        this.getModel().setValue(KEY_PROCESS_FLOWSTR, flowStr);
    }

    private void resetFlow(String flowStr) {
        this.getPageCache().put("flowStr", flowStr);
        this.getModel().setValue(KEY_PROCESS_FLOWSTR, flowStr);
        // Clears the field so the next getFlow decodes the new string. Without this, edits made by
        // a dialog would be overwritten by the stale object on the next updateFlow.
        this._flow = null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        // 处理选择系统输入输出节点限制
        String name = (String)this.getModel().getValue(KEY_PROCESS_NAME, rowIndex);
        // The inputs and outputs rows cannot be copied, deleted or moved, so those buttons are
        // switched off for them. The new button is left enabled.
        if (this.isSystemNode(name)) {
            this.getView().setEnable(Boolean.FALSE, KEY_BAR_COPY, KEY_BAR_DELETE, KEY_BAR_MOVEUP, KEY_BAR_MOVEDOWN);
        } else {
            this.getView().setEnable(Boolean.TRUE, KEY_BAR_COPY, KEY_BAR_DELETE, KEY_BAR_MOVEUP, KEY_BAR_MOVEDOWN);
        }
    }

    private void initStartEnd() {
        Flow flow = this.getFlow();
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_PROCESS_CONFIGS);
        // Gets the data entity before reading the grid, so configEntry is the live collection that
        // the model then shows.
        this.getModel().getDataEntity(true);
        DynamicObjectCollection configEntry = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        configEntry.clear();

        // 首行，追加开始行（不能删除开始终点动作UI）
        DynamicObject start = this.getObject(INPUTS_NODE, entryType, flow.getStart());
        start.set(KEY_PROCESS_NODEID, flow.getStart().getId());
        configEntry.add(start);

        // 尾行，追加尾节点（不能删除尾节点UI）
        DynamicObject end = this.getObject(OUTPUTS_NODE, entryType, flow.getEnd());
        end.set(KEY_PROCESS_NODEID, flow.getEnd().getId());
        configEntry.add(end);

        this.getView().updateView(KEY_ENTRY_PROCESS_CONFIGS);

        this.lockStartEnd();
    }

    private void initConfigs() {
        Flow flow = this.getFlow();

        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_PROCESS_CONFIGS);
        this.getModel().getDataEntity(true);
        DynamicObjectCollection configEntry = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        configEntry.clear();

        // 首行，追加开始行（不能删除开始终点动作UI）
        if ("start".equals(flow.getStart().getName())) {
            flow.getStart().setName(INPUTS_NODE);
            flow.getStart().setDesc(INPUTS_NODE);
        }
        configEntry.add(this.getObject(flow.getStart(), entryType));

        // 遍历，追加普通节点配置UI
        for (Node node : flow.actionList()) {
            configEntry.add(this.getObject(node, entryType));
        }

        // 尾行，追加尾节点（不能删除尾节点UI）
        if ("end".equals(flow.getEnd().getName())) {
            flow.getEnd().setName(OUTPUTS_NODE);
            flow.getEnd().setDesc(OUTPUTS_NODE);
        }
        configEntry.add(this.getObject(flow.getEnd(), entryType));

        this.getView().updateView(KEY_ENTRY_PROCESS_CONFIGS);
    }

    /**
     * Disables the name, description and type cells on the inputs and outputs rows. It is re-run
     * after each grid rebuild or refresh, because cell lock state is per row index.
     */
    private void lockStartEnd() {
        // 处理选择系统输入输出节点限制
        DynamicObjectCollection serviceEntry = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        if (serviceEntry != null) {
            int i = 0;
            for (DynamicObject row : serviceEntry) {
                String name = row.getString(KEY_PROCESS_NAME);
                if (this.isSystemNode(name)) {
                    this.getView().setEnable(Boolean.FALSE, i, KEY_PROCESS_NAME, KEY_PROCESS_DESC, KEY_PROCESS_TYPE);
                }
                i++;
            }
        }
    }

    private boolean isSystemNode(String key) {
        return INPUTS_NODE.equals(key) || OUTPUTS_NODE.equals(key);
    }

    /**
     * Builds an unconfigured row for a system node. It renames the node to key, sets both name and
     * description to key, and gives the node and the row an empty type, which getNodeType later
     * maps to Start or End by name.
     */
    private DynamicObject getObject(String key, EntryType entryType, Node node) {
        node.setName(key);
        node.setDesc(key);
        node.setType("");
        DynamicObject obj = new DynamicObject(entryType);
        obj.set(KEY_PROCESS_NAME, key);
        obj.set(KEY_PROCESS_DESC, key);
        obj.set(KEY_PROCESS_TYPE, "");
        obj.set(KEY_PROCESS_CONFIGSTATUS, "0");
        return obj;
    }

    /**
     * Builds a row from an existing node and derives configstatus. LLM and plugin nodes count as
     * configured once they reference a non-zero prompt or action id. Message nodes count once
     * their variable list exists. The end node counts once its output list exists.
     */
    private DynamicObject getObject(Node node, EntryType entryType) {
        String status = "0";
        if (node instanceof LLMAction && ((LLMAction)node).getLlmPromptId() != 0) {
            // LLM动作节点，引用提示词
            status = "1";
        } else if (node instanceof JavaPluginAction && ((JavaPluginAction)node).getActionId() != 0) {
            // 业务操作节点，引用操作
            status = "1";
        } else if (node instanceof Start && ((Start)node).getInputVars() != null && ((Start)node).getInputVars().size() > 3) {
            // 开始节点，添加输入变量
            status = "1";
        } else if (node instanceof End && ((End)node).getOutputVars() != null) {
            // 结束节点，添加输出变量
            status = "1";
        } else if (node instanceof MessageAction && ((MessageAction)node).getVarList() != null) {
            // 消息推送节点，仅当添加变量时
            status = "1";
        }

        DynamicObject obj = new DynamicObject(entryType);
        obj.set(KEY_PROCESS_NAME, node.getName());
        obj.set(KEY_PROCESS_DESC, node.getDesc());
        obj.set(KEY_PROCESS_TYPE, node.getType());
        obj.set(KEY_PROCESS_CONFIGSTATUS, status);
        obj.set(KEY_PROCESS_NODEID, node.getId());
        return obj;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only grid-row operations and do-nothing operations reach the logic below; any other
        // operation passes through unchanged.
        if (!(args.getSource() instanceof EntryGridOperate) && !(args.getSource() instanceof Donothing)) return;
        FormOperate source = (FormOperate)args.getSource();

        String opKey = source.getOperateKey();
        Flow flow = this.getFlow();
        // The node id comes from the current row. It stays 0 if the row has no id, and flow.upNode
        // or flow.downNode then get 0.
        int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        int nodeId = 0;
        if (this.getModel().getValue(KEY_PROCESS_NODEID, row) != null) {
            nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row);
        }

        switch (opKey) {
            case OP_COPY:
                break;
            case OP_NEW:

                break;
            case OP_DELETE:

                break;
            case OP_MOVEUP:
                // Moving up is refused only for row 1, so no action can pass above the inputs row.
                // For rows above that, the Flow node moves the same way the grid row does.
                boolean cancelMoveUp = this.checkMoveUp(row);
                if (cancelMoveUp) {
                    args.setCancel(true);
                    this.getView().showTipNotification("动作节点不能移动到输入节点前面。");
                    return;
                }
                flow.upNode(nodeId);
                break;
            case OP_MOVEDOWN:
                // Moving down is refused only for the row just before outputs, that is row
                // count-2. With 4 rows (inputs, A, B, outputs), moving row 2 is cancelled.
                boolean cancelMoveDown = this.checkMoveDown(row);
                if (cancelMoveDown) {
                    args.setCancel(true);
                    this.getView().showTipNotification("动作节点不能移动到输出节点后面。");
                    return;
                }
                flow.downNode(nodeId);
                break;
            case OP_SAVE:
                break;
            case "configset":
                // configSet opens the detail dialog for the current row. It returns true, and the
                // operation is cancelled, only when the row has no usable type.
                boolean cancel = this.configSet();
                if (cancel) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

        // Reached for every operation that isn't an early-returned move cancel, so the Flow is
        // always written back to cache and model after a handled operation.
        this.updateFlow();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (KEY_BAR_SAVE.equals(evt.getOperationKey())) {
            // 保存，验证并保存数据，将GUI转为模型数据
            boolean iscancel = this.setFlow();
            if (iscancel) {
                evt.setCancel(true);
                return;
            }

            // 保存编排
            DynamicObject process = this.getModel().getDataEntity();
            // Runs the standard save operation on the process record, which now carries the
            // updated flow string.
            OperationResult result = OperationServiceHelper.executeOperate("save", FORMID_PROCESS, new DynamicObject[]{ process });
            if (!result.isSuccess()) {
                List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
                if (infoList != null) {
                    // 提示第一条错误信息
                    this.getView().showErrorNotification(result.getMessage() + (infoList.isEmpty() ? "" : infoList.get(0).getMessage()));
                }
                return;
            } else {
                List<Object> pkIds = result.getSuccessPkIds();
                if (pkIds != null && !pkIds.isEmpty()) {
                    // Success is confirmed only when at least one primary key came back. The dirty
                    // flag is then cleared so the form doesn't ask to save again.
                    this.getModel().setDataChanged(false);
                    this.getView().showSuccessNotification("保存成功。");
                }
            }

            // Colours and locks are re-applied only after a successful save, because the failure
            // branch returns above.
            this.setColor();
            this.lockStartEnd();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 编排表格区域，新建单据行
        String key = evt.getItemKey();
        if (KEY_BAR_NEW.equals(key)) {
            // The new row goes just before the outputs row. With only inputs and outputs (count
            // 2), row = 1 puts it between them. A count of 0 or 1 clamps row to 0.
            int count = this.getModel().getEntryRowCount(KEY_ENTRY_PROCESS_CONFIGS);
            int row = count - 1;
            if (row <= 0) {
                row = 0;
            }
            this.getModel().insertEntryRow(KEY_ENTRY_PROCESS_CONFIGS, row);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 插入行，插入新的LLM节点
        Flow flow = this.getFlow();

        // Each added row gets a new LLM action appended to the Flow, so new rows start as LLM
        // nodes. This matches itemClick, which inserts just before outputs, at the end of the
        // action list.
        LLMAction action = flow.appendLLMAction();

        int row = e.getRowDataEntities()[0].getRowIndex();
        // The node id and the LLM type value are written inside beginInit/endInit, so they are set
        // in the model's init mode rather than as ordinary user edits.
        this.getModel().beginInit();
        this.getModel().setValue(KEY_PROCESS_NODEID, action.getId(), row);
        this.getModel().setValue(KEY_PROCESS_TYPE, ProcessNodeType.Llm.getValue(), row);
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_PROCESS_CONFIGS);
        this.updateFlow();

        this.setColor(); // 设置颜色

        // 处理选择系统输入输出节点限制
        this.lockStartEnd();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 删除行，同时删除流中对应节点
        int[] rows = e.getRowIndexs();
        if (rows != null) {
            for (int row : rows) {
                Flow flow = this.getFlow();

                int nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row);
                String type = (String)this.getModel().getValue(KEY_PROCESS_TYPE, row);
                String name = (String)this.getModel().getValue(KEY_PROCESS_NAME, row);

                // 获取节点类型
                ProcessNodeType nodeType = this.getNodeType(type, name);

                // 删除非预设的自定义操作
                if (ProcessNodeType.CusOption == nodeType) {
                    JavaPluginAction action = (JavaPluginAction)flow.findActionById(nodeId);
                    long opId  = action.getActionId();
                    if (opId != 0) {
                        QFilter[] qFilters = { new QFilter("id", "=", opId), new QFilter("ispreset", "=", "0") };
                        if (QueryServiceHelper.exists(ENTITY_OPERATION, qFilters)) {
                            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(ENTITY_OPERATION), new Object[]{ opId });
                        }
                    }
                }

                flow.deleteNode(nodeId);
                this.updateFlow();
            }
        }
    }

    /**
     * Validates the current row and opens the detail dialog that matches its node type. It returns
     * true only when the type cannot be resolved.
     */
    private boolean configSet() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        String type = (String)this.getModel().getValue(KEY_PROCESS_TYPE, rowIndex);
        String name = (String)this.getModel().getValue(KEY_PROCESS_NAME, rowIndex);
        int nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, rowIndex);

        FormShowParameter parameter = new FormShowParameter();

        ProcessNodeType nodeType = this.getNodeType(type, name);
        if (nodeType == null) {
            this.getView().showTipNotification("请选择流程节点类型。");
            return true;
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // 收集前期节点
        List<ProcessNode> nodes = this.getBeforeNodes();

        Flow flow = this.getFlow();
        parameter.setCustomParam("nodeType", nodeType.getValue());
        parameter.setCustomParam("nodeId", nodeId);
        // The dialog gets a full serialized copy of the Flow. It may send back a changed copy,
        // which closedCallBack loads with resetFlow.
        parameter.setCustomParam("flowStr", JsonUtil.toBase64String(flow));
        parameter.setCustomParam("processNodes", SerializationUtils.toJsonString(nodes));
        // The caption uses the 1-based grid position, for example row index 2 gives "#3 name", the
        // same numbering getBeforeNodes uses.
        parameter.setCaption("详情配置 - " + this.formatName(name, rowIndex + 1));
        switch (nodeType) {
            case Llm:
                parameter.setFormId(FORMID_GPTSERVICE_INFO);
                CloseCallBack callBack = new CloseCallBack(this, GPTSERVICEINFOCLOSE);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            case CusOption:
            case Start:
            case End:

                // type为空时（输入、输出节点），传递name参数
                if (StringUtils.isBlank(type)) {
                    parameter.setCustomParam(KEY_PROCESS_NAME, name);
                }

                parameter.setFormId(FORMID_GPTSERVICE_OPERATION);
                CloseCallBack operationCallBack = new CloseCallBack(this, GPTSERVICEOPERATIONCLOSE);
                parameter.setCloseCallBack(operationCallBack);
                this.getView().showForm(parameter);
                break;
            case PresetOption:
                parameter.setFormId(FORMID_PROCESS_SYSOPERATION);
                CloseCallBack sysOperationCallBack = new CloseCallBack(this, GPTSERVICEOPERATIONCLOSE);
                parameter.setCloseCallBack(sysOperationCallBack);
                this.getView().showForm(parameter);
                break;
            case Message:
                parameter.setFormId(FORMID_PROCESS_MESSAGE);
                CloseCallBack messageCallBack = new CloseCallBack(this, GPTSERVICEMESSAGECLOSE);
                parameter.setCloseCallBack(messageCallBack);
                this.getView().showForm(parameter);
                break;
        }

        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // A type change rebuilds the row's node inside beginInit/endInit, so the node-id write
            // made by typeChange happens in init mode.
            case KEY_PROCESS_TYPE:
                this.getModel().beginInit();
                this.typeChange();
                this.getModel().endInit();
                break;
            case KEY_PROCESS_NAME:
                this.nameChange();
                break;
            case KEY_PROCESS_DESC:
                this.descChange();
                break;
            case KEY_PUBLISH:
                this.publishChange();
                break;
        }
    }

    private void publishChange() {
        // Unboxes the publish checkbox value; the guide text and description fields are shown only
        // while it is ticked.
        boolean publish = (boolean)this.getModel().getValue(KEY_PUBLISH);
        if (publish) {
            this.getView().setVisible(Boolean.TRUE, KEY_DESC, KEY_SERVICE_DESC);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_DESC, KEY_SERVICE_DESC);
        }
    }

    /**
     * Copies the edited name into the Flow node whose id is on the current row. findActionById is
     * used, and the name cell is locked on the system rows.
     */
    private void nameChange() {
        int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        Flow flow = this.getFlow();
        int nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row);
        String name = (String)this.getModel().getValue(KEY_PROCESS_NAME, row);
        Node curNode = flow.findActionById(nodeId);
        curNode.setName(name);
        this.updateFlow();
    }

    private void descChange() {
        int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        Flow flow = this.getFlow();
        int nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row);
        String desc = (String)this.getModel().getValue(KEY_PROCESS_DESC, row);
        Node curNode = flow.findActionById(nodeId);
        curNode.setDesc(desc);
        this.updateFlow();
    }

    /**
     * Swaps the current row's node for a new node of the chosen type. The new node is inserted
     * before the node on the next row, the row's node id is switched to it, and then the old node
     * is deleted, so Flow order stays equal to grid order.
     */
    private void typeChange() {
        int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        Flow flow = this.getFlow();
        int nodeId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row);
        String type = (String)this.getModel().getValue(KEY_PROCESS_TYPE, row);
        String name = (String)this.getModel().getValue(KEY_PROCESS_NAME, row);

        ProcessNodeType nodeType = this.getNodeType(type, name);
        // A blank type on a non-system row gives null, and nothing changes. A Start or End type
        // has no case below, so only updateFlow runs.
        if (nodeType == null) return;

        // 将新节点插入到流程中
        Node nextNode = this.getNextNode(flow, row);
        switch (nodeType) {
            case Llm:
                LLMAction llm = flow.insertLLMAction(nextNode);
                llm.setType(type);
                this.getModel().setValue(KEY_PROCESS_NODEID, llm.getId(), row);
                flow.deleteNode(nodeId); // 删除原节点
                break;
            case CusOption:
            case PresetOption:
                JavaPluginAction plugin = flow.insertJavaPluginAction(nextNode);
                plugin.setType(type);
                this.getModel().setValue(KEY_PROCESS_NODEID, plugin.getId(), row);
                flow.deleteNode(nodeId); // 删除原节点
                break;
            case Message:
                MessageAction message = flow.insertMessageAction(nextNode);
                message.setType(type);
                this.getModel().setValue(KEY_PROCESS_NODEID, message.getId(), row);
                flow.deleteNode(nodeId); // 删除原节点
                break;
        }

        this.updateFlow();
    }

    /**
     * Finds the Flow node on the given grid row by its stored id. The end node is checked
     * separately, because findActionById is used only for actions.
     */
    private Node getNextNode(Flow flow, int row) {
        // 获取模型数据的nodeId
        int nextId = (int)this.getModel().getValue(KEY_PROCESS_NODEID, row + 1);
        if (nextId == flow.getEnd().getId()) {
            return flow.getEnd();
        } else {
            return flow.findActionById(nextId);
        }
    }

    /**
     * A blank type marks a system row: the name "inputs" gives Start, "outputs" gives End, and any
     * other name gives null. A non-blank type is parsed as an integer and mapped through
     * ProcessNodeType.valueOf.
     */
    private ProcessNodeType getNodeType(String type, String name) {
        ProcessNodeType nodeType = null;
        if (StringUtils.isBlank(type)) {
            switch (name) {
                case INPUTS_NODE: nodeType = ProcessNodeType.Start; break;
                case OUTPUTS_NODE: nodeType = ProcessNodeType.End; break;
            }
        } else {
            nodeType = ProcessNodeType.valueOf(Integer.parseInt(type));
        }
        return nodeType;
    }

    // 向前（包括输入节点）遍历所有节点，作为前面的节点
    private List<ProcessNode> getBeforeNodes() {
        List<ProcessNode> nodes = new ArrayList<>();

        // 获取当前行
        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
        // The inputs row is first, so nothing comes before it and an empty list is returned.
        if (rowIndex == 0) return nodes; // inputs行，前面没有节点，直接返回

        // 收集前期所有节点
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        // index rises for every row, even rows with no resolvable type that are skipped, so each
        // label's number always equals that row's grid position.
        int index = 1; // 序号从1开始，inputs输入节点为第1个
        for (int i = 0; i < rowIndex; i++) {
            DynamicObject row = rows.get(i);

            int nodeId = row.getInt(KEY_PROCESS_NODEID);
            String name = row.getString(KEY_PROCESS_NAME);
            String type = row.getString(KEY_PROCESS_TYPE);

            ProcessNodeType nodeType = this.getNodeType(type, name);
            if (nodeType != null) {
                name = this.formatName(name, index);
                nodes.add(new ProcessNode(nodeId, name, nodeType.getValue()));
            }

            index++;
        }

        return nodes;
    }

    private String formatName(String name, int index) {
        // Labels a node with its 1-based position, for example formatName("summary", 2) gives "#2
        // summary".
        return String.format("#%s %s", index, name);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case GPTSERVICEINFOCLOSE:
            case GPTSERVICEOPERATIONCLOSE:
            case GPTSERVICEMESSAGECLOSE:
                // All three detail dialogs return a map with "flowStr" and "status". A null
                // result, such as closing without confirming, changes nothing.
                if (e.getReturnData() != null) {
                    Map<String, Object> data = (Map<String, Object>)e.getReturnData();
                    String flowStr = (String)data.get("flowStr");
                    String status = (String)data.get("status");
                    int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_PROCESS_CONFIGS);
                    // The returned status goes on the current row, which is still the row that
                    // opened the dialog, because the dialog was modal.
                    this.getModel().setValue(KEY_PROCESS_CONFIGSTATUS, status, row);

                    this.setColor(); // 设置颜色

                    // 处理选择系统输入输出节点限制
                    this.lockStartEnd();

                    if (StringUtils.isNotBlank(flowStr)) {
                        // A non-blank returned flow replaces the cached and model strings, and the
                        // in-memory Flow is dropped so it is decoded again on next use.
                        this.resetFlow(flowStr);
                    }
                }
                break;
        }
    }

    /**
     * Builds one foreground style per grid row for the configstatus column and applies them all at
     * once.
     */
    private void setColor() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        List<CellStyle> cellStyles = new ArrayList<>(10);
        for (int i = 0; i < rows.size(); i ++) {
            String enable = (String)this.getModel().getValue(KEY_PROCESS_CONFIGSTATUS, i);
            cellStyles.add(greenStyle(KEY_PROCESS_CONFIGSTATUS, i, enable));
        }
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_PROCESS_CONFIGS);
        entryGrid.setCellStyle(cellStyles);
    }

    private CellStyle greenStyle(String key, int i, String enable) {
        String color = "#b2b2b2";
        // Only the exact value "1" turns the cell green; "0", null or any other value stays grey.
        if ("1".equals(enable)) {
            color = "#2ab277";
        }

        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(color);
        return cellStyle;
    }

    /**
     * Returns true, with a tip already shown, when a check fails. Otherwise it copies each action
     * row's name, description and type into the Flow and makes the serialized result the current
     * flow.
     */
    private boolean setFlow() {
        // 上架时必须填写引导语和描述
        boolean publish = (boolean)this.getModel().getValue(KEY_PUBLISH);
        // A published process needs both the guide text and the description; the first blank one
        // stops the save.
        if (publish) {
            String desc = (String)this.getModel().getValue(KEY_DESC);
            String serviceDesc = (String)this.getModel().getValue(KEY_SERVICE_DESC);
            if (StringUtils.isBlank(desc)) {
                this.getView().showTipNotification("请按要求填写“引导语”");
                return true;
            }
            if (StringUtils.isBlank(serviceDesc)) {
                this.getView().showTipNotification("请按要求填写“描述”");
                return true;
            }
        }

        // 将UI数据转为模型数据
        Flow flow = this.getFlow();
        DynamicObjectCollection configs = this.getModel().getEntryEntity(KEY_ENTRY_PROCESS_CONFIGS);
        if (configs != null) {
            // i is the 1-based row number used in the error message, for example row index 2 is
            // reported as row 3.
            int i = 1;
            for (DynamicObject config : configs) {
                int nodeId = config.getInt(KEY_PROCESS_NODEID);
                String name = config.getString(KEY_PROCESS_NAME);
                String desc = config.getString(KEY_PROCESS_DESC);
                String type = config.getString(KEY_PROCESS_TYPE);

                ProcessNodeType nodeType = this.getNodeType(type, name);
                if (nodeType == null) {
                    this.getView().showTipNotification(String.format("流程编排第%s行“类型”不能为空", i));
                    return true;
                }

                switch (nodeType) {
                    case Start:
                    case End:
                        //start与end不需要更新
                        break;
                    // Action rows overwrite their Flow node's name, description and type with the
                    // grid values, so grid edits made in init mode still reach the saved flow.
                    default:
                        Action action = flow.findActionById(nodeId);
                        action.setName(name);
                        action.setDesc(desc);
                        action.setType(type);
                        break;
                }

                i++;
            }
        }

        String flowStr = JsonUtil.toBase64String(flow);
        // The flow field is written in init mode here. resetFlow then writes the same string again
        // and drops the in-memory object.
        this.getModel().beginInit();
        this.getModel().setValue(KEY_PROCESS_FLOWSTR, flowStr);
        this.getModel().endInit();
        this.resetFlow(flowStr);
        return false;
    }

    private boolean checkMoveUp(int row) {
        boolean isCancel = false;
        // True only for row 1, the first action. Moving it up would put it above the inputs row.
        if (row > 0 && row - 1 == 0) {
            isCancel = true;
        }
        return isCancel;
    }

    private boolean checkMoveDown(int row) {
        boolean isCancel = false;
        int count = this.getModel().getEntryRowCount(KEY_ENTRY_PROCESS_CONFIGS);
        // True only for row count-2, the last action. Moving it down would put it after the
        // outputs row.
        if (row < count && row + 2 == count) {
            isCancel = true;
        }
        return isCancel;
    }

    // 初始化系统默认变量
    private void initSystemVar(Flow flow) {
        List<Var> inputVars = flow.getStart().getInputVars();
        if (inputVars == null) {
            inputVars = new ArrayList<>(10);
        }

        if (!this.containsVar(inputVars, "system.chat_sessionid")) {
            inputVars.add(0, new Var("system.chat_sessionid", VarFieldType.STRING.getType(), "会话ID"));
        }

        if (!this.containsVar(inputVars, "system.chat_history")) {
            inputVars.add(0, new Var("system.chat_history", VarFieldType.STRING.getType(), "对话历史"));
        }

        if (!this.containsVar(inputVars, "system.user_input")) {
            inputVars.add(0, new Var("system.user_input", VarFieldType.STRING.getType(), "用户输入"));
        }

        // Writes the list back, because a null list was replaced with a new one above.
        flow.getStart().setInputVars(inputVars);
    }

    /**
     * Checks by exact variable name. A null or empty list, or a blank key, gives false.
     */
    private boolean containsVar(List<Var> inputVars, String key) {
        if (inputVars == null || inputVars.isEmpty()) return false;
        if (StringUtils.isBlank(key)) return false;
        for (Var var : inputVars) {
            if (key.equals(var.getName())) {
                return true;
            }
        }
        return false;
    }
}
