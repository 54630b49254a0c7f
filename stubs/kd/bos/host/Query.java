/*
 * Stand-in for the host platform's query engine: selects flat rows from the in-memory store.
 * Entry paths in the select list, the filters or the order are joined like the host's SQL does
 * (one row per entry row, an empty entry giving one row of nulls); a head matches a filter when
 * one of its joined rows does. References are followed through the store.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * matches collects every path named by the select list, the filters and the order, finds the entry
 * paths each goes through on a head, and expands them parent first into every combination of entry
 * rows, so an entry of two rows each holding three sub-rows gives six joined rows before
 * filtering. Each filter is tested on one joined row, and sorting happens only when an order is
 * given, with nulls before values and numbers compared by value. query stops after top emitted
 * rows, a negative top meaning no limit, and keeps only a head's first joined row when no selected
 * path goes through an entry.
 */
public final class Query {
    private Query() {
    }

    /** One joined row: the head and, for each entry path, its row (null for an empty entry). */
    public static final class Match {
        public final DynamicObject head;
        public final Map<String, DynamicObject> rows;

        Match(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }

        public Object resolve(String path) {
            return Query.resolve(head, rows, path);
        }
    }

    /** The select list as [expression, alias] pairs: "a, b.c, d as e, f g". */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[1])) {
                fields.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                fields.add(new String[]{words[0], words[1]});
            } else {
                fields.add(new String[]{words[0], words[0]});
            }
        }
        return fields;
    }

    /** The stored heads of an entity that match every filter (nulls skipped), as stored. */
    public static List<DynamicObject> heads(String entity, QFilter[] filters) {
        List<DynamicObject> heads = new ArrayList<>();
        for (Match m : matches(entity, new ArrayList<>(), filters, null)) {
            if (!heads.contains(m.head)) {
                heads.add(m.head);
            }
        }
        return heads;
    }

    /** Joined rows that match every filter, ordered; only the paths given are joined besides the filters'. */
    public static List<Match> matches(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        List<String> all = new ArrayList<>(paths);
        List<QFilter> conds = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conds.add(f);
                    all.addAll(f.properties());
                }
            }
        }
        List<String[]> order = parseOrder(orderBy);
        for (String[] o : order) {
            all.add(o[0]);
        }
        List<Match> result = new ArrayList<>();
        for (DynamicObject head : Store.all(entity)) {
            Set<String> prefixes = new LinkedHashSet<>();
            for (String path : all) {
                prefixes.addAll(entryPrefixes(head, path));
            }
            for (Map<String, DynamicObject> rows : expand(head, prefixes)) {
                Match m = new Match(head, rows);
                boolean ok = true;
                for (QFilter f : conds) {
                    if (!f.test(m::resolve)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    result.add(m);
                }
            }
        }
        if (!order.isEmpty()) {
            result.sort(comparator(order));
        }
        return result;
    }

    /** Flat rows of the selected fields, keyed by alias; one per joined row when entry fields are selected, else one per head. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelect(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.registerSimpleProperty(new DynamicProperty(f[1], null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Set<DynamicObject> seen = new java.util.HashSet<>();
        for (Match m : matches(entity, paths, filters, orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            boolean entryField = false;
            for (String path : paths) {
                entryField |= !entryPrefixes(m.head, path).isEmpty();
            }
            if (!entryField && !seen.add(m.head)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            row.values().clear();
            for (String[] f : fields) {
                row.values().put(f[1], plain(m.resolve(f[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A selected value as a query gives it: a reference or a row as its id, a text in one language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    /** The entry paths that a property path goes through on this head ("entry", "entry.subentry"). */
    static List<String> entryPrefixes(DynamicObject head, String path) {
        List<String> prefixes = new ArrayList<>();
        DynamicObject cur = head;
        String prefix = "";
        for (String seg : path.split("\\.")) {
            Object v = cur.values().containsKey(seg) ? cur.values().get(seg)
                    : cur.getDataEntityType().getProperty(seg) == null ? null : cur.get(seg);
            if (!(v instanceof DynamicObjectCollection)) {
                break;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            prefixes.add(prefix);
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            cur = rows.isEmpty() ? new DynamicObject(rows.getDynamicObjectType()) : rows.get(0);
        }
        return prefixes;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject head, Set<String> prefixes) {
        List<String> sorted = new ArrayList<>(prefixes);
        sorted.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String prefix : sorted) {
            int dot = prefix.lastIndexOf('.');
            String parent = dot < 0 ? "" : prefix.substring(0, dot);
            String seg = prefix.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = parent.isEmpty() ? head : ctx.get(parent);
                Object v = owner == null ? null : owner.values().get(seg);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new ArrayList<>();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(prefix, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(prefix, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The value of a property path on a joined row; references are read from the store. */
    static Object resolve(DynamicObject head, Map<String, DynamicObject> rows, String path) {
        String[] segs = path.split("\\.");
        Object cur = head;
        int start = 0;
        for (int i = segs.length; i > 0; i--) {
            String prefix = String.join(".", java.util.Arrays.copyOfRange(segs, 0, i));
            if (rows.containsKey(prefix)) {
                cur = rows.get(prefix);
                start = i;
                break;
            }
        }
        for (int i = start; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) cur;
            if (i > 0 && obj != head && !rows.containsValue(obj)) {
                obj = Store.live(obj);
            }
            cur = "id".equals(segs[i]) ? obj.getPkValue() : obj.get(segs[i]);
        }
        return cur;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    order.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
                }
            }
        }
        return order;
    }

    private static Comparator<Match> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] o : order) {
                int c = compareValues(plain(a.resolve(o[0])), plain(b.resolve(o[0])));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
