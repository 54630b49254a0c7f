/*
 * Stand-in for the host platform (kd.bos): raw SQL on the physical tables, answered from the
 * in-memory store. It reads the one form the code runs, SELECT <constant> FROM <table>: one row
 * per stored object of the table's entity.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.host.RowSet;
import kd.bos.host.Store;

public final class DB {
    /** physical table -> entity */
    private static final Map<String, String> TABLES = Collections.singletonMap("t_pur_evaplan", "srm_evaplan");
    private static final Pattern SELECT = Pattern.compile("(?i)\\s*SELECT\\s+(\\w+)\\s+FROM\\s+(\\w+)\\s*");

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Matcher m = SELECT.matcher(sql);
        String entity = m.matches() ? TABLES.get(m.group(2).toLowerCase()) : null;
        if (entity == null) {
            throw new IllegalArgumentException("SQL not supported by the stand-in: " + sql);
        }
        List<Object[]> rows = new ArrayList<>();
        for (int i = Store.all(entity).size(); i > 0; i--) {
            rows.add(new Object[]{m.group(1)});
        }
        return new RowSet(new RowMeta(new String[]{m.group(1)}, null), rows);
    }
}
