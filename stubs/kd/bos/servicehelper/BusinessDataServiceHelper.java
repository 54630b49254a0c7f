/* Stand-in for the host platform (kd.bos): loads whole objects from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored in this stub and every object comes back whole from the store,
     * unlike the platform's load, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Query.Match m : Query.matches(entityName, new ArrayList<>(), filters, orderBy)) {
            DynamicObject obj = Store.load(entityName, m.head.getPkValue());
            if (result.stream().noneMatch(o -> o.getPkValue().equals(obj.getPkValue()))) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = Store.load(entityName, pk);
        if (obj == null) {
            throw new kd.bos.exception.KDBizException("数据不存在: " + entityName + " " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Store.load(entityName, pk);
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, "", filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
