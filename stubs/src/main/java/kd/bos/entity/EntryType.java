// Host platform stand-in: EntryType.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * The type of an entry's rows, with its table.
 */
public class EntryType extends DynamicObjectType {

    private final String tableName;

    public EntryType(String name, String tableName) {
        super(name);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
