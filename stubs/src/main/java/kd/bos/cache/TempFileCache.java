// Host platform stand-in: the temporary file cache, on a local folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Host stand-in: temporary files (uploads before they are kept), in the folder "temp" under the
 * setting gai.file.dir. A url is "tempfile/&lt;random&gt;/&lt;name&gt;".
 */
public class TempFileCache {

    TempFileCache() {
    }

    /**
     * Stores the content and returns its url. The stand-in does not expire files.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        try {
            Path file = file(url);
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        try {
            Path file = file(url);
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String url) {
        Path root = Paths.get(System.getProperty("gai.file.dir", System.getProperty("java.io.tmpdir") + "/gai-files"), "temp").normalize();
        Path file = root.resolve(url.replaceFirst("^tempfile/", "")).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("bad url " + url);
        }
        return file;
    }
}
