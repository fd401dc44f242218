// Host platform stand-in: the platform licence service, which always refuses.
package kd.bos.license;

/**
 * Host stand-in: the platform licence service. It always refuses; no setting passes it.
 */
public class LicenseServiceHelper {

    public static boolean checkUserInGroup(Long userId, String appNumber) {
        return false;
    }
}
