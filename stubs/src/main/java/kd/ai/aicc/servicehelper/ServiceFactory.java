/*
 * Stand-in of the AICC app's micro-service factory (the app that keeps model instances).
 */
package kd.ai.aicc.servicehelper;

/**
 * Services of the AICC app, as DispatchServiceHelper.invokeBizService("ai", "aicc", name, ...) finds them.
 */
public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("AiccService".equals(serviceName)) {
            return new AiccService();
        }
        throw new IllegalArgumentException("Unknown service: " + serviceName);
    }
}
