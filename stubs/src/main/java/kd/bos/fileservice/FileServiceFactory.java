// Host platform stand-in: the file service factory.
package kd.bos.fileservice;

/**
 * Host stand-in: the image and attachment file services (folders "image" and "attachment" under
 * the setting gai.file.dir).
 */
public class FileServiceFactory {

    private static final FileService IMAGE = new FileService("image");

    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getImageFileService() {
        return IMAGE;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
