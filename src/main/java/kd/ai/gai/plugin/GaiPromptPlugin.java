/*
 * Drives the prompt edit form: on load it fills combo options, the preset output variable row and
 * the file count of each linked repository, and keeps the input and output variable entries valid.
 * It also relays requests between the form and the "gai_gpt_playground" custom control. Input
 * variable codes are checked for format and uniqueness on save and before chat info is returned,
 * and the variable map is pushed to the control whenever input variable rows change. Playground
 * requests arrive through customEvent and are dispatched by invokeCustom; sendAsync turns chat
 * requests into a Prompt and hands it to the handler chain under the page's cached chat session
 * id. A page cache flag keeps the agreement dialog from opening twice until closedCallBack clears
 * it.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.service.AiccInstanceService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Gai prompt Plugin
 */
public class GaiPromptPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Used only to log exceptions raised while starting a playground chat in invokeCustom.
     */
    private static Log logger = LogFactory.getLog(GaiPromptPlugin.class);

    /**
     * Key of the main toolbar; registerListener attaches this plugin to it, which is how
     * beforeItemClick receives bar_save.
     */
    private static final String toolbar = "tbmain";
    private static final String bar_save = "bar_save";

    private static final String bar_run = "bar_run";
    /**
     * Custom control event name; customEvent handles it after the generic dispatch, returning
     * model, style and prompt text once the form passes validation.
     */
    private static final String getChatInfo = "getChatInfo";

    /**
     * Upper bound on input variable rows in var_configs. At 5 rows, beforeDoOperation refuses
     * another NewEntry; at 4 rows, a fifth is still allowed.
     */
    private static final int entry_max_size = 5;

    /**
     * Anchored on both ends, so the whole code must be ASCII letters, digits or underscores:
     * "order_no1" passes, while "order-no" fails. An empty string also fails, because + needs at
     * least one character.
     */
    private static final String regex = "^[a-zA-Z0-9_]+$";


    @Override
    public void registerListener(EventObject e) {
        // The toolbar listener feeds beforeItemClick (save checks), while bar_run is registered as
        // a plain click listener.
        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);
        addClickListeners(bar_run);
    }

    @Override
    public void afterBindData(EventObject e) {
        //初始化必要属性
        DynamicObject entity = this.getModel().getDataEntity(true);
        // A record not yet stored in gai_prompt gets a freshly generated id, so the unsaved form
        // already carries the id that playgroundChat later reads into the Prompt.
        Object pkValue = entity.getPkValue();
        boolean exists = QueryServiceHelper.exists("gai_prompt", pkValue);
        if (!exists){
            long pkId = ORM.create().genLongId("gai_prompt");
            entity.set("id",pkId);
            this.getView().updateView("gai_prompt");
        }
        // 设置大语言模型下拉选项值
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);
        // 设置变量类型下拉选项值
        List<ComboItem> varTypeComboItem = GaiFieldTypeInitUtils.createVarTypeComboItem();
        // Input and output variable type combos share the same item list.
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItem);

        ComboEdit outVarType = this.getView().getControl("out_var_type");
        outVarType.setComboItems(varTypeComboItem);

        // 初始化 输出变量GPTOutput
        DynamicObjectCollection outVars = getModel().getEntryEntity("out_var_configs");
        // An empty output entry receives the preset GPT output row. Existing rows have their
        // enable state re-applied: the GPT output row locks code, name and type, and every other
        // row locks JSON parsing.
        if (Objects.nonNull(outVars)){
            if (outVars.size() == 0){
                setOutPreVar();
            }else{
                for (int i = 0; i < outVars.size(); i++) {
                    String outVar = outVars.get(i).getString("out_var");
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(outVar)){
                        // 置灰该行的编码、名称和类型字段
                        this.getView().setEnable(Boolean.FALSE,i, "out_var","out_var_name","out_var_type");
                    }else{
                        this.getView().setEnable(Boolean.FALSE,i, "out_json_analysis");
                    }
                }
            }

        }

        // 设置知识库总文件数 条目
        DynamicObjectCollection docs = this.getModel().getEntryEntity("prompt_repo_config");
        // For each repository row, doc_total is filled with file_total queried from gai_repo_info;
        // rows without a repository are skipped and keep whatever value they hold.
        for (int i = 0; i < docs.size(); i++) {
            DynamicObject ddoc = docs.get(i).getDynamicObject("repoid");
            if (ddoc == null) {
                continue;
            }
            Object repoId = ddoc.getPkValue();
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{new QFilter("id", "=", repoId)});
            this.getModel().setValue("doc_total",repo.getInt("file_total"), i);
        }
        // 将prompt编辑页面表单字段信息注入到webpage
        // 发送数据到自定义控件中
        injectInfo();

        // Runs last so that its disabling of fields and buttons overrides the enable settings made
        // above.
        setStatus();
    }

    /**
     * Only deleting var_configs rows re-sends the variable map, so the control stops offering a
     * removed variable.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        switch (name){
            case "var_configs":
                // 将prompt编辑页面表单字段信息注入到webpage
                // 发送数据到自定义控件中
                injectInfo();
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only adding rows to var_configs is limited; new rows in other entries pass through
        // unchecked.
        if (source instanceof NewEntry) {
            String entityId = ((NewEntry)source).getEntityId();
            switch (entityId){
                case "var_configs":
                    DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    // A null entry collection counts as zero rows.
                    int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    if (customSize >= entry_max_size){
                        this.getView().showTipNotification("变量个数限制"+entry_max_size+"个，请删除后重新添加。");
                        args.setCancel(true);
                    }
                    break;
            }

        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            case "repoid" :
                // The entry's current row is treated as the row whose repository changed; its file
                // total is refreshed from gai_repo_info.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("prompt_repo_config");
                DynamicObjectCollection repos = this.getModel().getDataEntity(true).getDynamicObjectCollection("prompt_repo_config");
                DynamicObject doc = repos.get(rowIndex);
                DynamicObject repoInfo = doc.getDynamicObject("repoid");
                if (repoInfo == null) {
                    break;
                }
                Object repoId = doc.getDynamicObject("repoid").getPkValue();
                DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{new QFilter("id", "=", repoId)});
                this.getModel().setValue("doc_total",repo.getInt("file_total"), rowIndex);

                // 修改知识库仓库类型
                if (repoInfo != null) {
                    // The repository's type is copied into repotype, which checkRepo compares
                    // across rows on save.
                    this.getModel().setValue("repotype",repoInfo.getString("type"));
                }
                break;
            case "var":
            case "var_name":
                // 将prompt编辑页面表单字段信息注入到webpage
                // 发送数据到自定义控件中
                injectInfo();
                break;
            // A fresh set validates every output code in row order. The first row that fails the
            // pattern or repeats an earlier code is removed, and a tip is shown. For example, with
            // codes "a", "b", "a", the third row is dropped.
            case "out_var" :
                // 监听 提示词输出变量编码名称唯一
                DynamicObjectCollection outEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntrys)){
                    Set<String> outVarSet = new HashSet<>(outEntrys.size());
                    Pattern pattern = Pattern.compile(regex);
                    for (DynamicObject out : outEntrys){
                        String outVar = out.getString("out_var");
                        if (checkVar(true, pattern, outVarSet, outVar)){
                           outEntrys.remove(out);
                           this.getView().updateView("out_var_configs");
                           // 一次只移除一个
                            return;
                        }
                    }
                    // 当前行为GPT输出变量时，允许配置JSON解析
                    int outRowIndex = getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currentOutVar = (String)getModel().getValue("out_var", outRowIndex);
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currentOutVar)){
                        this.getView().setEnable(Boolean.TRUE,outRowIndex, "out_json_analysis");
                    }
                }
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
    {
        super.beforeFieldPostBack(e);
        // A newly picked language model must appear in the AICC instance list. If it does not, the
        // view is refreshed to drop the choice, the post back is cancelled, and a confirm box
        // explains how to configure a model.
        String fieldName = e.getKey();
        String language_model = "language_model";
        if(language_model.equals(fieldName)){
            String language_model_value = (String)e.getValue();
            List<String> instanceList = AiccInstanceService.getAiccInstanceList();
            if(!instanceList.contains(language_model_value)){
                this.getView().updateView(fieldName);
                e.setCancel(true);
                // 弹窗提醒
                this.getView().showConfirm("未配置{{语言模型}}，请进入【GPT助手】→【模型配置】中配置API参数。", MessageBoxOptions.OK);
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        switch (name){
            case "out_var_configs":
                // 普通输出变量增加时 解析时的串行字段不可输入
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row:rows) {
                    int rowIndex = row.getRowIndex();
                    this.getView().setEnable(Boolean.FALSE,rowIndex, "out_json_analysis");
                }
                break;
        }
    }

    /**
     * 将prompt变量信息注入到自定义控件
     */
    private void injectInfo() {
        // Maps each variable code to its display name, skipping rows where either is empty; if a
        // code repeats, the later row's name wins. The capacity of 5 matches entry_max_size.
        Map<String, String> varMap = new HashMap<>(5);
        DynamicObjectCollection custVars = getModel().getEntryEntity("var_configs");
        if (Objects.nonNull(custVars)){
            for (DynamicObject custVar : custVars) {
                String var = custVar.getString("var");
                String varName = custVar.getString("var_name");
                if (StringUtils.isNotEmpty(var) && StringUtils.isNotEmpty(varName)){
                    varMap.put(var,varName);
                }
            }
        }
        // 封装Prompt测试界面所需要的信息
        Map<String, Object> sendVarMapData = ResultVoHelper.buildInjectInfo(varMap);
        // 发送请求中所需信息
        sendCustom(sendVarMapData);
        // 新建会话
        GaiUtils.newContextInPrompt(this.getView());
    }

    /**
     * 初始化预置的GPT输出变量行，并置灰其编码、名称和类型字段
     */
    private void setOutPreVar() {
        // Creates one row and writes to index 0, which is only correct because the caller runs
        // this when the entry is empty. JSON parsing starts at 0 for this row.
        this.getModel().batchCreateNewEntryRow("out_var_configs",1);
        this.getModel().setValue("out_var",OutPreVar.GPT_OUTPUT.getVar(),0);
        this.getModel().setValue("out_var_name",OutPreVar.GPT_OUTPUT.getName(),0);
        this.getModel().setValue("out_var_type",OutPreVar.GPT_OUTPUT.getType().getType(),0);
        this.getModel().setValue("out_json_analysis",0,0);
        this.getView().setEnable(Boolean.FALSE,0, "out_var","out_var_name","out_var_type");
        this.getView().updateView("out_var_configs");
    }



    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Save runs three checks in order: input variable codes, at least one output row, and
        // repository types. The first failure cancels the click and skips the rest, so only one
        // tip appears at a time.
        switch (evt.getItemKey()) {
            // 保存前校验变量
            case bar_save:
                if (checkVarAll(true)) {
                    evt.setCancel(true);
                    return;
                }
                //输出变量配置分录不为空
                DynamicObjectCollection outEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                // Only an existing but empty output collection blocks saving; a null collection
                // passes this check.
                if(Objects.nonNull(outEntrys) && outEntrys.size() == 0){
                    String message = ResManager.loadKDString("输出变量至少配置一个。", "GaiServiceInfoPlugin_4",
                            "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    evt.setCancel(true);
                    return;
                }

                if(!checkRepo()){
                    evt.setCancel(true);
                    return;
                }

                break;
        }
    }

    /**
     * Returns false when linked repositories mix types. The first non-blank repotype becomes the
     * baseline and blank types are skipped, so types "A", "", "A" pass, while "A", "B" fail at the
     * second row with a tip. A null or empty entry returns true.
     */
    private boolean checkRepo() {
        DynamicObjectCollection repoEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("prompt_repo_config");
        if(repoEntrys != null && !repoEntrys.isEmpty()){
            String firstRepoType = "";
            for(DynamicObject repo : repoEntrys){
                String type = repo.getString("repotype");
                if(StringUtils.isBlank(type)){
                    continue;
                }
                if(StringUtils.isBlank(firstRepoType)){
                    firstRepoType = type;
                }else{
                    if (!firstRepoType.equals(type)) {
                        String message = ResManager.loadKDString("请关联同类型的知识库。", "GaiServiceInfoPlugin_5",
                                "ai-gai-plugin");
                        this.getView().showTipNotification(message);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 全部校验变量名是否符合规则
     * @param showTop 是否展示异常提示
     * @return true需要终止操作
     */
    private boolean checkVarAll(boolean showTop) {
        // A new set is built on each call, so duplicates are counted only among the current rows.
        // The loop stops at the first failing row, and a true result means the caller must stop.
        DynamicObjectCollection customRows = getModel().getEntryEntity("var_configs");
        int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        Set<String> varSet = new HashSet<>(customSize);
        Pattern pattern = Pattern.compile(regex);
        if (Objects.nonNull(customRows)){
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (checkVar(showTop,pattern,varSet,varValue)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查变量的单独函数
     * @param showTop 悬浮展示
     * @param pattern 校验的正则
     * @param varSet 变量容器集合
     * @param varValue 变量值
     * @return true需要终止操作
     */
    private boolean checkVar(boolean showTop, Pattern pattern, Set<String> varSet, String varValue) {
        // Format is checked before duplication, so an invalid code is reported as a format error
        // even if it also repeats. Only valid, first-seen values are added to varSet, which is how
        // later calls sharing the set detect repeats.
        boolean status = !pattern.matcher(varValue).find();
        if (status){
            if (showTop){
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。", "GaiServiceInfoPlugin_0",
                        "ai-gai-plugin");
                this.getView().showTipNotification(message);
            }
            return true;
        }
        // With rows "id", "name", "id", the third call finds "id" already in the set and returns
        // true.
        if (varSet.contains(varValue)){
            if (showTop){
                String message = ResManager.loadKDString("变量不可重复，请重新输入。", "GaiServiceInfoPlugin_1",
                        "ai-gai-plugin");
                this.getView().showTipNotification(message);
            }
            return true;
        }
        varSet.add(varValue);
        return false;
    }


    public void customEvent(CustomEventArgs e) {
        // Every event, getChatInfo included, is first dispatched through invokeCustom and its
        // result sent to the control; the switch below adds the getChatInfo checks on top of that.
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        Map<String, Object> resp = invokeCustom(this.getView(), eventName, eventArgs);
        sendCustom(resp);

        // 请求自定义GPT助手控件中变量信息
        switch (eventName) {
            case getChatInfo:
                // Missing required fields are joined with commas. For example, a missing name and
                // model style yield "名称,模型风格,不能为空". Any missing field ends the handling before the
                // variable checks run.
                StringBuilder msg = new StringBuilder();
                DynamicObject prompt = this.getModel().getDataEntity(true);
                String number = prompt.getString("number");
                if(StringUtils.isEmpty(number)){
                    msg.append("编码,");
                }
                String name = prompt.getString("name");
                if(StringUtils.isEmpty(name)){
                    msg.append("名称,");
                }
                String languageModel = prompt.getString("language_model");
                if(StringUtils.isEmpty(languageModel)){
                    msg.append("语言模型,");
                }
                // 获取模型风格
                String modelStyle = prompt.getString("model_style");
                if(StringUtils.isEmpty(modelStyle)){
                    msg.append("模型风格,");
                }
                // 获取提示词 不用判空了
                String promptStr = prompt.getString("prompt_tag");
                if(StringUtils.isNotEmpty(msg.toString())){
                    msg.append("不能为空");
                    this.getView().showTipNotification(msg.toString());
                    return;
                }
                // 修改 以及保存有必要检验，如果有非法变量直接中断，并在界面提示相应的信息
                if (checkVarAll(true)){
                    return;
                }
                //输出变量配置分录不为空
                DynamicObjectCollection outEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if(Objects.nonNull(outEntrys) && outEntrys.size() == 0){
                    String message = ResManager.loadKDString("输出变量至少配置一个。", "GaiServiceInfoPlugin_4",
                            "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    return;
                }
                // 将信息返回给自定义控件
                Map<String, Object> resultMap = ResultVoHelper.buildGetChatInfo(languageModel, modelStyle, promptStr);
                sendCustom(resultMap);
                return;
            default:
        }
    }

    private void sendCustom(Map<String, Object> resp) {
        // Sending is skipped when the form has no playground control.
        CustomControl ctrl = this.getControl("gai_gpt_playground");
        if (ctrl != null) {
            ctrl.setData(resp);
        }
    }

    private Map<String, Object> invokeCustom(IFormView formView, String eventName, String eventArgs) {
        // The event name is mapped to a RequestActionType constant by its exact name, and
        // eventArgs is parsed as the JSON request body.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSONObject.parseObject(eventArgs);
        // Starts as an empty map; cases that do not assign it return it empty.
        Map<String, Object> resultMap = new HashMap<>();
        boolean stream;
        String promptTemplate;
        String input;
        LLM llm;
        LlmStyle llmStyle;
        Map<String, String> variableMap;
        switch (requestActionType) {
            case newChat:
                GaiUtils.newContextInSlide(this.getView());
                break;
            case initial:
                // Builds the initial config with three false flags and the PLAYGROUND environment,
                // then adds whether the current user has agreed.
                GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.PLAYGROUND, null);
                gaiInitConfig.setUserAgree(GaiUtils.isUserAgree(RequestContext.get().getCurrUserId()));

                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                break;
            case playgroundChat:
                // 封装公共参数
                stream = requestData.getBoolean("stream");
                promptTemplate = requestData.getString("promptTemplate");
                input = requestData.getString("input");
                llm = LLM.parse(requestData.getString("llm"));

                llmStyle = LlmStyle.parse(requestData.getString("llmStyle"));
                variableMap = GaiUtils.toMap(requestData.getJSONObject("variableMap"));
                // 获取知识仓库
                DynamicObject promptInfo = this.getModel().getDataEntity(true);
                DynamicObjectCollection repos = promptInfo.getDynamicObjectCollection("prompt_repo_config");

                List<Long> repoIds = new ArrayList<>(repos.size());
                // Repository rows without a linked repository are left out of repoIds.
                for (DynamicObject repoRow : repos) {
                    DynamicObject repo = repoRow.getDynamicObject("repoid");
                    if (repo != null) {
                        repoIds.add((Long)repo.getPkValue());
                    }
                }
                BigDecimal count = promptInfo.getBigDecimal("remembercount");
                Prompt prompt = new Prompt();
                prompt.setId((Long) this.getModel().getValue("id"));
                prompt.setLlm(llm);
                prompt.setLlmStyle(llmStyle);
                prompt.setPrompt(promptTemplate);
                // remembercount is converted with intValue, which drops any fractional part.
                prompt.setRemembercount(count.intValue());
                prompt.setRepoIds(repoIds);
                // The output variable list is always a single string output named "prompt_output",
                // whatever rows out_var_configs holds.
                prompt.setPromptOutVarList(Collections.singletonList(new PromptOutVar("prompt_output","GPT提示输出", OutFieldType.STRING.getType(),false)));
                prompt.setCreateTime((Date) this.getModel().getValue("createtime"));
                // Any exception from starting the run becomes an error map with the LLM error code
                // and the exception message; on success the map stays empty and replies travel
                // through the callback message.
                try {
                    sendAsync(input, prompt,stream,variableMap);
                }catch (Exception e){
                    logger.error("GaiPrompt错误",e);
                    resultMap = ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), e.getMessage());
                }
                break;
            case stopStream:
                // Stops the generation identified by the id sent in the request.
                Long id = requestData.getLong("id");
                LlmService.stopGpt(id);
                break;
            case showAgreement:
                // A set flag means the agreement form is already open, so nothing is shown;
                // closedCallBack removes the flag again.
                String pageId = this.getView().getPageCache().get("showAgreement");
                if (StringUtils.isNotEmpty(pageId)){
                    break;
                }
                this.getView().getPageCache().put("showAgreement","true");
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The "agreementClose" action id routes the dialog's return value to
                // closedCallBack.
                fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
                fsp.setCustomParam("agreementType","userAgreement");
                this.getView().showForm(fsp);
            default:
                resultMap = new HashMap<>();
        }
        return resultMap;
    }

    private void sendAsync(String input, Prompt prompt, boolean stream, Map<String,String> varParams){
        // The cached chat session id is used both for the callback message and to look up the flow
        // context, so replies go to this page's session on the playground control. parseOutput is
        // switched on for the callback.
        String chatSessionId = this.getView().getPageCache().get("chatSessionId");
        PromptTestCallbackMessage callbackMessage = new PromptTestCallbackMessage("gai_gpt_playground");
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setParseOutput(true);
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(input);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(stream);
        llmMessage.setParamMap(varParams);
        HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), llmMessage);
    }


    private void setStatus(){
        // Both flags are read as Boolean and unboxed. When the prompt is encrypted, both prompt
        // fields show a placeholder text instead of the stored prompt.
        boolean isEncrypted = (Boolean) this.getModel().getValue("isencrypted");
        boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        if(isEncrypted){
            this.getModel().setValue("prompt", "该提示词已被加密");
            this.getModel().setValue("prompt_tag", "该提示词已被加密");
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
        }
        // An encrypted or preset prompt puts the bill into view status and disables the entry row
        // buttons for both variable entries, along with the listed toolbar items.
        if(isEncrypted || isPreset){
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE,"newentry","deleteentry","moveentryup","moveentrydown","newentry_out","deleteentry_out","moveentryup_out","moveentrydown_out","advconbaritemap2","advconbaritemap3","advconbaritemap4","advconbaritemap5");

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The flag is cleared on every close callback, before the action id is checked, so the
        // agreement can be opened again.
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)){
            CustomControl customControl = this.getControl("gai_gpt_playground");
            Object returnData = evt.getReturnData();
            // With no return value, the control receives no update.
            if (returnData == null) {
                return;
            }
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // Return values other than "userAgree" and "userDisagree" leave the agree value as the
            // constructor set it.
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            // 构建用户协议结果
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            // 更新消息
            customControl.setData(resultMap);
        }
    }
}
