/*
 * Backs a test form that exercises AI services from toolbar buttons and writes each result,
 * serialized to JSON, into the out field. registerListener hooks the toolbar and the att
 * attachment panel, and itemClick dispatches on the clicked item key. Depending on the key,
 * itemClick reads form fields and calls the prompt service, chunk or repo lookups, OCR or chunking
 * on uploaded attachments, or direct status updates, then shows a notification. Any item key not
 * handled in the switch raises IllegalStateException.
 */
package kd.ai.gai.plugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.engine.sys.action.Ocr;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.operate.chunk.ChunkInput;
import kd.ai.gai.core.service.operate.chunk.ChunkOutput;
import kd.ai.gai.core.service.operate.chunk.OperateChunk;
import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.pdfbox.io.IOUtils;

public class GaiPrompMServiceTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(GaiPrompMServiceTestPlugin.class);

    //键 - toolbar
    private static final String toolbarName = "toolbar";
    //键 - 测试按钮
    private static final String bar_test = "bar_test";
    /**
     * Item keys for the OCR and chunking buttons, matched in itemClick alongside literal keys such
     * as bar_search_app and bar_files.
     */
    private static final String bar_ocr = "bar_ocr";
    private static final String bar_chunk = "bar_chunk";
    //键 - 提示词
    private static final String prompt = "prompt";
    //键 - 知识库
    private static final String repo = "repo";
    //键 - 输入内容
    private static final String user_input = "input";
    //键 - 是否流式
    private static final String is_stream = "is_stream";
    //键 - 输出内容
    private static final String out = "out";
    //键 - 变量表单
    private static final String var_map = "var_maps";
    //键 - 变量
    private static final String var = "var";
    //键 - 变量名
    private static final String var_name = "var_name";
    //键 - 取值
    private static final String val = "val";

    /**
     * Field keys for the callback's cloud and app ids; appid is also read directly by the
     * bar_search_app branch.
     */
    private static final String cloudid = "cloudid";
    private static final String appid = "appid";

    /**
     * method holds the GaiPromptService method name chosen on the form, and embadding_reload is
     * both a field key and a toolbar item key.
     */
    private static final String service = "service";
    private static final String method = "method";
    private static final String embadding_reload = "embadding_reload";



    /**
     * Both listeners must be registered here or toolbar clicks and uploads on att never reach this
     * plugin; bar_ocr and bar_chunk later read the files collected by att.
     */
    @Override
    public void registerListener(EventObject e) {
        //工具栏
        Toolbar toolbar = this.getView().getControl(toolbarName);
        //注册 监听-handxBar
        toolbar.addItemClickListener(this);

        AttachmentPanel attachmentPanel = this.getView().getControl("att");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        // Loaded once before the switch; bar_chunk_service uses this copy, while the other
        // branches fetch the entity or values again.
        DynamicObject testData = this.getModel().getDataEntity(true);
        switch (item){
            // Lists the process data registered for the app id typed in the appid field.
            case "bar_search_app":
                String appId = (String) this.getModel().getValue(appid);
                List<ProcessData> processListDataByAppid = ProcessService.getProcessListDataByAppid(appId);
                this.getModel().setValue(out, "bar_search_app: " + SerializationUtils.toJsonString(processListDataByAppid));
                break;
            case bar_test:
                DynamicObject promptTest = this.getModel().getDataEntity(true);
                DynamicObject promptBase = promptTest.getDynamicObject(prompt);
                Object promptId = promptBase.getPkValue();
                String method = promptTest.getString(GaiPrompMServiceTestPlugin.method);

                // Each var_maps row becomes one variable; if two rows share a var name, the later
                // row's val wins.
                DynamicObjectCollection varMaps = promptTest.getDynamicObjectCollection(var_map);

                String input = promptTest.getString(user_input);
                Map<String,String> variableMap = new HashMap<>();
                for(DynamicObject varMap: varMaps){
                    variableMap.put(varMap.getString(var),varMap.getString(val));
                }
                String chatsessionid = promptTest.getString("chatsessionid");

                // If the method field matches none of the four names below, this empty array is
                // still dispatched.
                Object[] params = new Object[]{};

                // Argument order differs per method; asyncCall sends [callBackInfo, stream,
                // promptId, input, variableMap], with the callback map naming
                // GaiPromptCallBackService.notify and the form's cloud and app ids.
                if("asyncCall".equals(method)) {

                    Map<String,String> callBackInfo = new HashMap<>();
                    callBackInfo.put("cloudId",promptTest.getString(cloudid));
                    callBackInfo.put("appId",promptTest.getString(appid));
                    callBackInfo.put("serviceName","GaiPromptCallBackService");
                    callBackInfo.put("methodName","notify");

                    boolean stream = promptTest.getBoolean(is_stream);
                    params = new Object[]{callBackInfo,stream,promptId,input,variableMap};
                }else if("syncCall".equals(method)){
                    params = new Object[]{promptId, input, variableMap};
                }else if ("syncCallUseHistoryMsg".equals(method)){
                    // The history variants insert chatsessionid: first for the sync call, after
                    // callBackInfo for the async one.
                    params = new Object[]{chatsessionid, promptId,input,variableMap};
                }else if ("asyncCallUseHistoryMsg".equals(method)){
                    Map<String,String> callBackInfo = new HashMap<>();
                    callBackInfo.put("cloudId",promptTest.getString(cloudid));
                    callBackInfo.put("appId",promptTest.getString(appid));
                    callBackInfo.put("serviceName","GaiPromptCallBackService");
                    callBackInfo.put("methodName","notify");
                    boolean stream = promptTest.getBoolean(is_stream);
                    params = new Object[]{callBackInfo,chatsessionid,stream,promptId,input,variableMap};
                }

                // The method field's text is used verbatim as the remote method name.
                Object res = DispatchServiceHelper.invokeBizService("ai","gai","GaiPromptService",method,params);
                this.getModel().setValue(out, SerializationUtils.toJsonString(res));
                this.getView().showTipNotification("调用成功");
                break;
            case "bar_chunk_service":
                DynamicObject repoBase = testData.getDynamicObject("repo");
                long repoId = (long)repoBase.getPkValue();
                // Collects the ids of every chunk stored for the selected repo, then loads the
                // full chunks in a single call.
                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk","id", new QFilter[]{new QFilter("repoid", "=", repoId)});
                List<Long> ids = new ArrayList<>(dids.size());
                for(DynamicObject did : dids){
                    long id = did.getLong("id");
                    ids.add(id);
                }

                List<Chunk> chunkList = ChunkService.getByList(ids);
                this.getModel().setValue(out,SerializationUtils.toJsonString(chunkList));
                break;
            // Same chunk-id collection as bar_chunk_service, but it resolves the repo files that
            // own those chunks.
            case "bar_files":
                testData = this.getModel().getDataEntity(true);
                repoBase  = testData.getDynamicObject("repo");
                repoId = (long)repoBase.getPkValue();
                dids = QueryServiceHelper.query("gai_text_chunk","id", new QFilter[]{new QFilter("repoid", "=", repoId)});
                ids = new ArrayList<>(dids.size());
                for(DynamicObject did : dids) {
                    long id = did.getLong("id");
                    ids.add(id);
                }
                List<RepoFileVO> filesByChunkIds = RepoService.getFilesByChunkIds(ids);
                this.getModel().setValue(out,SerializationUtils.toJsonString(filesByChunkIds));
                break;
            case bar_ocr:
                //图像识别
                Map<String,String> fileInfo = new HashMap<>(1);
                AttachmentPanel panel = this.getControl("att");

                List<Map<String, Object>> files = panel.getAttachmentData();

                String tmpUrl;
                String fileName;
                InputStream fileIn;
                String imagePath;
                String filePath;

                FileService imageFileService = FileServiceFactory.getImageFileService();
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // Each attachment is read from the temp cache into memory and uploaded to the
                // image file service under a name built from tenant, account and gai_repo_info.
                // With several attachments each put replaces file_path, so only the last uploaded
                // path reaches OCR and deletion.
                for (Map<String, Object> f : files) {
                    tmpUrl = (String) f.get("url");
                    fileName = (String) f.get("name");

                    try{
                        fileIn = downLoad.getInputStream(tmpUrl);
                        try{
                            imagePath = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),RequestContext.get().getAccountId(), "gai_repo_info", fileName);
                            //将字节文件为流，便于FileService的上传处理
                            byte[] fileBytes = IOUtils.toByteArray(fileIn);
                            //远程上传
                            FileItem fileItem = new FileItem(fileName, imagePath, new ByteArrayInputStream(fileBytes));
                            filePath = imageFileService.upload(fileItem);
                            fileInfo.put("file_path", filePath);
                        }finally {
                            if(fileIn!=null){
                                fileIn.close();
                            }
                        }
                    }catch (Exception e){
                        logger.error("上传过程处理失败",e);
                        throw new KDBizException("上传处理失败，请联系管理员处理。");
                    }
                }

                Map<String, String> outMap;
                // Taken before the call so the finally block can delete it; it is null when no
                // attachment was uploaded, and then deletion is skipped.
                filePath = fileInfo.get("file_path");
                try {
                    outMap = new Ocr().invokeAction("bill_ocr", fileInfo);
                } finally {
                    // The uploaded image is removed whether or not recognition succeeded.
                    if (filePath != null) {
                        imageFileService.delete(filePath);
                    }
                }
                this.getModel().setValue(out, "bill_ocr: "+SerializationUtils.toJsonString(outMap));
                this.getView().showTipNotification("单据识别-调用成功");
                break;
            case bar_chunk:
                DynamicObject test = this.getModel().getDataEntity(true);
                repoBase = test.getDynamicObject(repo);
                repoId = (long)repoBase.getPkValue();
                panel = this.getControl("att");
                files = panel.getAttachmentData();

                List<ChunkOutput> chunkOutputs = new ArrayList<>(10);
                long count = 0;

                if(files != null){
                    // One id is generated per attachment before the loop; file i is saved to the
                    // file service with pkIds[i] as its owner id.
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info",files.size());
                    for(int i = 0;i < files.size();i++){
                        try{
                            Map<String,Object> f = files.get(i);
                            String attFileType = (String)f.get("type");
                            tmpUrl = (String) f.get("url");
                            fileName = (String) f.get("name");

                            long pkId = pkIds[i];

                            filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);

                            // The first handled type contained in the attachment's type string
                            // selects the chunk operation. count rises only on a match, so for
                            // three files where only the second is unhandled, the chunk inputs get
                            // 1 and 2. An unmatched file is still saved but adds no output.
                            for(String type : Constant.RepoInfo.handle_file_type) {
                                if (attFileType.contains(type)) {
                                    ChunkInput chunkInput = new ChunkInput(repoId,++count, filePath,type);
                                    ChunkOutput chunkOutput = new OperateChunk().invokeActionWithType(chunkInput);
                                    chunkOutputs.add(chunkOutput);
                                    break;
                                }
                            }

                        }catch (Exception e){
                            logger.error("上传过程处理失败",e);
                            throw new KDBizException("上传处理失败，请联系管理员处理。");
                        }
                    }
                }else {
                    // Reached only when the panel returns no attachment list at all; an empty list
                    // produces an empty result instead.
                    throw new KDBizException("附件为null，请联系管理员处理。");
                }
                this.getModel().setValue(out,SerializationUtils.toJsonString(chunkOutputs));
                this.getView().showSuccessNotification("分块运行成功。");
                break;
            case embadding_reload:
                // Finds the repo id by the number field and writes the form's two status values
                // with plain SQL on the aidb route.
                Object repoNumber = getModel().getValue("repo_number");
                DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "id", new QFilter[]{new QFilter("number", "=", repoNumber)});
                repoId = repo.getLong("id");
                Object repoStatus = this.getModel().getValue("repo_status");
                Object repoDocStatus = this.getModel().getValue("repo_doc_status");

                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{repoStatus,repoId});
                // Updates the doc-management rows whose fid equals the repo id.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? " +
                        " where fid=?", new Object[]{repoDocStatus,repoId});

                break;
            default:
                throw new IllegalStateException("Unexpected value: " + item);
        }
    }
}
