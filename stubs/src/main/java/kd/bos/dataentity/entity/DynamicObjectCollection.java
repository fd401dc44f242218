// Host platform stand-in: DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * The rows of an entry, or the records a query returns.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
