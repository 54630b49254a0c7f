/*
 * Stand-in for the host platform's conversion (push) service: makes target objects from a source
 * object by the field map declared in the source entity's metadata:
 * {"type":"push","target":"entity","map":{"targetField":"sourceField", ...},"set":{"targetField":value}}.
 * A source field "entry.f" maps into target entry rows when the target field is "entry.f" too.
 * An id given to a base-data field becomes the stored object; a new target gets its createtime.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class Convert {
    private Convert() {
    }

    /** The push rule from a source entity to a target entity, or null. */
    public static JSONObject rule(String source, String target) {
        for (JSONObject op : FormMeta.of(source).operations.values()) {
            if ("push".equals(op.getString("type")) && target.equals(op.getString("target"))) {
                return op;
            }
        }
        return null;
    }

    public static List<DynamicObject> push(String source, JSONObject rule, DynamicObject src) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(rule.getString("target")));
        JSONObject map = rule.getJSONObject("map");
        if (map != null) {
            for (String to : map.keySet()) {
                String from = map.getString(to);
                if (to.contains(".") && from.contains(".")) {
                    String toEntry = to.substring(0, to.indexOf('.'));
                    String fromEntry = from.substring(0, from.indexOf('.'));
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(toEntry);
                    int i = 0;
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(fromEntry)) {
                        DynamicObject row = i < rows.size() ? rows.get(i) : rows.addNew();
                        row.set(to.substring(to.indexOf('.') + 1), copy(srcRow.get(from.substring(from.indexOf('.') + 1))));
                        i++;
                    }
                } else {
                    target.set(to, value(target, to, src.get(from)));
                }
            }
        }
        JSONObject set = rule.getJSONObject("set");
        if (set != null) {
            for (Map.Entry<String, Object> e : set.entrySet()) {
                target.set(e.getKey(), value(target, e.getKey(), e.getValue()));
            }
        }
        target.set("createtime", new java.util.Date());
        List<DynamicObject> targets = new ArrayList<>();
        targets.add(target);
        return targets;
    }

    /** A target field's value: an id given to a base-data field becomes the stored object. */
    private static Object value(DynamicObject target, String key, Object v) {
        Object p = target.getDataEntityType().getProperty(key);
        return p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)
                ? Store.loadRef(((BasedataProp) p).getBaseEntityId(), v) : copy(v);
    }

    private static Object copy(Object v) {
        return v instanceof DynamicObject ? Store.copy((DynamicObject) v) : v;
    }
}
