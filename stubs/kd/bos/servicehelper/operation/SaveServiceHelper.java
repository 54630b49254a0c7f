/* Stand-in for the host platform (kd.bos): saves objects to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = Store.save(dataEntities[i]).getPkValue();
        }
        return pks;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
