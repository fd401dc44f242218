// Host platform stand-in: the logger factory.
package kd.bos.logging;

/**
 * Host stand-in: gives a logger named after a class.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
