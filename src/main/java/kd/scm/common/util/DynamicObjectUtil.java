/*
 * Lists the field keys of a form container and the property names of an entity type, and copies a
 * query row into a name-to-value map.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    /**
     * 容器内字段的标识
     */
    public static List<String> getContainerProperties(Container container) {
        List<String> keys = new ArrayList<>();
        // Only direct items that are field edits count; nested containers are not searched.
        for (Control item : container.getItems()) {
            if (item instanceof FieldEdit) {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    /**
     * 分录的属性名
     */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        // Names come out in the type's property order.
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    /**
     * 查询结果行转为 字段名(别名) -> 值
     */
    public static Map<String, Object> object2MapByQuery(DynamicObject row) {
        // The LinkedHashMap keeps the row's property order in the result.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            map.put(property.getName(), row.get(property.getName()));
        }
        return map;
    }
}
