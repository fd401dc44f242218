// Host platform stand-in: FormMeta.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * A form's or entity's metadata, read from metadata/&lt;id&gt;.json on the class
 * path: its kind (bill, list, form), business app, plug-ins, entity, controls, operations and seed
 * rows.
 */
public class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public String id;

    public String kind;

    public String app;

    public List<String> plugins = new ArrayList<>();

    /** The entity the form edits: its own id, or the listed entity of a list. */
    public String entityId;

    public String table;

    public Map<String, ControlMeta> controls = new LinkedHashMap<>();

    public Map<String, OpMeta> operations = new LinkedHashMap<>();

    public List<JSONObject> rows = new ArrayList<>();

    private JSONObject json;

    private MainEntityType entityType;

    public static class ControlMeta {
        public String type;
        public String op;
        public Map<String, String> items = new LinkedHashMap<>();
    }

    public static class OpMeta {
        public String type;
        public String entry;
    }

    /**
     * The metadata of this id, or null when there is none.
     */
    public static FormMeta get(String id) {
        return CACHE.computeIfAbsent(id, FormMeta::read);
    }

    private static FormMeta read(String id) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            FormMeta meta = new FormMeta();
            meta.json = json;
            meta.id = id;
            meta.kind = json.getString("kind") == null ? "form" : json.getString("kind");
            meta.app = json.getString("app");
            meta.table = json.getString("table");
            meta.entityId = json.getString("entity") == null ? id : json.getString("entity");
            if (json.getJSONArray("plugins") != null) {
                meta.plugins = json.getJSONArray("plugins").toJavaList(String.class);
            }
            JSONObject controls = json.getJSONObject("controls");
            if (controls != null) {
                for (String key : controls.keySet()) {
                    JSONObject c = controls.getJSONObject(key);
                    ControlMeta cm = new ControlMeta();
                    cm.type = c.getString("type");
                    cm.op = c.getString("op");
                    JSONObject items = c.getJSONObject("items");
                    if (items != null) {
                        for (String item : items.keySet()) {
                            cm.items.put(item, items.getString(item));
                        }
                    }
                    meta.controls.put(key, cm);
                }
            }
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) {
                    meta.operations.put(key, ops.getObject(key, OpMeta.class));
                }
            }
            JSONArray rows = json.getJSONArray("rows");
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    meta.rows.add(rows.getJSONObject(i));
                }
            }
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The type of the form's entity (for a list, of the listed entity).
     */
    public synchronized MainEntityType getEntityType() {
        if (!entityId.equals(id)) {
            return get(entityId).getEntityType();
        }
        if (entityType == null) {
            MainEntityType type = new MainEntityType(id, table);
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String name : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(name);
                    EntryType et = new EntryType(name, entry.getString("table"));
                    addFields(et.getProperties(), entry.getJSONObject("fields"));
                    type.getEntries().put(name, et);
                }
            }
            addFields(type.getProperties(), json.getJSONObject("fields"));
            for (EntryType et : type.getEntries().values()) {
                type.getProperties().put(et.getName(), new FieldProp(et.getName(), "entry", null, et));
            }
            entityType = type;
        }
        return entityType;
    }

    private static void addFields(Map<String, FieldProp> props, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object f = fields.get(name);
            if (f instanceof JSONObject) {
                JSONObject fo = (JSONObject) f;
                props.put(name, new FieldProp(name, fo.getString("type"), fo.get("default"), null));
            } else {
                props.put(name, new FieldProp(name, f.toString(), null, null));
            }
        }
    }

    /**
     * The type of the named field of the form's entity or of one of its entries, or null.
     */
    public FieldProp findField(String key) {
        MainEntityType type = getEntityType();
        FieldProp prop = type.getProperty(key);
        if (prop != null) {
            return prop;
        }
        for (EntryType et : type.getEntries().values()) {
            if (et.getProperty(key) != null) {
                return et.getProperty(key);
            }
        }
        return null;
    }
}
