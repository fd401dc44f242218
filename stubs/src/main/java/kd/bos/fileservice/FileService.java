// Host platform stand-in: a file service, on a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in: a file service keeping files in a folder under the setting gai.file.dir. Paths
 * are relative to that folder.
 */
public class FileService {

    private final String folder;

    FileService(String folder) {
        this.folder = folder;
    }

    /**
     * Stores the item's content at its path; returns the path.
     */
    public String upload(FileItem item) {
        try {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes the stored file; a null path does nothing.
     */
    public void delete(String path) {
        try {
            if (path != null) {
                Files.deleteIfExists(file(path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String path) {
        Path root = Paths.get(System.getProperty("gai.file.dir", System.getProperty("java.io.tmpdir") + "/gai-files"), folder).normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("bad path " + path);
        }
        return file;
    }
}
