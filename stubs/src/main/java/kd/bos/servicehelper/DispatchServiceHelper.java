// Host platform stand-in: the micro-service dispatcher.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.gpt.IGPTService;

/**
 * Host stand-in: calls an app's micro-service: kd.&lt;cloud&gt;.&lt;app&gt;.servicehelper.ServiceFactory
 * .getService(service) gives the service object, whose public method is found by name and
 * argument count.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object svc;
        try {
            Class<?> factory = Class.forName("kd." + cloud + "." + app + ".servicehelper.ServiceFactory");
            svc = factory.getMethod("getService", String.class).invoke(null, service);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service factory for " + cloud + "." + app + ": " + e);
        }
        return invoke(svc, method, args);
    }

    /**
     * Calls one of the platform's own services (IGPTService), for any app.
     */
    public static Object invokeBOSService(String appId, String service, String method, Object... args) {
        // Only IGPTService is served in this stub; any other service name throws KDBizException,
        // whereas the platform's dispatcher also reaches its other platform services.
        if (!"IGPTService".equals(service)) {
            throw new KDBizException("no platform service " + service);
        }
        return invoke(new IGPTService(), method, args);
    }

    private static Object invoke(Object svc, String method, Object[] args) {
        for (Method m : svc.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(svc, args);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.toString());
                }
            }
        }
        throw new KDBizException("no method " + method + " with " + args.length + " arguments in " + svc.getClass().getName());
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable c = e.getCause();
        if (c instanceof Error) {
            throw (Error) c;
        }
        return c instanceof RuntimeException ? (RuntimeException) c : new KDBizException(String.valueOf(c));
    }
}
