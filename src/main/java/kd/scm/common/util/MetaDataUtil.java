/*
 * Reads an entity's cached metadata and maps each property name to its display name as text, in no
 * fixed order.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据
 */
public class MetaDataUtil {

    /**
     * 实体的字段标识 -> 字段名称
     */
    public static Map<String, String> getProMap(String entity) {
        Map<String, String> proMap = new HashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            proMap.put(property.getName(), property.getDisplayName().toString());
        }
        return proMap;
    }
}
