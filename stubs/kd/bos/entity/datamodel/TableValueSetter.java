/* Stand-in for the host platform (kd.bos): values for a batch of new entry rows, by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * The field keys are ignored here, so addRow must be given them again; the host keeps them as
     * the column order for its rows.
     */
    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /** Appends a row of values in the given field order. */
    public void addRow(String[] fields, Object... values) {
        int row = rows.size();
        for (int i = 0; i < fields.length; i++) {
            set(fields[i], values[i], row);
        }
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
