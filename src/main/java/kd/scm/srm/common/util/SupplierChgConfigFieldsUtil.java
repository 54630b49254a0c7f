/*
 * Reads the supplier-change configuration entity pbd_supchgcfmparam and turns pairs of its entry
 * fields into lookup maps. Both public methods delegate to one private query helper, passing the
 * key field, the value field and whether to filter on enable.
 */
package kd.scm.srm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商变更配置(pbd_supchgcfmparam)中的附件字段
 */
public class SupplierChgConfigFieldsUtil {

    /**
     * 原附件面板 -> 新附件面板;onlyEnable为true时只取启用的配置
     */
    public static Map<String, String> getChgAttachFieldsMap(boolean onlyEnable) {
        return pairs("entryentity1.oldattachment", "entryentity1.newattachment", onlyEnable);
    }

    /**
     * 启用配置中 新附件面板 -> 其所在的折叠面板
     */
    public static Map<String, String> getChgAttachAdvconapMap() {
        return pairs("entryentity1.newattachment", "entryentity1.advconap", true);
    }

    private static Map<String, String> pairs(String keyField, String valueField, boolean onlyEnable) {
        // A null filter array queries every configuration row; otherwise only rows whose enable
        // equals "1" are read.
        QFilter[] filters = onlyEnable ? new QFilter[]{new QFilter("enable", "=", "1")} : null;
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pbd_supchgcfmparam", keyField + "," + valueField, filters)) {
            // Rows where either field is blank are skipped, and on a duplicate key the later row
            // overwrites the earlier one.
            if (StringUtils.isNotBlank(row.getString(keyField)) && StringUtils.isNotBlank(row.getString(valueField))) {
                map.put(row.getString(keyField), row.getString(valueField));
            }
        }
        return map;
    }
}
