// Host platform stand-in: string checks (the kd.bos.util variant).
package kd.bos.util;

/**
 * Host stand-in: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
