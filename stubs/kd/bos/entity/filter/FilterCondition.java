/* Stand-in for the host platform (kd.bos): the filter rows a user set on a scheme (field, compare type, value). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private final List<Object[]> rows = new ArrayList<>();

    public FilterCondition addRow(String field, String compareType, Object value) {
        rows.add(new Object[]{field, compareType, value});
        return this;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
