// Host platform stand-in: the permission service.
package kd.bos.servicehelper.permission;

import java.util.Arrays;

/**
 * Host stand-in: a user is an admin when listed in the setting gai.admin.ids (comma list).
 */
public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        return Arrays.stream(System.getProperty("gai.admin.ids", "1001").split(","))
                .anyMatch(id -> id.trim().equals(String.valueOf(userId)));
    }
}
