/*
 * Backs the assistant configuration page. When a new page is created, it fills the model combo
 * with the active LLM values, reloads the llm_instances entry from the AiccService queryInstance
 * call, and shows the last assistant config record. The donothing operation opens a modal dialog
 * for the current row, chosen by the row's model, and sends the row's stored connection values to
 * it. When the dialog returns, closedCallBack splits the url into protocol, host, port and path,
 * saves them through saveInstance, writes the returned id and number into the same row and calls
 * initTenant. Row status 1 marks a stored instance and 0 a new row; setColor greys or greens the
 * status and locks the model for stored rows.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 大模型实例配置
 */
public class GaiAssistantPagePlugin extends AbstractBillPlugIn implements RowClickEventListener {


    private static final Log log = LogFactory.getLog(GaiAssistantPagePlugin.class);

    private final static String toolBar = "toolbarap";

    /**
     * Key of both the entry grid control and its entry entity, used for reading rows and for the
     * row and cell styling calls.
     */
    private final static String KEY_LLM_INSTANCES = "llm_instances";

    /**
     * 分录字段标识
     */
    private final static String ITEM_KEY_id = "item_id";
    private final static String ITEM_KEY_llm = "item_llm";
    private final static String ITEM_KEY_name = "item_name";
    private final static String ITEM_KEY_clientId = "item_client_id";
    private final static String ITEM_KEY_number = "item_number";
    private final static String ITEM_KEY_status = "item_status";
    private final static String ITEM_KEY_protocol = "item_protocol";
    private final static String ITEM_KEY_host = "item_host";
    private final static String ITEM_KEY_port = "item_port";
    private final static String ITEM_KEY_contextUrl = "item_contexturl";
    private final static String ITEM_KEY_qps = "item_qps";
    private final static String ITEM_KEY_authType = "item_authtype";

    /**
     * Operation key of the Donothing operation that opens the per-row settings dialog.
     */
    private final static String ITEM_KEY_SETTING_OP_KEY = "donothing";
    /**
     * Dialog form ids; instanceSet picks one of these by the row's model, and its Baidu branch
     * also passes the client id.
     */
    private final static String OUT_FORM_AZURE = "gai_gpt_assistant_azure";
    private final static String OUT_FORM_KINGDEE = "gai_gpt_assistant_kingdee";
    private final static String OUT_FORM_BAIDU = "gai_gpt_assistant_baidu";
    private final static String OUT_FORM_ALI = "gai_gpt_assistant_ali";

    //注册页面控件监听事件
    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = getView().getControl(toolBar);
        toolbar.addItemClickListener(this);
        super.registerListener(e);
        EntryGrid entryGrid = getControl(KEY_LLM_INSTANCES);
        entryGrid.addRowClickListener(this);
        // Item clicks from a second toolbar, advcontoolbarap, are routed to itemClick as well.
        this.addItemClickListeners("advcontoolbarap");
    }


    //页面创建后，初始化模型下拉、实例分录，并加载助手配置
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items and the read-only status column are set up before the rows are filled
        // from the service.
        this.initSetLLM();
        this.initSetInstances();
        DynamicObject[] objs;
        try {
            // Loads every config record with id above 0 and shows only the last element of the
            // returned array; no sort order is given in the query.
            objs = BusinessDataServiceHelper.load("gai_gpt_assistant_config", "id,picture,name,introduce,prompt", new QFilter[] { new QFilter("id", ">", 0L) });
            if (objs != null && objs.length > 0) {
                DynamicObject obj = objs[objs.length - 1];
                String name = obj.getString("name");
                String introduce = obj.getString("introduce");
                Object prompt = obj.get("prompt");
                Object picture = obj.get("picture");
                this.getModel().setValue("name", name);
                this.getModel().setValue("introduce", introduce);
                this.getModel().setValue("prompt", prompt);
                this.getModel().setValue("picture", picture);
            }
        } catch (Exception exception) {
            // A load failure is only logged, so the page still opens, with the name, introduce,
            // prompt and picture fields left empty.
            log.error("初始加载数据错误", exception);
        }

        // 设置数据不为修改状态
        getModel().setDataChanged(false);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is handled.
        int row = e.getRowDataEntities()[0].getRowIndex();
        // Defaults for a new row: status 0 (not yet stored) and model AZURE_GPT_35. They are
        // written between beginInit and endInit, and the grid is then refreshed explicitly.
        this.getModel().beginInit();
        this.getModel().setValue(ITEM_KEY_status, 0, row);
        this.getModel().setValue(ITEM_KEY_llm, LLM.AZURE_GPT_35.getNumber(), row);
        this.getModel().endInit();
        this.getView().updateView(KEY_LLM_INSTANCES);
        // After the refresh, the detail columns are hidden again and the status colours are
        // reapplied, which also updates the new row.
        this.setVisible();

        this.setColor();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a row resets the dirty flag, so selecting rows alone never marks the page as
        // changed.
        getModel().setDataChanged(false);
    }

    /**
     * 点击按钮
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Deletion in the service happens only when exactly one row is selected; it uses that
        // row's instance number, and zero or several selected rows skip the remote call.
        if ("key_del".equals(key)) {
            int[] rows = ((EntryGrid)this.getView().getControl(KEY_LLM_INSTANCES)).getSelectRows();
            if(rows.length == 1) {
                String number = this.getModel().getValue(ITEM_KEY_number, rows[0]) + "";
                DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "deleteInstance", number);
            }
            this.getModel().setDataChanged(false);
        }

        // After a save, the rows are rebuilt from the service, so the grid shows only instances
        // that the service returns.
        if ("save".equals(key)) {
            this.initSetInstances();
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Hides the connection detail columns; they still hold the values that instanceSet sends to
     * the dialog.
     */
    public void setVisible() {
        this.getView().setVisible(false, ITEM_KEY_id);
        this.getView().setVisible(false, ITEM_KEY_protocol);
        this.getView().setVisible(false, ITEM_KEY_host);
        this.getView().setVisible(false, ITEM_KEY_clientId);
        this.getView().setVisible(false, ITEM_KEY_port);
        this.getView().setVisible(false, ITEM_KEY_contextUrl);
        this.getView().setVisible(false, ITEM_KEY_authType);
        this.getView().setVisible(false, ITEM_KEY_qps);
    }

    /**
     * 初始化获取并设置实例信息
     */
    private void initSetInstances() {
        // Queries the instances for "gai" with two null arguments. Each returned map becomes one
        // row through getObject, and an empty list leaves the grid empty.
        List<Map<String,Object>> instantList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "queryInstance", "gai", null, null);
        DynamicObjectCollection configEntry = this.getModel().getEntryEntity(KEY_LLM_INSTANCES);
        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_LLM_INSTANCES);
        // The entry is cleared before the rows are added, so repeated calls, such as the one after
        // save, do not duplicate rows.
        configEntry.clear();
        for(Map<String,Object> instantMap:instantList) {
            configEntry.add(getObject(instantMap, entryType));
        }
        this.getView().updateView(KEY_LLM_INSTANCES);
        this.setColor();
        this.setVisible();
    }

    /**
     * Maps one instance from the service to an entry row: service.number goes to the model column
     * and maxparallel to the qps column. Status is fixed to 1 because every row built here comes
     * from the service.
     */
    private DynamicObject getObject(Map<String,Object> instantMap, EntryType entryType) {
        Long id = (Long) instantMap.get("id");
        Integer port = (Integer) instantMap.get("port");
        DynamicObject obj = new DynamicObject(entryType);
        obj.set(ITEM_KEY_name, instantMap.get("name"));
        obj.set(ITEM_KEY_number, instantMap.get("number"));
        obj.set(ITEM_KEY_llm, instantMap.get("service.number"));
        obj.set(ITEM_KEY_status, 1);
        obj.set(ITEM_KEY_id, id);
        obj.set(ITEM_KEY_port, port);
        obj.set(ITEM_KEY_protocol, instantMap.get("protocol"));
        obj.set(ITEM_KEY_host, instantMap.get("host"));
        obj.set(ITEM_KEY_contextUrl, instantMap.get("contexturl"));
        obj.set(ITEM_KEY_qps, instantMap.get("maxparallel"));
        obj.set(ITEM_KEY_authType, instantMap.get("authtype"));
        obj.set(ITEM_KEY_clientId, instantMap.get("clientid"));

        return obj;
    }

    /**
     * 初始化模型支持的内容
     */
    private void initSetLLM() {

        // Status is display-only; it changes only through afterAddRow, getObject and setData.
        this.getView().setEnable(false, ITEM_KEY_status);
        ComboEdit llmCombo = this.getView().getControl(ITEM_KEY_llm);
        List<ComboItem> llmList = new ArrayList<>(16);
        for (LLM llm : LLM.values()) {
            // Only active LLM values are offered. Each combo value is the LLM number, the same
            // value that LLM.parse later reads back from the row.
            if(llm.isActive())
            {
                ComboItem disComboItem = new ComboItem();
                disComboItem.setCaption(new LocaleString(llm.getName()));
                disComboItem.setValue(llm.getNumber());
                llmList.add(disComboItem);

            }
        }
        llmCombo.setComboItems(llmList);
    }

    /**
     * 设置模型
     * @param args the arguments of the event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the Donothing operation whose key is donothing opens the dialog, and it acts on the
        // current entry row using that row's model.
        if (args.getSource() instanceof Donothing) {
            FormOperate source = (FormOperate)args.getSource();
            //     获取Donothing按钮的标识，可以通过该标识区分点击的哪个按钮
            String opKey = source.getOperateKey();
            if (ITEM_KEY_SETTING_OP_KEY.equals(opKey)) {
                int row = this.getModel().getEntryCurrentRowIndex(KEY_LLM_INSTANCES);
                LLM llm = LLM.parse((String) this.getModel().getValue(ITEM_KEY_llm, row) );
                instanceSet(row, llm);
            }
        }
    }

    /**
     * 配置模型，包括：获取传参，打开弹窗页面
     * @param row 当前选择的行号
     * @param llm 选择的模型类型
     */
    private boolean instanceSet(int row, LLM llm) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // id, port and qps are turned into text with +"" because the dialog parses id and qps back
        // with Long.parseLong and Integer.parseInt.
        String id = this.getModel().getValue(ITEM_KEY_id, row) + "";
        String name = (String) this.getModel().getValue(ITEM_KEY_name, row);
        String clientId = (String) this.getModel().getValue(ITEM_KEY_clientId, row);
        String protocol = (String) this.getModel().getValue(ITEM_KEY_protocol, row);
        String host = (String) this.getModel().getValue(ITEM_KEY_host, row);
        String port = this.getModel().getValue(ITEM_KEY_port, row) + "";
        String contextUrl = (String) this.getModel().getValue(ITEM_KEY_contextUrl, row);
        String authType = (String) this.getModel().getValue(ITEM_KEY_authType, row);
        String qps = this.getModel().getValue(ITEM_KEY_qps, row) + "";

        if(StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(port)) {
            String url = protocol.toLowerCase() + "://"+ host +":"+port+contextUrl;
            parameter.setCustomParam("url", url);
        }

        parameter.setCustomParam("id", id);
        parameter.setCustomParam("name", name);
        parameter.setCustomParam("qps", qps);
        // The model family picks the dialog form. A model not listed here shows a tip, and no
        // dialog opens.
        switch (llm) {
            case AZURE_GPT_35:
            case AZURE_GPT_40:
            case AZURE_GPT_35_16:
            case AZURE_GPT_40_32:
            case AZURE_EMBEDDING_ADA_002:
            case AZURE_EMBEDDING_ADA_002_NEW:
                parameter.setFormId(OUT_FORM_AZURE);
                break;
            case BAIDU_ERNIE_BOT_TURBO:
            case BAIDU_ERNIE_BOT:
            case BAIDU_ERNIE_BOT_WITH_SYSTEM:
            case BAIDU_EMBEDDING_V1:
                parameter.setFormId(OUT_FORM_BAIDU);
                parameter.setCustomParam("clientId", clientId);
                break;
            case KINGDEE_CODE_GPT:
            case KINGDEE_FINANCE_GPT:
                parameter.setFormId(OUT_FORM_KINGDEE);
                break;
            case ALI_GPT_QWEN:
                parameter.setFormId(OUT_FORM_ALI);
                break;
            default:
                this.getView().showTipNotification("不支持的模型。");
                return false;
        }

        // The model number travels as the callback action id, so closedCallBack can recover the
        // LLM without reading the row again.
        CloseCallBack callBack = new CloseCallBack(this, llm.getNumber());
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
        return false;
    }



    // closedCallBack为回调方法
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Return data is null when the dialog closes without ok, for example through its exit
        // button.
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        // 防止点关闭按钮导致空指针
        if(e.getReturnData() == null) {
            return;
        }
        LLM llm = LLM.parse(e.getActionId());

        String url = (String) data.get("url");
        String name = (String) data.get("name");
        String authType = (String) data.get("authType");
        Long id = (Long) data.get("id");
        Integer qps = (Integer) data.get("qps");
        // The target row is whichever entry row is current when the dialog closes.
        int row = getModel().getEntryCurrentRowIndex(KEY_LLM_INSTANCES);
        Map<String,Object> instanceInfoMap = new HashMap<>();
        // The first group sends a single key, and the Baidu group sends clientid plus secretkey. A
        // secret is added only when it is present and differs from the masked placeholder, so an
        // untouched secret is not overwritten.
        switch (llm) {
            case AZURE_GPT_35:
            case AZURE_GPT_40:
            case AZURE_GPT_35_16:
            case AZURE_GPT_40_32:
            case AZURE_EMBEDDING_ADA_002:
            case AZURE_EMBEDDING_ADA_002_NEW:
            case KINGDEE_CODE_GPT:
            case KINGDEE_FINANCE_GPT:
            case ALI_GPT_QWEN:
                String key = (String) data.get("key");
                if(key !=null && !key.equals("******")) {
                    // key 没更新，不用塞进去，否则取出来是******
                    instanceInfoMap.put("key",key);
                }
                break;
            case BAIDU_ERNIE_BOT_TURBO:
            case BAIDU_ERNIE_BOT:
            case BAIDU_ERNIE_BOT_WITH_SYSTEM:
            case BAIDU_EMBEDDING_V1:
                String clientId = (String) data.get("clientId");
                String clientKey = (String) data.get("clientKey");
                instanceInfoMap.put("clientid",clientId);
                if(clientKey !=null && !clientKey.equals("******")) {
                    instanceInfoMap.put("secretkey",clientKey);
                }
                break;
            default:
                break;
        }

        // With no url, the method stops before saving, and any credentials collected above are
        // dropped.
        if(StringUtils.isEmpty(url)) {
            return;
        }

        String regex = "^(http[s]?)(://)([^/:]+)(\\:(\\d+))?(.*)$"; //正则表达式

        Pattern pattern = Pattern.compile(regex); //编译正则表达式

        Matcher matcher = pattern.matcher(url); //匹配字符串

        if(matcher.find()) {
            // The protocol is stored in upper case; instanceSet lower-cases it when it rebuilds
            // the url.
            String protocol = matcher.group(1).toUpperCase(); //获取协议部分 HTTP
            String host = matcher.group(3); // 获取host部分，不包括port
            String port = matcher.group(5); // 获取port部分
            if(StringUtils.isEmpty(port)) {
                port = "HTTP".equalsIgnoreCase(protocol) ? "80" : "443";
            }
            String contextUrl = matcher.group(6); // 获取剩余部分

            // aicc更新实例传入的参数
            if(!(id == null || id.equals(0L))) {
                instanceInfoMap.put("id", id);
            }
            instanceInfoMap.put("name", name);
            instanceInfoMap.put("authtype", authType);
            instanceInfoMap.put("protocol", protocol);
            instanceInfoMap.put("host", host);
            instanceInfoMap.put("port", port);
            instanceInfoMap.put("maxparallel",qps);
            instanceInfoMap.put("contexturl", contextUrl);
            String serviceNumber = llm.getNumber();
            String serviceName = llm.getName();
            Boolean stream = Boolean.TRUE;
            // Saves the instance under the model's number and name with streaming on for "gai". A
            // result without an id aborts with a KDBizException that includes the whole result
            // map.
            Map<String,String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "saveInstance", instanceInfoMap, serviceNumber, serviceName, stream, "gai");
            String idString = result.get("id");
            String number = result.get("number");
            if(StringUtils.isEmpty(idString)) {
                throw new KDBizException("aicc设置算法服务失败："+result);
            }
            // The returned id and number are written into the current row, and setData marks it
            // stored (status 1), so setColor then locks its model.
            this.setData(row, Long.parseLong(idString), name, number, llm.getNumber(), port, protocol, host, contextUrl, qps);
            this.setColor();
            getModel().setDataChanged(false);
            this.setData(row, Long.parseLong(idString), name, number, llm.getNumber(), port, protocol, host,  contextUrl, qps);
            // Called after every successful save.
            DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "initTenant");
        } else {
            this.getView().showTipNotification("url有误。");
        }

    }

    /**
     * Writes a saved instance back into one row; authType and clientId are not written by this
     * method.
     */
    private void setData(int row, Long id, String name, String number, String llmNumber, String port, String protocol, String host, String contextUrl, Integer qps) {
        this.getModel().setValue(ITEM_KEY_status, 1, row);
        this.getModel().setValue(ITEM_KEY_id, id, row);
        this.getModel().setValue(ITEM_KEY_name, name, row);
        this.getModel().setValue(ITEM_KEY_number, number, row);
        this.getModel().setValue(ITEM_KEY_llm, llmNumber, row);
        this.getModel().setValue(ITEM_KEY_protocol, protocol, row);
        this.getModel().setValue(ITEM_KEY_port, port, row);
        this.getModel().setValue(ITEM_KEY_host, host, row);
        this.getModel().setValue(ITEM_KEY_contextUrl, contextUrl, row);
        this.getModel().setValue(ITEM_KEY_qps, qps, row);
    }

    /**
     * For each row, the status value is compared with the text "1". Matching rows are coloured
     * green and their model cell is disabled; all other rows are grey and stay editable.
     */
    private void setColor() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_LLM_INSTANCES);
        List<CellStyle> cellStyles = new ArrayList<>(10 );
        for (int i = 0; i < rows.size(); i++) {
            boolean enable = this.getModel().getValue(ITEM_KEY_status, i).equals("1");
            this.getView().setEnable(!enable, i, ITEM_KEY_llm);
            cellStyles.add(greenStyle(ITEM_KEY_status, i, enable));
        }
        EntryGrid entryGrid = getControl(KEY_LLM_INSTANCES);
        // All status cell styles are applied in one call after the loop.
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 颜色设置
     */
    private CellStyle greenStyle(String key, int i, boolean enable) {
        // Green for stored instances, grey for all other rows.
        String color = enable ? "#2ab277" : "#b2b2b2";
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor(color);
        return cellStyle;
    }

}
