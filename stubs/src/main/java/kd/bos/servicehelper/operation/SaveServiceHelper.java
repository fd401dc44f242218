// Host platform stand-in: the save service.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Host stand-in: writes records: inserts or updates the header and replaces the entry rows. A
 * record or entry row with id 0 gets a new id (set on the object); createtime is set when empty
 * and modifytime to now, where the entity has them.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        synchronized (DB.class) {
            for (DynamicObject obj : objs) {
                write(obj);
            }
        }
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    private static void write(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        long id = obj.getLong("id");
        if (id == 0) {
            id = DB.genLongId(type.getName());
            obj.set("id", id);
        }
        Date now = new Date();
        if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        if (type.getProperty("modifytime") != null) {
            obj.set("modifytime", now);
        }
        Map<String, Object> cols = columns(obj, type.getProperties());
        if (DB.query("select fid from " + type.getTableName() + " where fid=?", id).isEmpty()) {
            cols.put("fid", id);
            DB.insert(type.getTableName(), cols);
        } else if (!cols.isEmpty()) {
            DB.execute("update " + type.getTableName() + " set " + String.join("=?,", cols.keySet()) + "=? where fid=?",
                    append(cols.values().toArray(), id));
        }
        for (EntryType et : type.getEntries().values()) {
            DB.execute("delete from " + et.getTableName() + " where fid=?", id);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(et.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getLong("id") == 0) {
                    row.set("id", DB.genLongId(type.getName()));
                }
                Map<String, Object> rc = columns(row, et.getProperties());
                rc.put("fentryid", row.getLong("id"));
                rc.put("fid", id);
                rc.put("fseq", i + 1);
                DB.insert(et.getTableName(), rc);
            }
        }
    }

    private static Map<String, Object> columns(DynamicObject obj, Map<String, FieldProp> props) {
        Map<String, Object> cols = new LinkedHashMap<>();
        for (FieldProp p : props.values()) {
            if (!p.isEntry()) {
                cols.put(DB.column(p.getName()), DB.toDb(p, obj.get(p.getName())));
            }
        }
        return cols;
    }

    private static Object[] append(Object[] values, Object last) {
        Object[] all = Arrays.copyOf(values, values.length + 1);
        all[values.length] = last;
        return all;
    }
}
