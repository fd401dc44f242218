/*
 * Drives the gai forms through HostRun commands (open, set, click, upload, row, item) and checks
 * what each form shows, returns or stores.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;

/**
 * The dialog forms, the chunk viewer and the repository task check, driven through the runner.
 */
class HostFormsTest {

    @TempDir
    File dir;

    private final HostRun h = new HostRun();

    /**
     * Each model dialog returns a map whose authType depends on the dialog, and required fields
     * block closing.
     */
    @Test
    void instanceDialogsReturnTheirMapAndCheckRequiredFields() throws Exception {
        h.run("open gai_gpt_assistant_azure id=\"7\" url=\" http://h:1/chat \" name=\" az \" qps=\"3\"");
        // The stored key is shown masked, and the mask itself is returned when it is not edited.
        assertEquals("******", h.value("gai_instant_key"));
        h.run("click ok");
        Map<String, Object> azure = h.returned();
        assertTrue(h.view.isClosed());
        assertEquals("APIKEY", azure.get("authType"));
        // The spaces around url and name are trimmed, id comes back as a Long and qps as an
        // Integer.
        assertEquals("http://h:1/chat", azure.get("url"));
        assertEquals("az", azure.get("name"));
        assertEquals(7L, azure.get("id"));
        assertEquals(3, azure.get("qps"));
        assertEquals("******", azure.get("key"));

        h.run("open gai_gpt_assistant_kingdee id=\"0\" url=\"http://k\" name=\"kd\" qps=\"1\"", "click ok");
        assertEquals("NONE", h.returned().get("authType"));
        h.run("open gai_gpt_assistant_ali id=\"0\" url=\"http://a\" name=\"\" qps=\"1\"");
        // An empty name prints a tip and leaves the dialog open with nothing returned.
        String out = h.run("click ok");
        assertTrue(out.contains("tip:"), out);
        assertFalse(h.view.isClosed());
        h.run("set gai_instant_key k1", "set gai_instant_name ali", "click ok");
        assertEquals("OAUTHTOKEN", h.returned().get("authType"));
        assertEquals("k1", h.returned().get("key"));

        h.run("open gai_gpt_assistant_baidu id=\"9\" url=\"http://b\" name=\"bd\" qps=\"2\" clientId=\"c1\"");
        // The client id is shown as is, while the secret key is masked.
        assertEquals("c1", h.value("gai_instant_clientid"));
        assertEquals("******", h.value("gai_instant_secretkey"));
        h.run("set gai_instant_clientid \"\"");
        // Clearing the client id blocks ok with a tip naming that field.
        assertTrue(h.run("click ok").contains("tip: 请输入clientId。"));
        h.run("set gai_instant_clientid c2", "click ok");
        assertEquals("BAIDU", h.returned().get("authType"));
        assertEquals("c2", h.returned().get("clientId"));
        // Exit closes the dialog without return data.
        h.run("open gai_gpt_assistant_baidu id=\"9\" url=\"http://b\" name=\"bd\" qps=\"2\" clientId=\"c1\"", "click exit");
        assertTrue(h.view.isClosed());
        assertEquals(null, h.view.getReturnData());
    }

    @Test
    void uploadDialogChecksTypeAndSizeAndReturnsAttachments() throws Exception {
        File txt = new File(dir, "a.txt");
        File json = new File(dir, "a.json");
        File big = new File(dir, "big.json");
        Files.writeString(txt.toPath(), "text");
        Files.writeString(json.toPath(), "[1]");
        // One byte over 5 MiB, so the size check rejects it.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024 + 1]);
        h.run("open gai_repo_upload_files type=kd_code_gen");
        // Under type kd_code_gen a txt file is rejected by its type.
        assertTrue(h.run("upload file_upload " + txt).contains("上传的文件类型有误"));
        assertTrue(h.run("upload file_upload " + big).contains("tip:"));
        h.run("upload file_upload " + json, "click btnok");
        List<Map<String, Object>> files = (List<Map<String, Object>>) h.view.getReturnData();
        assertEquals(1, files.size());
        Map<String, Object> f = files.get(0);
        assertEquals("a.json", f.get("name"));
        assertEquals("json", f.get("type"));
        // The size is the file's byte count: "[1]" is 3 bytes.
        assertEquals(3, f.get("size"));
        assertTrue(f.get("url") instanceof String && f.get("createdate") instanceof Long);
    }

    @Test
    void settingsFormReceivesToolbarClicks() throws Exception {
        // A toolbar click must not close the settings form or switch away from it.
        h.run("open gai_setting", "item toolbarap bar_save");
        assertEquals("gai_setting", h.host.current().getFormShowParameter().getFormId());
    }

    @Test
    void chunkViewerListsChunksInOrderAndShowsContent() throws Exception {
        long repo = DB.genGlobalLongId();
        // The rows are saved out of order and a row for file 6 is added, so the viewer must both
        // filter and sort.
        chunk(repo, 5L, 2, 1, "second page");
        chunk(repo, 5L, 1, 2, "first page b");
        chunk(repo, 5L, 1, 1, "first page a");
        chunk(repo, 6L, 1, 1, "other file");
        h.run("open gai_repo_show_chunk showRepoId=" + repo + " showFileId=5");
        assertEquals(3, h.host.current().getModel().getEntryRowCount("chunk_info"));
        // The third row shows 3 although its stored order is 1, so chunk_order is the row's
        // position: (page 1, order 1), (1, 2), (2, 1) become 1, 2, 3.
        assertEquals(3, h.value("chunk_order", 2));
        h.run("row chunk_info 0");
        assertEquals("first page a", h.value("chunk_content"));
        h.run("row chunk_info 2");
        assertEquals("second page", h.value("chunk_content"));
    }

    private static void chunk(long repo, long file, int page, int order, String text) {
        HostRun.save("gai_text_chunk", "repoid", repo, "fileid", file, "pageid", page, "order", order, "content", text, "content_tag", text);
    }

    /**
     * Saves a repository with status B and one doc_manage row per given status.
     */
    private static long repo(String... docStatus) {
        return HostRun.save("gai_repo_info", "number", "R" + System.nanoTime(), "name", "repo", "status", "B",
                "doc_manage", Stream.of(docStatus).map(s -> Map.of("file_status", s)).collect(Collectors.toList()));
    }

    @Test
    void taskCheckTurnsTheRepoFailedDoneOrTimedOut() throws Exception {
        // Any failed document makes the check set the repository to D and disable handling and
        // saving, even while another document is still in B.
        long failed = repo("C", "D", "B");
        String out = h.run("open gai_repo_info pk=" + failed);
        assertTrue(out.contains("enable false: bar_handle,bar_save"), out);
        assertEquals("D", HostRun.repoStatus(failed));

        // When every document is C, the repository turns C in both the database and the form.
        long done = repo("C", "C");
        h.run("open gai_repo_info pk=" + done);
        assertEquals("C", HostRun.repoStatus(done));
        assertEquals("C", h.value("status"));

        // B and F documents within the time limit keep the repository running as B.
        long running = repo("C", "B", "F");
        h.run("open gai_repo_info pk=" + running);
        assertEquals("B", HostRun.repoStatus(running));
        // Setting the modify time back 31 minutes makes the next open treat the task as timed out.
        DB.execute("update t_gai_repo_info set fmodifytime=? where fid=?",
                new Timestamp(new Date().getTime() - 31 * 60 * 1000L), running);
        h.run("open gai_repo_info pk=" + running);
        assertEquals("D", HostRun.repoStatus(running));
        // On timeout, a B document becomes D and an F document becomes G, while C stays.
        assertEquals("CDG", HostRun.docStatus(running));
    }
}
