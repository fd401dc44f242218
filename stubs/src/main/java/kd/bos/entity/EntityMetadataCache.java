// Host platform stand-in: EntityMetadataCache.
package kd.bos.entity;

import kd.bos.metadata.FormMeta;

/**
 * Entity types read from the metadata.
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
