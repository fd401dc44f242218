// Host platform stand-in: exception helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Host stand-in: exception helpers.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
