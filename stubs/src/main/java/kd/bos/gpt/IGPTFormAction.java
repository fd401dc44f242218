// Host platform stand-in: the interface of an operation that returns actions for the business page.
package kd.bos.gpt;

import java.util.List;
import java.util.Map;

/**
 * Host stand-in: an operation returning actions for the business page.
 */
public interface IGPTFormAction {

    List<Map<String, Object>> invokeAction(String action, Map<String, String> params);
}
