/*
 * Builds and stores test entities from alternating field/value pairs. make() creates an unsaved
 * object, save() stores it through the test Store, and row() appends rows to an entry collection.
 * This lets tests build nested bills before a single save.
 */
package kd.scm.srm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Test records: stores an object of an entity with the given field values (pairs of key, value). */
public final class Records {
    private Records() {
    }

    /**
     * Returns what Store.save returns. Callers use this object for its pk and its fields.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        return Store.save(make(entity, keyValues));
    }

    public static DynamicObject make(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, keyValues);
        return obj;
    }

    /** Adds a row to an entry of the object and sets its values. */
    public static DynamicObject row(DynamicObject owner, String entry, Object... keyValues) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        set(row, keyValues);
        return row;
    }

    /**
     * A key must be a String, and an odd number of arguments would read past the end of the array.
     */
    private static void set(DynamicObject obj, Object[] keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Throws if the pk is not a Long, for example before the object has been stored.
     */
    public static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }
}
