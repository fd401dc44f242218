// Host platform stand-in: FieldProp.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A property of an entity, from the metadata: a field with a type (text, boolean,
 * integer, long, decimal, date, combo, or the id of a referenced entity for basedata) or an entry.
 */
public class FieldProp {

    private static final String TYPES = ",text,boolean,integer,long,decimal,date,combo,";

    private final String name;

    private final String type;

    private final Object defaultValue;

    private final EntryType entryType;

    public FieldProp(String name, String type, Object defaultValue, EntryType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
        this.defaultValue = defaultValue != null || entryType != null ? defaultValue : defaultOf(type);
    }

    private static Object defaultOf(String type) {
        switch (type) {
            case "text":
            case "combo":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public boolean isBasedata() {
        return entryType == null && !TYPES.contains("," + type + ",");
    }

    public Object getDefault() {
        return convert(defaultValue);
    }

    /**
     * Converts a value to this field's type; a basedata field given a primary key loads that record.
     */
    public Object convert(Object v) {
        if (isEntry()) {
            return v;
        }
        if (isBasedata()) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if ("".equals(v.toString()) || "0".equals(v.toString())) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString()), type);
        }
        if (v == null) {
            return defaultOf(type);
        }
        String s = v.toString();
        switch (type) {
            case "text":
            case "combo":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : s;
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "integer":
                return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
            case "long":
                return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
            case "decimal":
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "date":
                return v instanceof Date ? v : null;
            default:
                return v;
        }
    }
}
