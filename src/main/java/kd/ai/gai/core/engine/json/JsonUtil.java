/*
 * Turns a Flow into Base64 text and back again. Writing builds an ordered JSON object from the
 * flow's id, nodeSeq, start, end and actions. Each action gets a kind tag from kindOf, then the
 * whole object is serialised and encoded. Reading decodes and parses that text, rebuilds the
 * scalar fields, and binds each action to the class that classOf picks from its tag. kindOf and
 * classOf must list the same action classes and strings: an action class known to only one of them
 * makes writing or reading throw.
 */
package kd.ai.gai.core.engine.json;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Start;

/**
 * Writes a Flow as Base64 of its UTF-8 JSON and reads it back. Each action carries a "kind" field
 * (llm, plugin, message) that picks its class when read.
 */
public class JsonUtil {

    private static final String KIND = "kind";

    public static String toBase64String(Flow flow) {
        // The ordered flag makes fastjson keep insertion order, so the text always lists id,
        // nodeSeq, start, end, actions in that order.
        JSONObject json = new JSONObject(true);
        json.put("id", flow.getId());
        json.put("nodeSeq", flow.getNodeSeq());
        json.put("start", JSON.toJSON(flow.getStart()));
        json.put("end", JSON.toJSON(flow.getEnd()));
        JSONArray actions = new JSONArray();
        for (Action action : flow.actionList()) {
            // The cast relies on a bean converting to a JSONObject. The kind tag is added to this
            // converted copy, not to the action itself.
            JSONObject item = (JSONObject) JSON.toJSON(action);
            item.put(KIND, kindOf(action));
            actions.add(item);
        }
        json.put("actions", actions);
        // A mapper or var used twice is written out twice, never as a "$ref".
        String text = JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect);
        // The basic Base64 alphabet is used here, and fromBase64String decodes with the matching
        // basic decoder.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static Flow fromBase64String(String base64) {
        // Text that is not valid basic Base64 makes the decoder throw IllegalArgumentException
        // before any JSON is read.
        String text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        JSONObject json = JSON.parseObject(text);
        Flow flow = new Flow();
        // getLongValue and getIntValue return 0 when the key is absent.
        flow.setId(json.getLongValue("id"));
        flow.setNodeSeq(json.getIntValue("nodeSeq"));
        flow.setStart(read(json.getJSONObject("start"), Start.class));
        flow.setEnd(read(json.getJSONObject("end"), End.class));
        JSONArray actions = json.getJSONArray("actions");
        // With no actions array, nothing is added to the flow's action list.
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                JSONObject item = actions.getJSONObject(i);
                // Actions are appended in array order, so the list order written by toBase64String
                // is kept.
                flow.actionList().add(read(item, classOf(item.getString(KIND))));
            }
        }
        return flow;
    }

    /**
     * The object is turned back into text so that it can be bound with SupportNonPublicField. A
     * null object, such as an absent start or end, gives null instead of throwing.
     */
    private static <T> T read(JSONObject json, Class<T> type) {
        // Var keeps name, type and desc without setters, so private fields are filled directly.
        return json == null ? null : JSON.parseObject(json.toJSONString(), type, Feature.SupportNonPublicField);
    }

    private static String kindOf(Action action) {
        if (action instanceof LLMAction) {
            return "llm";
        }
        if (action instanceof JavaPluginAction) {
            return "plugin";
        }
        if (action instanceof MessageAction) {
            return "message";
        }
        // Checks run in order, so a class extending LLMAction is tagged llm and read back as a
        // plain LLMAction.
        throw new IllegalArgumentException("unknown action " + action.getClass().getName());
    }

    private static Class<? extends Action> classOf(String kind) {
        // String.valueOf turns a missing kind into "null", which reaches the default branch
        // instead of failing in the switch.
        switch (String.valueOf(kind)) {
            case "llm":
                return LLMAction.class;
            case "plugin":
                return JavaPluginAction.class;
            case "message":
                return MessageAction.class;
            default:
                throw new IllegalArgumentException("unknown action kind " + kind);
        }
    }
}
