// Host platform stand-in: DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

/**
 * The type of a data entity, its name and its properties in order.
 */
public class DynamicObjectType {

    private final String name;

    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }
}
