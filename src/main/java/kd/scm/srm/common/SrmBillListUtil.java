/*
 * Returns the requested fields of every row in a given form whose aptitudeno equals a bill id
 * passed in as text.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 准入单据关联
 */
public class SrmBillListUtil {

    /**
     * formId中来源于资质审查单billId(aptitudeno)的全部单据
     */
    public static DynamicObjectCollection getAllRelatedBill(String formId, String billId, String selectFields) {
        // billId is parsed to a long through CommonUtil, so the filter compares a number, not the
        // text.
        return QueryServiceHelper.query(formId, selectFields, new QFilter[]{new QFilter("aptitudeno", "=", CommonUtil.parseLong(billId))});
    }
}
