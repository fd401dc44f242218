// Host platform stand-in: the attachment service.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Host stand-in: moves uploads from the temporary file cache to the attachment file service.
 */
public class AttachmentServiceHelper {

    /**
     * Copies the temporary file to /appId/entity/pk/fileName in the attachment file service;
     * returns that path. The temporary file is kept.
     */
    public static String saveTempToFileService(String tmpUrl, String appId, String entity, Object pk, String fileName) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tmpUrl)) {
            String path = "/" + appId + "/" + entity + "/" + pk + "/" + fileName;
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
