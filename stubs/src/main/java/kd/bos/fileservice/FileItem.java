// Host platform stand-in: a file to upload to a file service.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Host stand-in: a file to upload: its path in the file service and its content.
 */
public class FileItem {

    private final String path;

    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
