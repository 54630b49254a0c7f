/*
 * Builds equality or in filters from up to four key-value pairs and runs one query, returning
 * either a single row or a collection.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按键值查询记录
 */
public class QueryRecordUtil {

    /**
     * 以最多四组(字段,值)为条件查询;mode为"queryOne"时返回第一条(或null),否则返回全部
     */
    @SuppressWarnings("unchecked")
    public static <T> T queryRecordSet(String entity, String fields, String key1, Object value1, String key2, Object value2,
            String key3, Object value3, String key4, Object value4, String orderBy, String mode, Integer top) {
        List<QFilter> filters = new ArrayList<>();
        String[] keys = {key1, key2, key3, key4};
        Object[] values = {value1, value2, value3, value4};
        // A null key skips its pair. A Collection value becomes an in filter and any other value
        // an equality filter, so key supplier with a list of two ids gives supplier in those ids.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                filters.add(new QFilter(keys[i], values[i] instanceof java.util.Collection ? "in" : "=", values[i]));
            }
        }
        QFilter[] array = filters.toArray(new QFilter[0]);
        if ("queryOne".equals(mode)) {
            // queryOne ignores orderBy and top, and T must match what the caller assigns, or a
            // ClassCastException follows.
            return (T) QueryServiceHelper.queryOne(entity, fields, array);
        }
        // A null top is passed as -1.
        return (T) QueryServiceHelper.query(entity, fields, array, orderBy, top == null ? -1 : top);
    }
}
