/*
 * Stand-in for the host platform's form metadata: read from src/main/resources/forms/<formId>.json.
 * A file names the entity and its fields, the controls the plug-ins look up, the plug-ins in order
 * (of the form and of its list), the toolbar items bound to operations, and the operations.
 * Optional "captions": {field: display name}.
 * A form with no file has an open entity type (any field may be set) and no plug-ins.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    public final String formId;
    public final JSONObject raw;
    public final MainEntityType type;
    /** control key -> control type */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** toolbar item or button key -> operation key */
    public final Map<String, String> items = new LinkedHashMap<>();
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** operation key -> {type, plugins, ...} */
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();
    /** entry key -> its row type, for every entry at any depth */
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    private FormMeta(String formId, JSONObject raw) {
        this.formId = formId;
        this.raw = raw;
        this.type = new MainEntityType(raw.getString("entity") == null ? formId : raw.getString("entity"));
        JSONObject fields = raw.getJSONObject("fields");
        if (fields != null) {
            addFields(type, fields);
        }
        JSONObject captions = raw.getJSONObject("captions");
        for (String key : captions == null ? new java.util.HashSet<String>() : captions.keySet()) {
            type.getProperty(key).setDisplayName(new kd.bos.dataentity.entity.LocaleString(captions.getString(key)));
        }
        putAll(controls, raw.getJSONObject("controls"));
        putAll(items, raw.getJSONObject("items"));
        addAll(plugins, raw.getJSONArray("plugins"));
        addAll(listPlugins, raw.getJSONArray("listPlugins"));
        JSONObject ops = raw.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object op = ops.get(key);
                operations.put(key, op instanceof JSONObject ? (JSONObject) op : JSON.parseObject("{\"type\":\"" + op + "\"}"));
            }
        }
    }

    /** The metadata of a form; a form with no file gets an empty one whose entity is the form id. */
    public static synchronized FormMeta of(String formId) {
        FormMeta meta = CACHE.get(formId);
        if (meta == null) {
            JSONObject raw = read(formId);
            meta = new FormMeta(formId, raw == null ? new JSONObject() : raw);
            CACHE.put(formId, meta);
        }
        return meta;
    }

    public static boolean exists(String formId) {
        return FormMeta.class.getResource("/forms/" + formId + ".json") != null;
    }

    /** The operation declared under the key, or null. */
    public JSONObject operation(String key) {
        return operations.get(key);
    }

    private static JSONObject read(String formId) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // the file's own order (fields, controls, operations ...) is kept
            JSONObject raw = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            String parent = raw.getString("extends");
            if (parent == null) {
                return raw;
            }
            JSONObject merged = (JSONObject) read(parent).clone();
            for (String key : raw.keySet()) {
                Object v = raw.get(key);
                Object base = merged.get(key);
                if (v instanceof JSONObject && base instanceof JSONObject) {
                    JSONObject m = new JSONObject(new LinkedHashMap<>());
                    m.putAll((JSONObject) base);
                    m.putAll((JSONObject) v);
                    merged.put(key, m);
                } else {
                    merged.put(key, v);
                }
            }
            merged.remove("entity");
            if (raw.containsKey("entity")) {
                merged.put("entity", raw.get("entity"));
            }
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addFields(DynamicObjectType owner, JSONObject fields) {
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject) {
                EntityType rowType = new EntityType(key);
                entries.put(key, rowType);
                addFields(rowType, (JSONObject) spec);
                EntryProp entry = new EntryProp(key, rowType);
                entry.setKeyFieldId(((JSONObject) spec).getString("$key"));
                entry.setDbIgnore(((JSONObject) spec).getBooleanValue("$dbIgnore"));
                owner.registerSimpleProperty(entry);
                controls.putIfAbsent(key, "entrygrid");
            } else if (!key.startsWith("$")) {
                owner.registerSimpleProperty(property(key, spec.toString()));
            }
        }
    }

    /** A field from its spec: text, multilang, decimal, integer, long, boolean, date, combo[:v=caption,...], basedata:entity. */
    private static DynamicProperty property(String key, String spec) {
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : "";
        switch (kind) {
            case "text":
                return new TextProp(key);
            case "multilang":
                return new kd.bos.entity.property.MuliLangTextProp(key);
            case "decimal":
                return new kd.bos.entity.property.DecimalProp(key);
            case "integer":
                return new DynamicProperty(key, 0);
            case "long":
                return new DynamicProperty(key, 0L);
            case "boolean":
                return new DynamicProperty(key, Boolean.FALSE);
            case "date":
                return new DateTimeProp(key);
            case "combo":
                ComboProp combo = new ComboProp(key);
                for (String item : arg.isEmpty() ? new String[0] : arg.split(",")) {
                    String[] vc = item.split("=", 2);
                    combo.addItem(vc[0], vc.length > 1 ? vc[1] : vc[0]);
                }
                return combo;
            case "basedata":
                return new BasedataProp(key, arg);
            default:
                return new DynamicProperty(key, null);
        }
    }

    private static void putAll(Map<String, String> target, JSONObject source) {
        if (source != null) {
            for (String key : source.keySet()) {
                target.put(key, source.getString(key));
            }
        }
    }

    private static void addAll(List<String> target, JSONArray source) {
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                target.add(source.getString(i));
            }
        }
    }
}
