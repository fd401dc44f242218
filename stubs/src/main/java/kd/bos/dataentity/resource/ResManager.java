// Host platform stand-in: the text resource manager.
package kd.bos.dataentity.resource;

/**
 * Host stand-in: returns the given text.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
