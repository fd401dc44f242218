// Host platform stand-in: a query filter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Host stand-in: conditions (=, >, or in with a collection) on an entity's header fields, joined
 * with "and".
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public QFilter and(String field, String cp, Object value) {
        conditions.add(new Object[]{field, cp, value});
        return this;
    }

    /**
     * The SQL condition over the entity's columns; its values are added to params.
     */
    public String toSql(List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (Object[] c : conditions) {
            String col = DB.column((String) c[0]);
            String cp = (String) c[1];
            Object v = c[2] instanceof DynamicObject ? ((DynamicObject) c[2]).getPkValue() : c[2];
            if ("in".equals(cp)) {
                Collection<?> values = (Collection<?>) v;
                parts.add(values.isEmpty() ? "1=0" : col + " in (" + "?,".repeat(values.size() - 1) + "?)");
                params.addAll(values);
            } else if (v == null) {
                parts.add(col + " is null");
            } else {
                parts.add(col + " " + cp + " ?");
                params.add(v);
            }
        }
        return String.join(" and ", parts);
    }
}
