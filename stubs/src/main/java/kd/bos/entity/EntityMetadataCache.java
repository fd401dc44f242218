package kd.bos.entity;

import kd.bos.metadata.FormMeta;

/**
 * Host stand-in: entity types read from the metadata.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMeta meta = FormMeta.get(entityNumber);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata: " + entityNumber);
        }
        return meta.getEntityType();
    }
}
