/*
 * Stand-in of a caller app's callback service for GaiPromptService's async calls: it prints and
 * keeps what it receives.
 */
package kd.ai.gaitest.servicehelper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the answers of async prompt calls.
 */
public class GaiPromptCallBackService {

    private static final List<Object> RECEIVED = new ArrayList<>();

    public void notify(Object result) {
        System.out.println("GaiPromptCallBackService.notify: " + JSON.toJSONString(result));
        synchronized (RECEIVED) {
            RECEIVED.add(result);
        }
    }

    /** A copy of everything received so far, oldest first. */
    public static List<Object> getReceived() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }
}
