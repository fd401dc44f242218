/*
 * Backs the knowledge-repository bill form: it fills the index-method choices, checks the header
 * before a save, moves newly uploaded documents from temp storage into the file service, and
 * queues chunking for the record. Toolbar clicks run in two steps. beforeItemClick validates and
 * saves for both save and process, then itemClick queues the chunk task for process only, so the
 * task always refers to a stored record. Document rows in the doc_manage entry share a file_status
 * code that decides what each action may do. Upload, chunk viewing and deletion run through
 * Donothing operations. Their dialog results return through closedCallBack and confirmCallBack.
 */
package kd.ai.gai.plugin.repo;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccInstanceService;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.ai.gai.core.service.repo.RepoChunkService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 具体文件操作插件
 *
 */
public class GaiRepoInfoPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final String op_newfile = "newfile";
    private static final String op_viewentry = "viewentry";
    private static final String op_delentry = "delentry";
    private static final String PAGE_ID = "pageId";
    /**
     * Close-callback action id set when the upload dialog is opened; closedCallBack matches it to
     * pick out the dialog's returned file list.
     */
    private static final String ACTION_ID = "gai_upload_file";
    private static final String toolbar = "tbmain";
    private static final String bar_save = "bar_save";

    /**
     * Both bar_save and bar_handle validate and save in beforeItemClick; only bar_handle goes on
     * to create the chunk task in itemClick.
     */
    private static final String bar_handle = "bar_handle";
    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);


    /**
     * Hooks this plugin onto the main toolbar so that beforeItemClick and itemClick receive its
     * button clicks.
     */
    public void registerListener(EventObject e) {
        // 获取控件（按钮）
        Toolbar tbmain = this.getView().getControl(toolbar);
        // 注册事件，其中this为ItemClickListener实现类
        tbmain.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        //  适用于生成式AI 的索引方式实现
        List<ComboItem> indexMethodComboItems = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        // The index-method choices are built at bind time from the embedding combo items rather
        // than being fixed in the form.
        ComboEdit indexMethod = this.getView().getControl("index_method");
        indexMethod.setComboItems(indexMethodComboItems);


        // Sets useorg to the current request's org each time data is bound, for new and existing
        // records alike.
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("useorg", orgId);

        // Status "D" re-enables the save and process buttons; any other status leaves them as the
        // form set them.
        String repoStatus = (String) this.getModel().getValue("status");
        if ("D".equals(repoStatus)) {
            this.getView().setEnable(Boolean.TRUE, bar_handle, bar_save);
        }
    }


    /**
     * Rejects an index method that has no configured instance. updateView redraws the field from
     * the model, and cancelling the postback keeps the new value out of it.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        if ("index_method".equals(fieldName)) {
            String indexMethod = (String) e.getValue();
            List<String> instanceList = AiccInstanceService.getAiccInstanceList();
            if (!instanceList.contains(indexMethod)) {
                getView().updateView(fieldName);
                e.setCancel(true);
                getView().showConfirm("未配置索引方式，请进入【GPT助手】→【模型配置】中配置API参数。", MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String item = evt.getItemKey();

        switch (item) {
            case bar_save:
            case bar_handle:
                // A header that fails checkFailed cancels the click before anything is written.
                DynamicObject entity = this.getModel().getDataEntity(true);
                boolean failed = checkFailed(entity);
                if (failed) {
                    evt.setCancel(true);
                    return;
                }

                // A code-generation repository accepts only json documents; one non-json row
                // cancels the whole save before any file is moved.
                String repoType = entity.getString("type");
                boolean codeGen = "kd_code_gen".equals(repoType);

                DynamicObjectCollection files = this.getModel().getEntryEntity("doc_manage");
                if (Objects.nonNull(files) && files.size() > 0) {
                    for (DynamicObject f : files) {
                        String fileType = f.getString("file_type");
                        boolean noJson = !("json".equals(fileType));
                        if (codeGen && noJson) {
                            this.getView().showTipNotification("保存失败，知识库-代码生成类型，文档类型有误，请上传Json类型。");
                            evt.setCancel(true);
                            return;
                        }
                    }

                    // 存量数据 后续保存到FileService 可在后续保存
                    // 或者不是存量数据，新增逻辑也可以在这里将临时文件落实到文件服务器中
                    // 这里是不是可以用 ORM 主键规则，一次生成所有分录，避免逻辑主键
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info", files.size());
                    for (int i = 0; i < files.size(); i++) {
                        DynamicObject f = files.get(i);
                        String fileStatus = f.getString("file_status");
                        // Only rows in status "E" still point at a temp file. After
                        // saveTempToFileService they hold the permanent path and status "A", so a
                        // later save skips them.
                        if ("E".equals(fileStatus)) {
                            String tmpUrl = f.getString("file_tmp_path");
                            String fileName = f.getString("file_name");
                            long pkId = pkIds[i];
                            String filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
                            this.getModel().setValue("file_path", filePath, i);
                            this.getModel().setValue("file_status", "A", i);
                        }
                    }
                    // file_total counts every row, whatever its status, and it is only updated
                    // when at least one row exists.
                    entity.set("file_total", files.size());
                }

                // 从用户可以新增逻辑而容易造成问题，保存时统一放行
                // 这里事先不判断文件为0， 可能会出现新增知识库，进行处理时，文件为0，但是后续添加了文件
                Object pkValue = entity.getPkValue();
                // A record not yet in the database gets a freshly generated id, a code-rule number
                // and status "A". These replace whatever id and number the form entity carried.
                boolean exists = QueryServiceHelper.exists("gai_repo_info", pkValue);

                // 初始化逻辑
                if (!exists) {
                    pkValue = DB.genLongId("gai_repo_info");

                    //编码
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
                    // The code rule is evaluated against a blank new object, not the form entity,
                    // so the number does not depend on the values entered on the form.
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity.getDataEntityType().getName(), dynamicObject, null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
                    entity.set("id", pkValue);
                    entity.set("status", "A"); // 新建
                    entity.set("number", number);

                }

                // Saving here, before itemClick runs, means bar_handle's chunk task is created for
                // a record that is already stored.
                SaveServiceHelper.save(new DynamicObject[]{entity});

                break;
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        switch (item) {
            case bar_handle:
                // 保存当前操作
                DynamicObject entity = this.getModel().getDataEntity(true);
                // The id was assigned by the save in beforeItemClick, so it is present even for a
                // record that was new before the click.
                long pkValue = (Long) entity.getPkValue();
                boolean addStatus = RepoChunkService.addTask(pkValue);
                if (addStatus) {
                    this.getModel().setValue("id", pkValue);
                    this.getModel().setValue("status", "B");
                    entity = this.getModel().getDataEntity(true);
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                    LOGGER.info("【生成式AI-知识库】创建分块任务成功");
                } else{
                    LOGGER.info("【生成式AI-知识库】创建分块任务失败");
                }
                BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
                billShowParameter.setPkId(pkValue);
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                getView().cacheFormShowParameter();
                break;

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();

            switch (operate) {
                case op_newfile:
                    // 直接弹出文件选择框即可
                    FormShowParameter showParameter = new FormShowParameter();
                    // The upload dialog receives this page id and the repository type. Its
                    // returned file list comes back to closedCallBack under ACTION_ID.
                    showParameter.setFormId("gai_repo_upload_files");
                    showParameter.setCustomParam(PAGE_ID, this.getView().getPageId());
                    showParameter.setCustomParam("type", this.getModel().getValue("type"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
                    this.getView().showForm(showParameter);
                    break;
                case op_viewentry:
                    // 查看当前文件的分块情况
                    if (isRunning(args)) {
                        return;
                    }
                    Object repoId = this.getModel().getDataEntity(true).getPkValue();

                    // The viewer is filtered by the repository id and the current row's entry id.
                    // These travel as showRepoId and showFileId, which GaiRepoShowChunkInfo reads.
                    int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
                    Object currentFileId = entity.getPkValue();

                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("gai_repo_show_chunk");
                    parameter.setCustomParam(PAGE_ID, this.getView().getPageId());
                    parameter.setCustomParam("showRepoId", repoId);
                    parameter.setCustomParam("showFileId", currentFileId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                    break;
                case op_delentry:
                    // 删除可以在切块之外
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity("doc_manage", rowIndex);
                    String fileStatus = rowEntity.getString("file_status");
                    // A row in status "E" is removed from the form at once, without asking. Any
                    // other status asks first, and a Yes answer reaches delDocInfo through
                    // confirmCallBack under the id delDocCallBack.
                    if ("E".equals(fileStatus)) {
                        this.getModel().deleteEntryRow("doc_manage", rowIndex);
                        this.getView().showSuccessNotification("删除成功。");
                    } else {
                        if (isRunning(args)) {
                            return;
                        }
                        this.getView().showConfirm(ResManager.loadKDString("文档数据将会被清理，是否删除?", "GaiRepoInfoPlugin_0", "ai-gai-plugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDocCallBack"));

                    }
                    break;

            }
        }

    }


    /**
     * 根据文档状态进行文件删除
     * file_status E 未保存的临时文件，清理临时文件后直接删除分录
     * file_status D/A 删除附件及文档记录
     * file_status G 额外清理分块数据
     * file_status C 额外清理向量库数据及分块数据
     * file_status (B/F)任务执行中 不允许删除
     */
    private void delDocInfo() {

        DynamicObject entity = this.getModel().getDataEntity(true);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("doc_manage", rowIndex);
        Object fileId = rowEntity.getPkValue();
        String path = rowEntity.getString("file_path");
        String fileStatus = rowEntity.getString("file_status");
        // The header's index method selects which vector-store executor is used to remove this
        // file's vectors.
        String indexMethod = entity.getString("index_method");
        LLM llm = LLM.parse(indexMethod);

        try {
            // The cases have no break and fall through. "C" removes vectors, then chunks, then the
            // attachment and row. "G" starts at the chunks, and "D"/"A" remove only the attachment
            // and row. Any status not listed changes nothing except the final view refresh.
            switch (fileStatus) {
                case "C":
                    // Vectors are deleted by this file's chunk ids, so this query must run before
                    // the next case deletes the gai_text_chunk rows.
                    DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("fileid", QCP.equals, fileId)});
                    List<Long> ids = dids.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    if (ids != null && !ids.isEmpty()) {
                        MilvusService.getExecutor(llm).delByIdList(ids);
                    }
                case "G":
                    DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{new QFilter("fileid", QCP.equals, fileId)});
                case "D":
                case "A":
                    FileServiceFactory.getAttachmentFileService().delete(path);
                    // The entry row is deleted straight from t_gai_repo_doc_manage on the aidb
                    // route and also from the model, so it is gone without a further save.
                    DB.update(DBRoute.of("aidb"), "delete t_gai_repo_doc_manage  where fentryid=?", new Object[]{fileId});
                    this.getModel().deleteEntryRow("doc_manage", rowIndex);
                    this.getView().showSuccessNotification("删除成功。");
                    break;
                case "E":
                    // The cached temp upload is dropped before its row is removed.
                    TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    String tmpPath = (String) this.getModel().getValue("file_tmp_path");
                    tempFile.remove(tmpPath);
                    this.getModel().deleteEntryRow("doc_manage", rowIndex);
                    this.getView().showSuccessNotification("删除成功。");
                    break;
                case "B":
                case "F":
                    this.getView().showTipNotification("【知识库】任务运行中，请完成后再操作。");
                    break;
            }

        } catch (Exception exception) {
            LOGGER.error(String.format("【知识库】文档删除异常 msg:%s", exception.getMessage()), exception);

            this.getModel().setValue("file_status", "H");
            entity.set("file_status", "H");
            SaveServiceHelper.update(entity);
            this.getView().showTipNotification("【知识库】档删除异常，请重新操作。");
        }
        this.getView().updateView("doc_manage");


    }


    /**
     * 删除确认回调
     *
     * @param e
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the delDocCallBack confirmation is handled; a No answer leaves the row as it is.
        String callBackId = e.getCallBackId();
        // 处理文档删除回调
        if ("delDocCallBack".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                delDocInfo();
            }
        }
    }

    /**
     * Returns true and cancels the given operation when the current row's file_status is "B" or
     * "F"; every other status returns false.
     */
    private boolean isRunning(BeforeDoOperationEventArgs args) {

        int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
        String repoStatus = entity.getString("file_status");
        switch (repoStatus) {
            case "B":
            case "F":
                args.setCancel(true);
                this.getView().showTipNotification("【知识库】当前文件任务运行中，请完成后再操作。");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        IFormView view = evt.getView();

        try {
            if (ACTION_ID.equals(actionId)) {
                List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) evt.getReturnData();
                if (Objects.nonNull(uploadFiles) && uploadFiles.size() > 0) {
                    String repoType = (String) this.getModel().getValue("type");
                    // 批量新增分录，1. 文件上传在临时文件，未完成的状态 2.其他信息补充，并进行配置 3， 知识库状态根据是否自动处理来配置，这里先采用保存按钮
                    int docCount = this.getModel().getEntryRowCount("doc_manage");
                    this.getModel().batchCreateNewEntryRow("doc_manage", uploadFiles.size());
                    for (int i = 0; i < uploadFiles.size(); i++) {
                        // Existing rows keep their places. For example, 2 existing rows and 3
                        // uploads fill rows 2, 3 and 4.
                        int index = docCount + i;
                        Map<String, Object> f = uploadFiles.get(i);
                        String attFileType = (String) f.get("type");
                        // file_type becomes the first handle_file_type entry that occurs within
                        // the upload's type string; when none matches, file_type is left unset.
                        for (String type : Constant.RepoInfo.handle_file_type) {
                            if (attFileType.contains(type)) {
                                this.getModel().setValue("file_type", type, index);
                                break;
                            }
                        }
                        String currentFileSource;
                        // 来源于上传
                        if ("kd_code_gen".equals(repoType)) {
                            currentFileSource = "code";
                        } else if ("qa".equals(repoType)) {
                            if (attFileType.contains("json")) {
                                currentFileSource = "html";
                            } else {
                                currentFileSource = "doc";
                            }
                        } else {
                            currentFileSource = "doc";
                        }
                        this.getModel().setValue("file_source", currentFileSource, index);
                        this.getModel().setValue("file_name", f.get("name"), index);
                        this.getModel().setValue("file_size", f.get("size"), index);
                        this.getModel().setValue("file_tmp_path", f.get("url"), index);
                        // createdate is read as a Long of epoch milliseconds.
                        this.getModel().setValue("create_date", new Date((Long) f.get("createdate")), index);

                    }
                }
            }
        } catch (Exception exception) {
            view.showTipNotification("OCR Exception ");
            LOGGER.error("生成式AI,知识库文件上传,操作异常: " + exception.getMessage(), exception);
        }

    }

    /**
     * 保存前数据检查
     *
     * @param repo 知识库数据
     * @return 检查不通过时返回 true
     */
    private boolean checkFailed(DynamicObject repo) {
        // Collects the label of every missing required field into one message. For example, a
        // missing name and index method give "名称,索引方式,不能为空" and the method returns true.
        StringBuilder msg = new StringBuilder();
        String repoNumber = repo.getString("number");
        String repoName = repo.getString("name");
        String indexMethod = repo.getString("index_method");
        DynamicObject userOrg = repo.getDynamicObject("useorg");

        if (StringUtils.isEmpty(repoName)) {
            msg.append("名称,");
        }
        if (StringUtils.isEmpty(repoNumber)) {
            msg.append("编码,");
        }
        if (StringUtils.isEmpty(indexMethod)) {
            msg.append("索引方式,");
        }
        if (Objects.isNull(userOrg)) {
            msg.append("使用组织,");
        }

        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append("不能为空");
            this.getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }
}
