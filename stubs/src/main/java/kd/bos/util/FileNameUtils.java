// Host platform stand-in: file-service path names.
package kd.bos.util;

import java.util.UUID;

/**
 * Host stand-in: builds file-service paths.
 */
public class FileNameUtils {

    /**
     * A unique path for a bill image: /tenant/account/entity/&lt;random&gt;/fileName.
     */
    public static String getBillImageFileName(String tenantId, String accountId, String entity, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + entity + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }
}
