// Host platform stand-in: DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * A record or entry row holding its values by property name, typed by its
 * DynamicObjectType. Entries are DynamicObjectCollections; a basedata field holds the referenced
 * record.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type instanceof MainEntityType || type instanceof EntryType) {
            values.put("id", 0L);
        }
        for (FieldProp prop : type.getProperties().values()) {
            values.put(prop.getName(), prop.isEntry()
                    ? new DynamicObjectCollection(prop.getEntryType()) : prop.getDefault());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * A name the type does not define gives null in this stub, while the platform's DynamicObject
     * throws for it.
     */
    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Sets a value, converted to the property's type when the type knows the property.
     */
    public void set(String name, Object value) {
        // A name the type does not define is kept as given here, while the platform's
        // DynamicObject throws for a property its type lacks.
        FieldProp prop = type.getProperty(name);
        values.put(name, prop == null ? value : prop.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
