package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import kd.bos.mvc.FormView;
import standin.AiServer;
import standin.Host;
import standin.MilvusServer;

/**
 * Test helper: drives forms through the runner as a user would, and starts the stand-in servers
 * once per test run on free ports.
 */
class HostRun {

    private static AiServer ai;

    private static MilvusServer milvus;

    final Host host = new Host();

    /** The view the last command ran on, kept after it closes. */
    FormView view;

    /**
     * Starts AiServer and MilvusServer once and points the settings at them.
     */
    static synchronized void startServers() throws Exception {
        if (ai == null) {
            ai = AiServer.start(0);
            milvus = MilvusServer.start(0);
            System.setProperty("gai.ocr.url", "http://localhost:" + ai.getPort() + "/ocr");
            System.setProperty("gai.milvus.port", String.valueOf(milvus.getPort()));
        }
    }

    static String aiUrl(String path) {
        return "http://localhost:" + ai.getPort() + path;
    }

    /**
     * Runs the commands; returns what they printed, and fails on an exception.
     */
    String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            view = line.startsWith("open") ? view : host.current();
            for (String s : host.run(line)) {
                out.append(s).append('\n');
            }
        }
        assertFalse(out.toString().contains("exception:"), out.toString());
        view = host.current() != null && !host.current().isClosed() ? host.current() : view;
        return out.toString();
    }

    Object value(String key) {
        return host.current().getModel().getValue(key);
    }

    Object value(String key, int row) {
        return host.current().getModel().getValue(key, row);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> returned() {
        return (Map<String, Object>) view.getReturnData();
    }
}
