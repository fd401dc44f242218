// Host platform stand-in: MainEntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * The type of an entity's records, with its table and its entries.
 */
public class MainEntityType extends DynamicObjectType {

    private final String tableName;

    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String tableName) {
        super(name);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /**
     * The main type under its own name, then each entry's type.
     */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }
}
