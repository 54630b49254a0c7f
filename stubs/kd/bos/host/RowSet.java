/* Stand-in for the host platform's data-set engine: a data set held as a list of rows. */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rows sit in a list read through one cursor shared by next, map, copy and groupBy().finish(), so
 * each consumes or starts from the current position, and close moves the cursor to the end. finish
 * groups the remaining rows by their key values in first-seen order and appends one column per
 * aggregate: count as a long, the rest as BigDecimal with nulls taken as zero, so avg divides by
 * the whole group size and rounds half-up to ten places. A row's getLong and getBigDecimal give
 * zero for null or empty text.
 */
public class RowSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public RowSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows of a query, in the order of the select list. */
    public static RowSet of(String selectFields, DynamicObjectCollection queried) {
        List<String[]> fields = Query.parseSelect(selectFields);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : queried) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = obj.get(names[i]);
            }
            rows.add(row);
        }
        return new RowSet(new RowMeta(names, null), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new ArrayRow(rows.get(next++));
    }

    @Override
    public java.util.Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new RowSet(meta, new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>();
        while (hasNext()) {
            mapped.add(function.map(next()));
        }
        return new RowSet(function.getResultRowMeta(), mapped);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    private final class ArrayRow implements Row {
        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        private Object value(String field) {
            int i = meta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + field);
            }
            return values[i];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return value(field);
        }

        @Override
        public String getString(int index) {
            return values[index] == null ? null : values[index].toString();
        }

        @Override
        public String getString(String field) {
            return getString(meta.getFieldIndex(field));
        }

        @Override
        public Long getLong(int index) {
            Object v = values[index];
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            return v == null || "".equals(v.toString()) ? 0L : new BigDecimal(v.toString()).longValue();
        }

        @Override
        public Long getLong(String field) {
            return getLong(meta.getFieldIndex(field));
        }

        @Override
        public Integer getInteger(String field) {
            return getLong(field).intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = value(field);
            return v == null || "".equals(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) value(field);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = value(field);
            return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
        }
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String fn, String field, String alias) {
            aggregates.add(new String[]{fn, field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return add("avg", field, field);
        }

        @Override
        public GroupbyDataSet avg(String field, String alias) {
            return add("avg", field, alias);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, field);
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Object[] row = rows.get(next++);
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(row[meta.getFieldIndex(k)]);
                }
                groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
            }
            String[] names = new String[keys.length + aggregates.size()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < keys.length; i++) {
                names[i] = keys[i];
                int src = meta.getFieldIndex(keys[i]);
                types[i] = meta.getDataType(src);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                names[keys.length + i] = aggregates.get(i)[2];
                types[keys.length + i] = "count".equals(aggregates.get(i)[0]) ? DataType.LongType : DataType.BigDecimalType;
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < keys.length; i++) {
                    row[i] = g.getKey().get(i);
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    row[keys.length + i] = aggregate(aggregates.get(i), g.getValue());
                }
                out.add(row);
            }
            return new RowSet(new RowMeta(names, types), out);
        }

        private Object aggregate(String[] agg, List<Object[]> group) {
            if ("count".equals(agg[0])) {
                return (long) group.size();
            }
            int idx = meta.getFieldIndex(agg[1]);
            BigDecimal result = null;
            BigDecimal total = BigDecimal.ZERO;
            for (Object[] row : group) {
                BigDecimal v = row[idx] == null ? BigDecimal.ZERO : new BigDecimal(row[idx].toString());
                total = total.add(v);
                if (result == null || ("max".equals(agg[0]) && v.compareTo(result) > 0) || ("min".equals(agg[0]) && v.compareTo(result) < 0)) {
                    result = v;
                }
            }
            if ("sum".equals(agg[0])) {
                return total;
            }
            if ("avg".equals(agg[0])) {
                return total.divide(BigDecimal.valueOf(group.size()), 10, java.math.RoundingMode.HALF_UP);
            }
            return result;
        }
    }
}
