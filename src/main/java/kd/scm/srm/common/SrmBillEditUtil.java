/*
 * Links the bill being edited to a master supplier in bd_supplier by matching the bill's name, and
 * its number read as a unified social credit code.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * SRM单据编辑公共方法
 */
public class SrmBillEditUtil {

    /**
     * 按录入的名称/统一社会信用代码关联供应商:匹配到另一供应商时设置bdsupplier,未匹配时不变
     */
    public static void setSupplier(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        List<QFilter> filters = new ArrayList<>();
        // When both name and number are filled, both conditions are applied together, so one
        // supplier must match on both.
        if (StringUtils.isNotBlank(bill.getString("name"))) {
            filters.add(new QFilter("name", "=", bill.getString("name")));
        }
        if (StringUtils.isNotBlank(bill.getString("number"))) {
            filters.add(new QFilter("societycreditcode", "=", bill.getString("number")));
        }
        if (filters.isEmpty()) {
            return;
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id", filters.toArray(new QFilter[0]));
        // The value is set only for a different id, which avoids a redundant change on the model.
        // No match leaves bdsupplier as it is rather than clearing it.
        if (supplier != null && supplier.getLong("id") != bill.getLong("bdsupplier.id")) {
            model.setValue("bdsupplier", supplier.getLong("id"));
        }
    }
}
