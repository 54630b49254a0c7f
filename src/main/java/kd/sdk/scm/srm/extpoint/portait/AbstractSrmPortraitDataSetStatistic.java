/*
 * Base for portrait data-set statistics, giving implementations one filter built from the portrait
 * context.
 */
package kd.sdk.scm.srm.extpoint.portait;

import kd.bos.orm.query.QFilter;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;

/**
 * 供应商画像数据集统计
 */
public abstract class AbstractSrmPortraitDataSetStatistic implements ISrmPortraitStatistic {

    /**
     * 公共过滤条件: the context's supplier, one of its orgs, the date within its range.
     */
    public static QFilter wrapCommonFilter(String supplierField, String orgField, String dateField, SrmPortraitContext context) {
        // Example: with the fields supplier, org and createtime, this matches rows of that
        // supplier whose org is in orgIds and whose createtime lies from dateFrom to dateTo, both
        // ends included.
        return new QFilter(supplierField, "=", context.getSupplierId()).and(orgField, "in", context.getOrgIds())
                .and(dateField, ">=", context.getDateFrom()).and(dateField, "<=", context.getDateTo());
    }
}
