// Host platform stand-in: the platform's IGPTService (finds and runs operation classes).
package kd.bos.gpt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Host stand-in: the platform service that checks and runs classes implementing IGPTAction or
 * IGPTFormAction.
 */
public class IGPTService {

    /**
     * {status: 1 when the class loads else 0, type: "IGPTAction", "IGPTFormAction" or ""}.
     */
    public Map<String, Object> getObject(String className) {
        Map<String, Object> ret = new HashMap<>();
        try {
            Class<?> cls = Class.forName(className);
            ret.put("status", 1);
            ret.put("type", IGPTAction.class.isAssignableFrom(cls) ? "IGPTAction"
                    : IGPTFormAction.class.isAssignableFrom(cls) ? "IGPTFormAction" : "");
        } catch (ClassNotFoundException | LinkageError e) {
            ret.put("status", 0);
            ret.put("type", "");
        }
        return ret;
    }

    /**
     * Runs the action on a new instance of the class: the output map of an IGPTAction, or the
     * action list of an IGPTFormAction.
     */
    public Object invokeAction(String className, String action, Map<String, String> params) {
        Object obj;
        try {
            obj = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + className + ": " + e);
        }
        if (obj instanceof IGPTAction) {
            return ((IGPTAction) obj).invokeAction(action, params);
        }
        if (obj instanceof IGPTFormAction) {
            return ((IGPTFormAction) obj).invokeAction(action, params);
        }
        throw new KDBizException(className + " implements neither IGPTAction nor IGPTFormAction");
    }
}
