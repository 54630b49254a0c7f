/* Stand-in for the host platform (kd.bos): entity types, from the form metadata (or open when none). */
package kd.bos.entity;

import kd.bos.host.FormMeta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return FormMeta.of(entityName).type;
    }
}
