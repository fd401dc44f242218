/*
 * Maps a service name to a new instance of its class, so every call returns a fresh object.
 */
package kd.ai.gai.servicehelper;

import kd.ai.gai.core.service.GaiPromptService;
import kd.ai.gai.core.service.GaiService;

/**
 * The gai app's micro-services, as DispatchServiceHelper.invokeBizService("ai", "gai", name, ...)
 * finds them.
 */
public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        switch (serviceName) {
            case "GaiPromptService":
                return new GaiPromptService();
            case "GaiService":
                return new GaiService();
            default:
                // Names are matched exactly, case included; any other name throws.
                throw new IllegalArgumentException("Unknown service: " + serviceName);
        }
    }
}
