package kd.ai.gai.core.service.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.ai.gai.core.service.operate.chunk.ChunkInput;
import kd.ai.gai.core.service.operate.chunk.OperateChunk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The chunk task of a knowledge repository. Each document to do (status A, D or G) goes
 * B (chunking; the old chunks and their vectors go) -> chunks saved in gai_text_chunk -> F (embedding) -> vectors in Milvus -> C;
 * a chunking failure leaves it D, an embedding failure G. The repository's own status (B while
 * running, then C or D) is kept by the editor (GaiRepoInfoPlugin, GaiRepoTaskCheckPlugin).
 */
public class RepoChunkService {

    private static final Log LOGGER = LogFactory.getLog(RepoChunkService.class);
    private static final String DOC_STATUS_SQL = "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?";
    /** Characters of a chunk kept in the short content field (content_tag holds all). */
    private static final int CONTENT_SIZE = 200;

    /**
     * Starts the task in the background. False when the repository is not saved or its task
     * already runs (status B).
     */
    public static boolean addTask(long repoId) {
        String status = repoStatus(repoId);
        if (status == null || "B".equals(status)) {
            return false;
        }
        Thread task = new Thread(() -> run(repoId), "gai-repo-chunk-" + repoId);
        task.setDaemon(true);
        task.start();
        return true;
    }

    private static void run(long repoId) {
        try {
            // The editor saves the repository (rows included) as B once this task is started;
            // the rows are written only after that save, so that it does not overwrite them.
            for (int i = 0; i < 300 && !"B".equals(repoStatus(repoId)); i++) {
                Thread.sleep(100);
            }
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            LLM llm = LLM.parse(repo.getString("index_method"));
            DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
            for (int i = 0; i < docs.size(); i++) {
                String status = docs.get(i).getString("file_status");
                if ("A".equals(status) || "D".equals(status) || "G".equals(status)) {
                    handleDoc(repoId, llm, docs.get(i), i + 1);
                }
            }
            LOGGER.info("【GPT-知识库】repoId:{},分块任务结束", repoId);
        } catch (Exception e) {
            LOGGER.error("【GPT-知识库】repoId:" + repoId + ",分块任务异常", e);
        }
    }

    private static void handleDoc(long repoId, LLM llm, DynamicObject doc, long seq) {
        long fileId = doc.getLong("id");
        setStatus(fileId, "B");
        List<Long> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        try {
            RepoService.delChunks(llm, new QFilter[]{new QFilter("fileid", "=", fileId)});
            List<Chunk> chunks = new OperateChunk().invokeActionWithType(
                    new ChunkInput(repoId, seq, doc.getString("file_path"), doc.getString("file_type"))).getChunks();
            long[] pks = ORM.create().genLongIds("gai_text_chunk", chunks.size());
            DynamicObject[] rows = new DynamicObject[chunks.size()];
            for (int i = 0; i < rows.length; i++) {
                Chunk chunk = chunks.get(i);
                String text = chunk.getContent();
                rows[i] = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
                rows[i].set("id", pks[i]);
                rows[i].set("repoid", repoId);
                rows[i].set("fileid", fileId);
                rows[i].set("pageid", chunk.getPageId());
                rows[i].set("order", chunk.getOrder());
                rows[i].set("content", text.length() > CONTENT_SIZE ? text.substring(0, CONTENT_SIZE) : text);
                rows[i].set("content_tag", text);
                ids.add(pks[i]);
                texts.add(text);
            }
            SaveServiceHelper.save(rows);
        } catch (Exception e) {
            LOGGER.error("【GPT-知识库】fileId:" + fileId + ",分块失败", e);
            setStatus(fileId, "D");
            return;
        }
        setStatus(fileId, "F");
        try {
            if (!ids.isEmpty()) {
                List<List<Float>> vectors = EmbeddingServiceFactory.getExecutor(llm).embedding(texts).getVectorList();
                MilvusService.getExecutor(llm).insert(ids, Collections.nCopies(ids.size(), repoId), vectors);
            }
        } catch (Exception e) {
            LOGGER.error("【GPT-知识库】fileId:" + fileId + ",向量化失败", e);
            setStatus(fileId, "G");
            return;
        }
        setStatus(fileId, "C");
    }

    /** The repository's status, null when it is not saved. */
    private static String repoStatus(long repoId) {
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "status", new QFilter[]{new QFilter("id", "=", repoId)});
        return repo == null ? null : repo.getString("status");
    }

    private static void setStatus(long fileId, String status) {
        DB.update(DBRoute.of("aidb"), DOC_STATUS_SQL, new Object[]{status, fileId});
    }
}
