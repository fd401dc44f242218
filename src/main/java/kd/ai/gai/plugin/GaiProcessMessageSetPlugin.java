/*
 * Backs a settings form for one message node of a flow: it loads that node's variables into the
 * "show" entry grid, keeps each row's manual-input and source fields mutually exclusive, and
 * writes the rows back into the flow. The flow and node id come from the superclass and from the
 * form's custom parameters. On OK, the rows are validated, copied into the node's MessageAction,
 * and the whole flow is returned to the parent as Base64 JSON.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.MessageType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class GaiProcessMessageSetPlugin  extends AbstractGaiProcessSetPlugin {
    private static final String KEY_ENTRY_SHOW = "show";
    private static final String KEY_SHOW_NAME = "show_name";
    private static final String KEY_SHOW_TYPE = "show_type";
    private static final String KEY_SHOW_INPUT = "show_input";
    private static final String KEY_SHOW_ISINPUT = "show_isinput";
    private static final String KEY_SHOW_SOURCEPARAM = "show_sourceparam";
    private static final String KEY_REPLACE_LAST_MSG = "replace_last_msg";

    /**
     * Installs the message-type combo items before initData loads saved rows, so stored type
     * values already have matching items. setSourceEnable runs last because it reads the rows that
     * initData has just loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ComboItem> itemList = createMessageTypeComboItem();
        ComboEdit showTypeEdit = this.getControl(KEY_SHOW_TYPE);
        showTypeEdit.setComboItems(itemList);
        this.initData();
        this.setSourceEnable();
    }

    @Override
    protected void setComboItem() {
        List<ComboItem> paramItems = this.getComboItem();
        ComboEdit showSourceParam = this.getControl(KEY_SHOW_SOURCEPARAM);
        showSourceParam.setComboItems(paramItems);
    }

    /**
     * Only the first added row is named, from its index: row 0 becomes "message1".
     * beginInit/endInit wrap setValue so that setting the default name fires no property-change
     * handling. The later updateView refreshes the grid.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        int row = e.getRowDataEntities()[0].getRowIndex();
        String name = this.getName(row);
        this.getModel().beginInit();
        this.getModel().setValue(KEY_SHOW_NAME, name, row);
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_SHOW);
        this.setSourceEnable();
    }

    /**
     * On OK, status stays "0" unless the node's variable list, read after clickMessage has written
     * it, is non-empty. The parent receives nodeId, nodeType, status and the Base64-encoded flow.
     * If check fails, the form stays open and nothing is written.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        int nodeId = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeId");
        int type = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeType");
        String key = ((Control)evt.getSource()).getKey();
        String status = "0";
        Flow flow = this.getFlow();
        switch (key) {
            case KEY_OK:
                MessageAction messageAction = (MessageAction)flow.findActionById(nodeId);
                boolean cancel = this.check();
                if (cancel) {
                    return;
                }

                this.clickMessage(flow, nodeId);
                if (!messageAction.getVarList().isEmpty()) {
                    status = "1";
                }

                Map<String, Object> map = new HashMap<>(16);
                map.put("nodeId", nodeId);
                map.put("nodeType", type);
                map.put("status", status);
                map.put("flowStr", JsonUtil.toBase64String(flow));
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            case KEY_CANCEL:
                this.getView().close();
        }

    }

    /**
     * Only the show_isinput column is handled, on the entry's current row. Turning it on enables
     * manual input, disables the source and clears it; turning it off does the reverse and clears
     * the input. A row therefore never keeps both a source and a manual value.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_SHOW);
        if (KEY_SHOW_ISINPUT.equals(propertyName)) {
            Boolean isInput = (Boolean)this.getModel().getValue(KEY_SHOW_ISINPUT, row);
            if (isInput) {
                this.getView().setEnable(Boolean.FALSE, row, KEY_SHOW_SOURCEPARAM);
                this.getView().setEnable(Boolean.TRUE, row, KEY_SHOW_INPUT);
                this.getModel().setValue(KEY_SHOW_SOURCEPARAM, "");
            } else {
                this.getView().setEnable(Boolean.TRUE, row, KEY_SHOW_SOURCEPARAM);
                this.getView().setEnable(Boolean.FALSE, row, KEY_SHOW_INPUT);
                this.getModel().setValue(KEY_SHOW_INPUT, "");
            }
        }

    }

    /**
     * Returns true to cancel saving. It stops at the first bad row and shows a tip that gives its
     * 1-based position. Every row needs a type; input rows also need manual content, and other
     * rows need a source. An empty or absent entry passes.
     */
    private boolean check() {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null) {
            int i = 1;

            for (DynamicObject show : shows) {
                boolean showInputs = show.getBoolean(KEY_SHOW_ISINPUT);
                String type = show.getString(KEY_SHOW_TYPE);
                String sourceParam = show.getString(KEY_SHOW_SOURCEPARAM);
                String input = show.getString(KEY_SHOW_INPUT);
                if (StringUtils.isBlank(type)) {
                    this.getView().showTipNotification(String.format("请按要求填写第%s行“参数类型”", i));
                    return true;
                }

                if (showInputs) {
                    if (StringUtils.isBlank(input)) {
                        this.getView().showTipNotification(String.format("请按要求填写第%s行“手工维护内容”", i));
                        return true;
                    }
                } else if (StringUtils.isBlank(sourceParam)) {
                    this.getView().showTipNotification(String.format("请按要求填写第%s行“来源”", i));
                    return true;
                }

                ++i;
            }
        }
        return false;
    }

    /**
     * Rebuilds the node from the grid. The replace flag is set first, then one Var per row is
     * created in grid order, each carrying the row's name, type, manual value and input flag. A
     * VarMapper is added only for rows that have a source, so input rows get a Var but no mapping.
     * If the entry is absent, the var list is left as it was, but the in-param map is still
     * replaced with an empty list.
     */
    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        MessageAction messageAction = (MessageAction)flow.findActionById(nodeId);
        boolean replace = this.getModel().getDataEntity().getBoolean(KEY_REPLACE_LAST_MSG);
        messageAction.setReplaceLastMessage(replace);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (shows != null) {
            List<Var> varList = new ArrayList<>();

            for (DynamicObject row : shows) {
                String name = row.getString(KEY_SHOW_NAME);
                String showType = row.getString(KEY_SHOW_TYPE);
                String value = row.getString(KEY_SHOW_INPUT);
                boolean isInput = row.getBoolean(KEY_SHOW_ISINPUT);
                Var var = new Var(name, showType, "");
                var.setValue(value);
                var.setInput(isInput);
                varList.add(var);
                VarMapper varM = new VarMapper();
                String sourceParam = row.getString(KEY_SHOW_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    // source param is "<nodeId>#<varName>"
                    String[] arr = sourceParam.split(SEPERATOR);
                    // For a source that splits into ["3", "answer"], the row's name maps to output
                    // variable "answer" of node 3. A non-numeric first part makes parseInt throw.
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }

            messageAction.setVarList(varList);
        }

        messageAction.setInParamMap(varMapper);
    }

    /**
     * Nothing is loaded when the flow has no action with this node id, and the form then keeps its
     * new-data defaults.
     */
    private void initData() {
        Flow flow = this.getFlow();
        int nodeId = (Integer)this.getView().getFormShowParameter().getCustomParam("nodeId");
        MessageAction messageAction = (MessageAction)flow.findActionById(nodeId);
        if (messageAction != null) {
            this.loadMessage(messageAction);
            this.initAction(messageAction, KEY_ENTRY_SHOW, KEY_SHOW_NAME, KEY_SHOW_SOURCEPARAM);
            this.getView().updateView();
        }

    }

    /**
     * The grid is cleared and refilled in the action's var order, so rows already in the form are
     * discarded. The source cell is filled only for names that have a mapper, and formatValue
     * turns the mapper's node id and variable name back into the source value that clickMessage
     * splits. The replace flag is written even when there is no var list, and it defaults to
     * false.
     */
    private void loadMessage(MessageAction messageAction) {
        List<Var> varList = messageAction == null ? null : messageAction.getVarList();
        if (varList != null) {
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_SHOW);
            // Loads the data entity before the entry collection is taken and cleared.
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
            shows.clear();
            List<VarMapper> varMap = messageAction.getInParamMap();

            for (Var var : varList) {
                String name = var.getName();
                String type = var.getType();
                VarMapper varMapper = this.getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_SHOW_NAME, name);
                row.set(KEY_SHOW_TYPE, type);
                row.set(KEY_SHOW_INPUT, var.getValue());
                row.set(KEY_SHOW_ISINPUT, var.isInput());
                if (varMapper != null) {
                    String param = this.formatValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_SHOW_SOURCEPARAM, param);
                }

                shows.add(row);
            }

            this.getView().updateView(KEY_ENTRY_SHOW);
        }

        boolean replaceLastMessage = messageAction != null && messageAction.isReplaceLastMessage();
        this.getModel().setValue(KEY_REPLACE_LAST_MSG, replaceLastMessage);
    }

    /**
     * Default row names are 1-based: the row at index 2 gets "message3".
     */
    private String getName(int row) {
        return String.format("message%s", row + 1);
    }

    /**
     * Builds one combo item per MessageType constant, with the constant's text as the caption and
     * its value as the stored key. If the enum has no constants, it throws a KDBizException
     * carrying MESSAGE_TYPE_INIT_ERROR instead of returning an empty list.
     */
    private static List<ComboItem> createMessageTypeComboItem() {
        MessageType[] types = MessageType.values();
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);

            for (MessageType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }

            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode, new Object[0]);
        }
    }

    /**
     * Applies the same enable rule as propertyChanged to every row. The counter follows collection
     * order from 0, so it matches the grid row indices used by setEnable.
     */
    private void setSourceEnable() {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null) {
            int i = 0;

            for (DynamicObject show : shows) {
                boolean isInput = show.getBoolean(KEY_SHOW_ISINPUT);
                if (isInput) {
                    this.getView().setEnable(Boolean.TRUE, i, KEY_SHOW_INPUT);
                    this.getView().setEnable(Boolean.FALSE, i, KEY_SHOW_SOURCEPARAM);
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, KEY_SHOW_INPUT);
                    this.getView().setEnable(Boolean.TRUE, i, KEY_SHOW_SOURCEPARAM);
                }

                ++i;
            }
        }

    }
}
