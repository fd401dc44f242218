// Host platform stand-in: the business data service (loading records).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: loads full records: header, entry rows in order, and each basedata field as the
 * referenced record's header (its own basedata fields left empty).
 */
public class BusinessDataServiceHelper {

    /**
     * The record with this primary key (a number or its text), or null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        synchronized (DB.class) {
            return load(type, pk, true);
        }
    }

    /**
     * The full records matching the filters (all fields are loaded).
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, "id", filters).stream()
                .map(o -> loadSingle(o.get("id"), entity)).toArray(DynamicObject[]::new);
    }

    /**
     * The records found, keyed by the given primary keys.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, entity);
            if (o != null) {
                map.put(pk, o);
            }
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private static DynamicObject load(MainEntityType type, Object pk, boolean full) {
        if (pk == null || type.getTableName() == null) {
            return null;
        }
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
        List<Map<String, Object>> rows = DB.query("select * from " + type.getTableName() + " where fid=?", id);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        fill(obj, rows.get(0), full);
        obj.set("id", id);
        if (!full) {
            return obj;
        }
        for (EntryType et : type.getEntries().values()) {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(et.getName());
            for (Map<String, Object> r : DB.query("select * from " + et.getTableName() + " where fid=? order by fseq", id)) {
                DynamicObject row = new DynamicObject(et);
                fill(row, r, true);
                row.set("id", r.get("fentryid"));
                coll.add(row);
            }
        }
        return obj;
    }

    private static void fill(DynamicObject obj, Map<String, Object> row, boolean refs) {
        for (FieldProp p : obj.getDataEntityType().getProperties().values()) {
            if (p.isEntry()) {
                continue;
            }
            Object v = row.get(DB.column(p.getName()));
            if (p.isBasedata()) {
                v = refs && v != null ? load(EntityMetadataCache.getDataEntityType(p.getType()), v, false) : null;
            }
            obj.set(p.getName(), v);
        }
    }
}
