// Host platform stand-in: the text resource manager.
package kd.bos.dataentity.resource;

/**
 * Host stand-in: returns the given text (formatted with the arguments, if any).
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
