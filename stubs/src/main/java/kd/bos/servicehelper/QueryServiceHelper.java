// Host platform stand-in: the query service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: queries an entity's header fields. The results are plain records holding the
 * selected fields; a basedata field holds the referenced primary key.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /**
     * @param fields  comma-separated header fields ("id" is the primary key)
     * @param orderBy comma-separated "field [ASC|DESC]", or null
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<String> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            f = f.trim();
            FieldProp p = main.getProperty(f);
            // Only a header field of the entity or "id" is accepted here, so a dotted path such as
            // a basedata field's property ("org.name") throws in this stub, unlike the platform's
            // query service, which accepts such paths.
            if (!"id".equals(f) && (p == null || p.isEntry())) {
                throw new IllegalArgumentException("no field " + f + " in " + entity);
            }
            type.getProperties().put(f, new FieldProp(f, p == null || p.isBasedata() ? "long" : p.getType(), null, null));
            cols.add(DB.column(f));
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", cols)).append(" from ").append(main.getTableName());
        for (int i = 0; filters != null && i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].toSql(params));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            List<String> order = new ArrayList<>();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String dir = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " desc" : "";
                order.add(DB.column(words[0]) + dir);
            }
            sql.append(" order by ").append(String.join(",", order));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : DB.query(sql.toString(), params.toArray())) {
            DynamicObject o = new DynamicObject(type);
            for (String f : type.getProperties().keySet()) {
                o.set(f, row.get(DB.column(f)));
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }
}
