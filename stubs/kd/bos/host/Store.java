/*
 * Stand-in for the host platform's database: an in-memory store, entity name -> id -> object.
 * Save deep-copies and assigns Long ids to new heads and rows; load returns copies whose base-data
 * references are refreshed from the store.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 1000L;

    private Store() {
    }

    /** Empties the store (a new session). */
    public static synchronized void clear() {
        DATA.clear();
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    /** Assigns ids to the object and its rows when new, and stores a copy of it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = copy(obj);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) p).isDbIgnore()) {
                stored.values().remove(p.getName());
            }
        }
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(toLong(obj.getPkValue()), stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        return table != null && table.remove(toLong(id)) != null;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = get(entity, id);
        if (stored == null) {
            return null;
        }
        DynamicObject obj = copy(stored);
        refresh(obj, new java.util.HashMap<>());
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A copy of the stored object a base-data field refers to by id; null for a blank or zero id. */
    public static DynamicObject loadRef(String entity, Object id) {
        return toLong(id) == 0L ? null : load(entity, id);
    }

    /** The stored object itself (read only), or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        return table == null || id == null ? null : table.get(toLong(id));
    }

    /** The stored objects of an entity (read only), in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** The stored version of a referenced object, or the reference itself when not stored. */
    public static DynamicObject live(DynamicObject ref) {
        DynamicObject stored = get(ref.getDataEntityType().getName(), ref.getPkValue());
        return stored == null ? ref : stored;
    }

    public static long toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().trim().isEmpty() ? 0L : Long.parseLong(id.toString().trim());
    }

    private static void assignIds(DynamicObject obj) {
        if (toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(newId());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    row.set("seq", seq);
                    assignIds(row);
                }
            }
        }
    }

    public static DynamicObject copy(DynamicObject src) {
        return copy(src, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, Map<DynamicObject, DynamicObject> done) {
        DynamicObject seen = done.get(src);
        if (seen != null) {
            return seen;
        }
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        done.put(src, dst);
        dst.values().clear();
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            dst.values().put(e.getKey(), copyValue(e.getValue(), dst, done));
        }
        return dst;
    }

    private static Object copyValue(Object v, DynamicObject owner, Map<DynamicObject, DynamicObject> done) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, done));
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, done);
        }
        if (v instanceof LocaleString) {
            LocaleString ls = (LocaleString) v;
            LocaleString c = ls.getClass() == LocaleString.class ? new LocaleString() : new kd.bos.dataentity.entity.OrmLocaleValue();
            c.putAll(ls);
            return c;
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    /**
     * Replaces the base-data references of a loaded object (and of its rows and references) by
     * their stored versions; within one load, one record is one instance, as the host loads it.
     */
    private static void refresh(DynamicObject obj, Map<String, DynamicObject> loaded) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row, loaded);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String key = ref.getDataEntityType().getName() + "#" + ref.getPkValue();
                DynamicObject same = loaded.get(key);
                DynamicObject stored = same != null ? null : get(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    same = copy(stored);
                    loaded.put(key, same);
                    refresh(same, loaded);
                }
                if (same != null) {
                    e.setValue(same);
                }
            }
        }
    }
}
