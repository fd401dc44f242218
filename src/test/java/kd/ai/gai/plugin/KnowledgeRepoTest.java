/*
 * Tests knowledge repositories end to end by driving forms through HostRun commands while AiServer
 * and MilvusServer answer the embedding, chat and vector calls. setUp starts the servers once,
 * registers the embedding and chat model instances and writes the sample files into a temporary
 * directory. newRepo and openRepo build repositories through the editor, and awaitTask joins the
 * background chunk thread so that later checks see its results. Assertions then read state in
 * three ways: the form model, direct SQL on the repository, document and chunk tables, and vector
 * searches through search, which are limited to one repository id.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpServer;

import io.milvus.param.collection.HasCollectionParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.milvus.MilvusClientFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Knowledge repositories: the repository editor and list, the embedding and chunk buttons of the
 * test forms, and a prompt's linked repositories, with AiServer and MilvusServer running.
 */
class KnowledgeRepoTest {

    /**
     * Embedding model whose instance setUp points at AiServer's /embeddings path; search uses its
     * executors both to embed the query and to look up the Milvus collection.
     */
    private static final LLM ADA = LLM.AZURE_EMBEDDING_ADA_002;
    /**
     * Two short paragraphs; the editor test expects policy.txt and faq.json together to give 3
     * chunks, and faq.json gives 2, so this text yields a single chunk.
     */
    private static final String POLICY = "Expense policy. Travel expenses are approved by the department manager.\n\n"
            + "The canteen opens at eight.\n";
    /**
     * JSON array of two question and answer pairs, each becoming one chunk; the second answer is
     * the text that searches and the playground answer are checked against, and the string's
     * length is compared with file_size.
     */
    private static final String FAQ = "[{\"q\":\"How do I reset my password?\",\"a\":\"Open settings.\"},"
            + "{\"q\":\"Who approves travel expenses?\",\"a\":\"Your manager approves travel expenses.\"}]";

    /**
     * Created once in setUp; file and path resolve bare names against it, so tests refer to
     * fixtures only by file name.
     */
    private static File dir;

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own runner and
     * its own remembered view.
     */
    private final HostRun h = new HostRun();

    @BeforeAll
    static void setUp() throws Exception {
        // startServers does nothing after its first call, so the servers and their ports stay the
        // same for the whole run.
        HostRun.startServers();
        // instance reuses the id of an existing instance for the model, so running setUp again
        // updates the instance rather than adding a second one.
        HostRun.instance(ADA, HostRun.aiUrl("/embeddings"));
        HostRun.instance(LLM.AZURE_GPT_35, HostRun.aiUrl("/chat"));
        dir = Files.createTempDirectory("kr").toFile();
        file("policy.txt", POLICY);
        file("faq.json", FAQ);
        // Named .pdf but holding plain text; repositories that include it end with this row in
        // status D after the chunk task.
        file("broken.pdf", "not a pdf");
        file("notes.md", "# Notes\n\nInvoices.");
        file("data.csv", "a,b");
        // Builds a real two-page PDF with one line of text per page, so per-page chunking can be
        // checked: the second page's chunk has content "Page two" and pageId 2.
        try (PDDocument doc = new PDDocument()) {
            for (String text : new String[]{"Page one", "Page two"}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.beginText();
                    s.setFont(PDType1Font.HELVETICA, 12);
                    s.newLineAtOffset(50, 700);
                    s.showText(text);
                    s.endText();
                }
            }
            doc.save(new File(dir, "two.pdf"));
        }
    }

    private static void file(String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    /** Makes a repository (type qa) of the files through the editor, runs its chunk task and waits for it; the editor stays open. */
    private long newRepo(LLM llm, String... files) throws Exception {
        openRepo(llm, files);
        // The id is read straight after this click with no save before it, so the handle button
        // saves the new record as well as starting the task.
        h.run("item tbmain bar_handle");
        long id = (Long) h.value("id");
        // Joining here means callers see the final document statuses and chunk rows instead of a
        // task still in progress.
        awaitTask(id);
        return id;
    }

    /** Opens a new repository (type qa) in the editor with the files added. */
    private void openRepo(LLM llm, String... files) throws Exception {
        // The index method is set from the model's number, so the repository embeds with whichever
        // model the caller passes; newfile opens the upload dialog and btnok closes it, adding one
        // document row per uploaded file.
        h.run("open gai_repo_info", "set name kr", "set number kr", "set type qa", "set index_method " + llm.getNumber(), "click newfile");
        for (String f : files) {
            h.run("upload file_upload " + path(f));
        }
        h.run("click btnok");
    }

    /** An embedding model on a free port that answers a request only when a second one has come too (10 s at most); each vector is all ones. */
    private static String embeddingsTogether(LLM llm) throws IOException {
        // Each request thread waits here for a second request; when the 10 s timeout passes, the
        // exception is swallowed and the lone request is answered anyway.
        CyclicBarrier both = new CyclicBarrier(2);
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // HttpServer's default executor runs all exchanges on its single dispatcher thread, where
        // the first request would block the second until the barrier timed out; a pool lets both
        // wait on the barrier together.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Counts the input texts so that the reply holds one vector per text, each of the
            // model's dimension and filled with 1.
            int texts = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("input").size();
            try {
                both.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                // answered alone
            }
            byte[] out = JSON.toJSONString(Map.of("data", Collections.nCopies(texts,
                    Map.of("embedding", Collections.nCopies(llm.getDimension(), 1f))))).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/embeddings";
    }

    /** Waits for the repository's chunk task thread to end. */
    private static void awaitTask(long repo) throws InterruptedException {
        // The task thread is named "gai-repo-chunk-" plus the repository id; if no such thread is
        // alive the loop finds nothing and the method returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("gai-repo-chunk-" + repo)) {
                // The wait is capped at 20 s; a task still running after that is not reported
                // here, so later assertions see partial state.
                t.join(20000);
            }
        }
    }

    /**
     * The column name is joined into the SQL, so "fileid" queries ffileid and "repoid" queries
     * frepoid; ordering by fid keeps positions such as get(1) stable between calls.
     */
    private static List<Long> chunkIds(String column, long id) {
        return DB.query("select fid from t_gai_text_chunk where f" + column + "=? order by fid", id).stream()
                .map(r -> ((Number) r.get("fid")).longValue()).collect(Collectors.toList());
    }

    private static List<Long> search(String text, long repo) {
        // Embeds the text with the same model the repositories use, so the query vector is
        // comparable with the stored chunk vectors.
        List<Float> v = EmbeddingServiceFactory.getExecutor(ADA).embedding(List.of(text)).getVectorList().get(0);
        // Restricted to this one repository, which is why a second repository holding the same FAQ
        // chunks never appears in the results.
        return MilvusService.getExecutor(ADA).searchIds(v, List.of(repo));
    }

    private static boolean stored(String path) {
        // Opening a stream is used as the existence probe; any exception, not just a missing file,
        // counts as not stored, and try-with-resources closes the stream on success.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<DynamicObject> docs(long repo) {
        // Loads the saved record again, so the rows reflect what is stored, not what the open
        // editor currently shows.
        return BusinessDataServiceHelper.loadSingle(repo, "gai_repo_info").getDynamicObjectCollection("doc_manage");
    }

    @Test
    void editorChecksSavesFilesAndChunkTaskFillsChunksAndVectors() throws Exception {
        String out = h.run("open gai_repo_info");
        // The combo lists only embedding models that have an instance configured, so the chat
        // model must not appear in it.
        assertTrue(out.contains("combo index_method: [azure_embedding_ada_002:"), out);
        assertFalse(out.contains("azure_gpt_35"), out);
        // baidu_embedding_v1 has no instance, so choosing it brings up a confirm and the field is
        // cleared back to an empty string.
        out = h.run("set index_method baidu_embedding_v1");
        assertTrue(out.contains("confirm: 未配置索引方式"), out);
        assertEquals("", h.value("index_method"));
        // Clearing the organisation makes the save tip list all four required fields.
        h.run("set useorg \"\"");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 名称,编码,索引方式,使用组织,不能为空"));

        h.run("set name Policies", "set number P-1", "set type qa", "set index_method azure_embedding_ada_002",
                "set useorg 100000");
        assertTrue(h.run("click newfile").contains("form: gai_repo_upload_files"));
        // Row 0 is policy.txt and row 1 is faq.json; before the save, rows carry status E and a
        // path under tempfile/, and the json file gets source "html" while the txt file gets
        // "doc".
        h.run("upload file_upload " + path("policy.txt"), "upload file_upload " + path("faq.json"), "click btnok");
        assertEquals(2, h.host.current().getModel().getEntryRowCount("doc_manage"));
        assertEquals("E", h.value("file_status", 1));
        assertEquals("json", h.value("file_type", 1));
        assertEquals("html", h.value("file_source", 1));
        assertEquals("doc", h.value("file_source", 0));
        assertEquals("faq.json", h.value("file_name", 1));
        assertEquals(FAQ.length(), h.value("file_size", 1));
        assertTrue(((String) h.value("file_tmp_path", 1)).startsWith("tempfile/"));
        assertTrue(h.value("create_date", 1) != null);

        // Saving assigns a number with the GAI_REPO_INFO- prefix, moves row 0 to status A and
        // stores its file in the attachment service.
        assertTrue(h.run("item tbmain bar_save").contains("success:"));
        long id = (Long) h.value("id");
        assertTrue(((String) h.value("number")).startsWith("GAI_REPO_INFO-"));
        assertEquals("A", h.value("file_status", 0));
        assertTrue(stored((String) h.value("file_path", 0)));

        h.run("item tbmain bar_handle");
        // Status B is read straight after the click, while the task thread may still be running.
        assertEquals("B", HostRun.repoStatus(id));
        awaitTask(id);
        assertEquals("CC", HostRun.docStatus(id));
        long faqFile = docs(id).get(1).getLong("id");
        List<Long> faqChunks = chunkIds("fileid", faqFile);
        assertEquals(2, faqChunks.size());
        // 3 chunks in all: 1 from the policy text and 2 from the FAQ entries.
        assertEquals(3, chunkIds("repoid", id).size());
        // The query is the second FAQ question word for word, so the nearest chunk must be the FAQ
        // file's second chunk.
        assertEquals(faqChunks.get(1), search("Who approves travel expenses?", id).get(0));
        h.run("close", "open gai_repo_info pk=" + id);
        assertEquals("C", h.value("status"));

        // A kd_code_gen repository with a row retyped as txt is refused on save; the row keeps
        // status E and an id of 0 shows that no record was written.
        h.run("open gai_repo_info", "set name Code", "set number C-1", "set type kd_code_gen",
                "set index_method azure_embedding_ada_002", "click newfile", "upload file_upload " + path("faq.json"),
                "click btnok", "set file_type txt 0");
        assertTrue(h.run("item tbmain bar_save").contains("tip: 保存失败，知识库-代码生成类型"));
        assertEquals("E", h.value("file_status", 0));
        assertEquals(0L, h.value("id"));
    }

    @Test
    void docRowsAreViewedAndDeletedByTheirStatus() throws Exception {
        // broken.pdf cannot be read, so its row ends D while both readable files end C.
        long id = newRepo(ADA, "policy.txt", "faq.json", "broken.pdf");
        assertEquals("CCD", HostRun.docStatus(id));
        List<DynamicObject> docs = docs(id);
        // notes.md becomes row 3 and is never saved, so deleting it succeeds at once without a
        // confirm.
        h.run("open gai_repo_info pk=" + id, "click newfile", "upload file_upload " + path("notes.md"), "click btnok",
                "row doc_manage 3");
        assertTrue(h.run("click delentry").contains("success: 删除成功。"));
        assertEquals(3, h.host.current().getModel().getEntryRowCount("doc_manage"));

        h.run("row doc_manage 0");
        // Viewing the policy row opens the chunk form with one chunk row, matching the single
        // chunk that POLICY yields.
        assertTrue(h.run("click viewentry").contains("form: gai_repo_show_chunk {\"pageId\""));
        assertEquals(1, h.host.current().getModel().getEntryRowCount("chunk_info"));
        h.run("close", "row doc_manage 0");
        assertTrue(h.run("click delentry").contains("confirm: 文档数据将会被清理"));
        // Chunk ids are captured before the confirm is answered, so it can be checked afterwards
        // that their vectors are gone too.
        List<Long> policyChunks = chunkIds("fileid", docs.get(0).getLong("id"));
        h.run("answer Yes");
        assertTrue(chunkIds("fileid", docs.get(0).getLong("id")).isEmpty());
        assertFalse(search(POLICY, id).contains(policyChunks.get(0)));
        assertFalse(stored(docs.get(0).getString("file_path")));
        assertEquals("CD", HostRun.docStatus(id));

        // Answering No leaves the row in place; after the first deletion, row 1 is broken.pdf, so
        // the following Yes removes it and its stored file, leaving "C".
        h.run("row doc_manage 1", "click delentry", "answer No");
        assertEquals("CD", HostRun.docStatus(id));
        h.run("click delentry", "answer Yes");
        assertEquals("C", HostRun.docStatus(id));
        assertFalse(stored(docs.get(2).getString("file_path")));

        // Setting every row to F directly in the database makes the editor refuse both view and
        // delete, and the status stays F.
        DB.execute("update t_gai_repo_doc_manage set ffilestatus=? where fid=?", "F", id);
        h.run("close", "open gai_repo_info pk=" + id, "row doc_manage 0");
        assertTrue(h.run("click viewentry").contains("tip: 【知识库】当前文件任务运行中"));
        assertTrue(h.run("click delentry").contains("tip: 【知识库】当前文件任务运行中"));
        assertEquals("F", HostRun.docStatus(id));

        // With rows in status G, deleting the remaining FAQ row clears its chunks and stored file
        // and leaves the repository with no document rows.
        DB.execute("update t_gai_repo_doc_manage set ffilestatus=? where fid=?", "G", id);
        long faqFile = docs.get(1).getLong("id");
        h.run("close", "open gai_repo_info pk=" + id, "row doc_manage 0", "click delentry", "answer Yes");
        assertEquals("", HostRun.docStatus(id));
        assertTrue(chunkIds("fileid", faqFile).isEmpty());
        assertFalse(stored(docs.get(1).getString("file_path")));
    }

    @Test
    void listDeleteRemovesRepoDataThenRecords() throws Exception {
        long gone = newRepo(ADA, "policy.txt", "faq.json");
        long kept = newRepo(ADA, "faq.json");
        List<DynamicObject> goneDocs = docs(gone);
        // Deleting from the list removes the repository record, its chunks, its vectors and its
        // stored files, while the other repository's two chunks stay searchable.
        h.run("open gai_repo_info_list", "select " + gone, "item toolbarap tbldel");
        assertTrue(DB.query("select fid from t_gai_repo_info where fid=?", gone).isEmpty());
        assertTrue(chunkIds("repoid", gone).isEmpty());
        assertTrue(search("Who approves travel expenses?", gone).isEmpty());
        assertFalse(stored(goneDocs.get(0).getString("file_path")));
        assertFalse(stored(goneDocs.get(1).getString("file_path")));
        assertEquals(2, chunkIds("repoid", kept).size());
        assertEquals(2, search("Who approves travel expenses?", kept).size());
    }

    @Test
    void testFormEmbedsSearchesOneRepoAndDropsTheCollection() throws Exception {
        long repo = newRepo(ADA, "faq.json");
        // the same chunks in another repository must not be found
        newRepo(ADA, "faq.json");
        // The embedding button writes a text result with the vector after a prefix; cutting at the
        // first '[' leaves a JSON array whose length must equal the model's dimension.
        h.run("open gai_test", "set embedding_input \"hello world\"", "item toolbar button_embedding");
        String result = (String) h.value("text_result");
        assertEquals(ADA.getDimension(), JSON.parseArray(result.substring(result.indexOf('['))).size());

        h.run("set embedding_search_input \"who approves travel expenses\"");
        // Calls the host directly to skip HostRun.run's check for "exception:", since the output
        // here carries the missing-repoId error.
        assertTrue(h.host.run("item toolbar button_embedding_search").toString().contains("repoId必须输入"));
        h.run("set bigint_repoid " + repo, "item toolbar button_embedding_search");
        result = (String) h.value("text_result");
        List<Long> ids = JSON.parseArray(result.substring(result.indexOf('[')), Long.class);
        assertEquals(chunkIds("repoid", repo).get(1), ids.get(0));
        // Sorted, the ids equal exactly this repository's chunk ids, none from the duplicate
        // repository.
        assertEquals(chunkIds("repoid", repo), ids.stream().sorted().collect(Collectors.toList()));

        h.run("item toolbar bt_search_collection_name");
        assertEquals("gai_azure_embedding_ada_002", h.value("collection_name"));
        // Dropping the collection is confirmed both by the form's text and by asking Milvus
        // whether the collection still exists.
        h.run("item toolbar bt_del_collection_name");
        assertTrue(((String) h.value("text_result")).contains("删除成功"));
        assertFalse(MilvusClientFactory.getClient().hasCollection(HasCollectionParam.newBuilder()
                .withCollectionName("gai_azure_embedding_ada_002").build()).getData());
    }

    @Test
    void promptTestFormChunksFilesListsRepoChunksAndSetsStatuses() throws Exception {
        long repo = newRepo(ADA, "policy.txt", "faq.json");
        // The repository number is read from the editor newRepo left open, for the status-reset
        // button later in the test.
        String number = (String) h.value("number");
        // bar_chunk_service chunks the repository's stored files in row order, so the third chunk
        // is the second FAQ entry.
        h.run("open gai_prompt_test", "set repo " + repo, "item toolbar bar_chunk_service");
        JSONArray chunks = JSON.parseArray((String) h.value("out"));
        assertEquals(3, chunks.size());
        assertTrue(chunks.getJSONObject(2).getString("content").contains("Your manager approves"));
        h.run("item toolbar bar_files");
        JSONArray files = JSON.parseArray((String) h.value("out"));
        assertEquals(List.of("policy.txt", "faq.json"), List.of(files.getJSONObject(0).getString("fileName"),
                files.getJSONObject(1).getString("fileName")));

        // Three attachments are chunked; two results come back, and the second, with seq 2, is the
        // PDF split into one chunk per page.
        h.run("upload att " + path("notes.md"), "upload att " + path("data.csv"), "upload att " + path("two.pdf"),
                "item toolbar bar_chunk");
        JSONArray outs = JSON.parseArray((String) h.value("out"));
        assertEquals(2, outs.size());
        assertEquals(2, outs.getJSONObject(1).getIntValue("seq"));
        JSONArray pages = outs.getJSONObject(1).getJSONArray("chunks");
        assertEquals("Page two", pages.getJSONObject(1).getString("content"));
        assertEquals(2, pages.getJSONObject(1).getIntValue("pageId"));

        // embadding_reload finds the repository by number and writes the repository status and
        // every document status from the two fields.
        h.run("set repo_number " + number, "set repo_status D", "set repo_doc_status G", "item toolbar embadding_reload");
        assertEquals("D", HostRun.repoStatus(repo));
        assertEquals("GG", HostRun.docStatus(repo));
        // With every row set to G, the handle button runs the chunk task again, and every search
        // hit must be one of the repository's own chunk ids.
        h.run("open gai_repo_info pk=" + repo, "item tbmain bar_handle");
        awaitTask(repo);
        assertTrue(chunkIds("repoid", repo).containsAll(search(chunks.getJSONObject(2).getString("content"), repo)));
    }

    @Test
    void promptWithReposShowsTheirTotalsAndPlaygroundAnswerCarriesChunks() throws Exception {
        long repo = newRepo(ADA, "policy.txt", "faq.json");
        // advconbaritemap2 adds a repository row; choosing the repository fills its document total
        // and type into that row.
        h.run("open gai_prompt", "set number PR-kr", "set name kr", "set language_model azure_gpt_35",
                "set model_style balance", "set prompt_tag Answer.", "item advcontoolbarap2 advconbaritemap2",
                "set repoid " + repo + " 0");
        assertEquals(2, h.value("doc_total", 0));
        assertEquals("qa", h.value("repotype", 0));
        // a row whose repository is cleared is kept without one, and the prompt still opens and runs
        h.run("item advcontoolbarap2 advconbaritemap2", "set repoid " + repo + " 1", "set repoid \"\" 1");
        h.run("item tbmain bar_save");
        // The view the last command ran on is the saved prompt, so its id reopens the same record.
        h.run("close", "open gai_prompt pk=" + h.view.getModel().getValue("id"));
        assertEquals(2, h.value("doc_total", 0));
        // The printed exchange must hold both the retrieved FAQ answer and the user's question, so
        // the reopened prompt's repository is searched for the chat request.
        String out = h.run("event gai_gpt_playground playgroundChat {\"stream\":false,\"promptTemplate\":\"Answer.\","
                + "\"input\":\"who approves travel expenses\",\"llm\":\"azure_gpt_35\",\"llmStyle\":\"balance\",\"variableMap\":{}}");
        assertTrue(out.contains("Your manager approves travel expenses.") && out.contains("user: who approves"), out);
    }

    @Test
    void chunkTaskMarksFailuresAndRetriesThemWithoutDuplicateChunks() throws Exception {
        // A second embedding model gives a collection that does not exist yet, so both tasks below
        // reach collection creation together.
        LLM llm = LLM.AZURE_EMBEDDING_ADA_002_NEW;
        // two tasks that embed at the same moment, while the model's collection does not exist yet, both end C
        HostRun.instance(llm, embeddingsTogether(llm));
        // The first repository is only saved; the second is started, and then "go" returns to the
        // first editor and starts it, so two tasks run at once and both wait on the barrier.
        openRepo(llm, "policy.txt");
        h.run("item tbmain bar_save");
        long first = (Long) h.value("id");
        openRepo(llm, "faq.json");
        h.run("item tbmain bar_handle");
        long second = (Long) h.value("id");
        h.run("close", "go gai_repo_info", "item tbmain bar_handle");
        awaitTask(first);
        awaitTask(second);
        assertEquals("CC", HostRun.docStatus(first) + HostRun.docStatus(second));

        // Pointing the model at an unknown path makes embedding fail: the policy row ends G and
        // broken.pdf D, while its one chunk row is still stored.
        HostRun.instance(llm, HostRun.aiUrl("/nope"));
        long id = newRepo(llm, "policy.txt", "broken.pdf");
        assertEquals("GD", HostRun.docStatus(id));
        assertEquals(1, chunkIds("repoid", id).size());
        // the task check marks the repo D on the first reopen, which enables a retry on the next
        h.run("close", "open gai_repo_info pk=" + id, "close");
        assertTrue(h.run("open gai_repo_info pk=" + id).contains("enable true: bar_handle,bar_save"));

        // With the working path restored, the retry turns G into C but still leaves one chunk row,
        // so a retried file does not add a second copy of its chunks.
        HostRun.instance(llm, HostRun.aiUrl("/embeddings"));
        h.run("item tbmain bar_handle");
        awaitTask(id);
        assertEquals("CD", HostRun.docStatus(id));
        assertEquals(1, chunkIds("repoid", id).size());
    }

    @Test
    void textIsCutAtParagraphsIntoChunksOfAtMost500Characters() throws Exception {
        // A repository saved directly with a unique nanoTime number, only to give the prompt test
        // form something to select.
        long repo = HostRun.save("gai_repo_info", "number", "R" + System.nanoTime(), "name", "r");
        // 300 a's, a blank line, 150 b's, a whitespace-only line, then 1200 c's: a and b join into
        // one chunk of 452 characters, adding the c paragraph would pass 500, so it is cut into
        // 500, 500 and 200.
        file("long.txt", "a".repeat(300) + "\n\n" + "b".repeat(150) + "\n \n" + "c".repeat(1200));
        h.run("open gai_prompt_test", "set repo " + repo, "upload att " + path("long.txt"), "item toolbar bar_chunk");
        JSONArray chunks = JSON.parseArray((String) h.value("out")).getJSONObject(0).getJSONArray("chunks");
        assertEquals(List.of("a".repeat(300) + "\n\n" + "b".repeat(150), "c".repeat(500), "c".repeat(500), "c".repeat(200)),
                chunks.stream().map(c -> ((JSONObject) c).getString("content")).collect(Collectors.toList()));
        // Chunk order is counted from 1, so the fourth chunk has order 4.
        assertEquals(4, chunks.getJSONObject(3).getIntValue("order"));
    }
}
