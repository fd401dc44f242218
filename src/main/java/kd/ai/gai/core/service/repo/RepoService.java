/*
 * Cleans up knowledge-repository data across three stores and maps chunks back to their documents.
 * Deletion first removes each selected chunk's vector from the Milvus collection of the
 * repository's model, then the gai_text_chunk rows, then the repository's stored attachment files.
 * Lookup goes the other way: it reads the repository and file ids of the given chunk rows, then
 * loads each repository to pick the matching entries from its doc_manage rows.
 */
package kd.ai.gai.core.service.repo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Knowledge repositories (gai_repo_info) and their data: vectors, chunks and stored files.
 */
public class RepoService {

    /**
     * Removes the vectors, chunks and stored files of the repositories with these ids, read from
     * their records as loaded before the caller's delete removed them.
     */
    public static void delRepoByIds(Map<Object, DynamicObject> repos, List<Object> ids) {
        // An id with no record in the map is skipped, so nothing is removed for it.
        for (Object id : ids) {
            DynamicObject repo = repos.get(id);
            if (repo == null) {
                continue;
            }
            // The model parsed from index_method picks which Milvus collection holds the
            // repository's vectors, so the record must still carry that field.
            delChunks(LLM.parse(repo.getString("index_method")), new QFilter[]{new QFilter("repoid", "=", id)});
            for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
                String path = doc.getString("file_path");
                // Entries without a stored path have no file to delete.
                if (StringUtils.isNotEmpty(path)) {
                    FileServiceFactory.getAttachmentFileService().delete(path);
                }
            }
        }
    }

    /** Removes the chunks that the filter selects, and their vectors in the model's collection. */
    static void delChunks(LLM llm, QFilter[] filter) {
        // The ids are read first because the vector store is cleared by id, not by the filter.
        List<Long> chunkIds = QueryServiceHelper.query("gai_text_chunk", "id", filter).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        // With no selected chunks, neither store is touched.
        if (!chunkIds.isEmpty()) {
            // Vectors go before rows: if this call throws, the rows stay and the same filter still
            // finds them.
            MilvusService.getExecutor(llm).delByIdList(chunkIds);
            DeleteServiceHelper.delete("gai_text_chunk", filter);
        }
    }

    /** The documents that these chunks were cut from, each once. */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        List<RepoFileVO> files = new ArrayList<>();
        // Null and empty input both give an empty list without querying.
        if (chunkIds == null || chunkIds.isEmpty()) {
            return files;
        }
        // A LinkedHashMap keeps repositories in the order their first chunk row came back, and
        // each HashSet holds a file once however many chunks it has. For example, chunks 1 and 2
        // from file 5 and chunk 3 from file 6, all in repository 10, give {10: {5, 6}} and two
        // results.
        Map<Long, Set<Long>> fileIdsByRepo = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "repoid,fileid",
                new QFilter[]{new QFilter("id", "in", chunkIds)})) {
            fileIdsByRepo.computeIfAbsent(row.getLong("repoid"), k -> new HashSet<>()).add(row.getLong("fileid"));
        }
        for (Map.Entry<Long, Set<Long>> e : fileIdsByRepo.entrySet()) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(e.getKey(), "gai_repo_info");
            // A repository that no longer exists contributes nothing.
            if (repo == null) {
                continue;
            }
            for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
                // Results follow the repository's doc_manage entry order, not the order of the
                // chunk ids.
                if (e.getValue().contains(doc.getLong("id"))) {
                    files.add(new RepoFileVO(e.getKey(), doc.getLong("id"), doc.getString("file_name"),
                            doc.getString("file_type"), doc.getString("file_path")));
                }
            }
        }
        return files;
    }
}
