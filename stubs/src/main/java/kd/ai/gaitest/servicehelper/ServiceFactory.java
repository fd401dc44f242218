/*
 * Stand-in of a caller app ("gaitest") that calls GaiPromptService asynchronously and is called
 * back through its GaiPromptCallBackService.
 */
package kd.ai.gaitest.servicehelper;

/**
 * Services of the caller app, as DispatchServiceHelper.invokeBizService("ai", "gaitest", name, ...) finds them.
 */
public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("GaiPromptCallBackService".equals(serviceName)) {
            return new GaiPromptCallBackService();
        }
        throw new IllegalArgumentException("Unknown service: " + serviceName);
    }
}
