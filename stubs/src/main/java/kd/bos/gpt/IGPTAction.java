// Host platform stand-in: the interface of a server-side operation a flow can run.
package kd.bos.gpt;

import java.util.Map;

/**
 * Host stand-in: an operation run on the server; returns its output variables.
 */
public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
