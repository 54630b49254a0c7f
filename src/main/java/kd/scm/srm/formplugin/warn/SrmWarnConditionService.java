/*
 * Helpers for a supplier early warning on entry_aptitude rows: a date-window filter on
 * entry_aptitude.dateto, a message builder that lists each entry of one supplier inside that
 * window, and a lookup from srm_supplier records to the enabled user ids of their business
 * partners. The window is the one the attachment plugins use: start of yesterday up to today plus
 * warnday, or today plus 30 days when addDays gives no date. bulidCostomMessage depends on
 * queryCondition, and getSupplierUserIds stands alone.
 */
package kd.scm.srm.formplugin.warn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;

/**
 * 供应商预警插件扩展插件
 *
 */
public class SrmWarnConditionService {

    /**
     * A new filter is built on each call, so callers can and() more conditions onto the result
     * without touching anyone else's filter.
     */
    public static QFilter queryCondition(Map<String, Object> customConditionMap) {
        Integer warnday = (Integer) customConditionMap.get("warnday");
        Date today = TimeServiceHelper.today();
        Date priviousDate = DateUtil.addDays(today, -1);
        priviousDate = DateUtil.getDayStart(priviousDate);
        // With today the 10th and warnday 7 the window runs from the 9th at 00:00 through the
        // 17th.
        Date warningDate = DateUtil.addDays(today, warnday);
        QFilter qFilter = new QFilter("entry_aptitude.dateto", ">=", priviousDate);
        if (Objects.isNull(warningDate)) {
            Date defalutDate = DateUtil.addDays(today, 30);
            qFilter.and("entry_aptitude.dateto", "<=", defalutDate);
        } else {
            qFilter.and("entry_aptitude.dateto", "<=", warningDate);
        }
        return qFilter;
    }

    /**
     * Combines the window filter with the given record's id and queries srm_supplier, which yields
     * one row per entry_aptitude row in the window, then appends one line per row to
     * costomMessage; nothing is appended when no row matches.
     */
    public static void bulidCostomMessage(StringBuilder costomMessage, Map<String, Object> customConditionDataMap, DynamicObject dynamicObject) {
        QFilter qFilter = queryCondition(customConditionDataMap);
        QFilter qFilterid = new QFilter("id", "=", dynamicObject.get("id"));
        qFilter.and(qFilterid);
        DynamicObjectCollection query = QueryServiceHelper.query("srm_supplier", "entry_aptitude,entry_aptitude.aptitudename,entry_aptitude.dateto", new QFilter[]{qFilter});
        if (!CollectionUtils.isEmpty(query)) {
            for (DynamicObject aptitude : query) {
                costomMessage.append("\n");
                String aptitudename = aptitude.getString("entry_aptitude.aptitudename");
                Date dateto = aptitude.getDate("entry_aptitude.dateto");
                // Each line starts with a newline, then the quoted aptitude name, the localized
                // expiry label and the quoted date in Date.toString form.
                costomMessage.append("\"").append(aptitudename).append("\"").append(ResManager.loadKDString("到期日期", "SrmWarnConditionService_1", "scm-srm-formplugin", new Object[0])).append("\"").append(dateto).append("\"");

            }

        }
    }

    /**
     * 获取供应商人员id
     * @param dynamicObjects
     * @return
     */
    public static List<Long> getSupplierUserIds(DynamicObject [] dynamicObjects) {
        // Resolves user ids in three steps: the srm_supplier primary keys to their supplier field,
        // those bd_supplier ids to bizpartner ids, and the partners to their enabled user ids
        // through BizPartnerUtil. receiverIds is never filled, so each path that finds nothing
        // returns this empty list.
        List<Long> receiverIds = new ArrayList<>(12);
        List<Object> supIds = new ArrayList<>(12);
        // Null or empty input is only logged, and all queries are skipped.
        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                supIds.add(dynamicObject.getPkValue());
            }
        } else {
            BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds dynamicObjects is null");
        }
        if (supIds.size() > 0) {
            DynamicObjectCollection srmQuerySup = QueryServiceHelper.query("srm_supplier", "supplier", new QFilter[]{new QFilter("id", "in", supIds)});
            if (!CollectionUtils.isEmpty(srmQuerySup)) {
                // Collected as a list, so a bd_supplier referenced by several srm_supplier records
                // appears more than once; the in filter still matches it once.
                List<Long> srmSupplier = srmQuerySup.stream().map(x -> x.getLong("supplier")).collect(Collectors.toList());
                DynamicObjectCollection loadSupplier = QueryServiceHelper.query("bd_supplier", "bizpartner.id", new QFilter[]{new QFilter("id", "in", srmSupplier)});
                if (loadSupplier.size() > 0) {
                    // A set, so suppliers sharing one business partner pass that partner only
                    // once.
                    Set<Long> bizpartner = new HashSet<>(16);
                    for (DynamicObject row : loadSupplier) {
                        bizpartner.add(row.getLong("bizpartner.id"));
                    }
                    List<Long> supUserIdsByBizPartner = BizPartnerUtil.getSupEnableUserIdsByBizPartner(bizpartner);
                    if (!CollectionUtils.isEmpty(supUserIdsByBizPartner)) {
                        BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds supUserIdsByBizPartner is " + supUserIdsByBizPartner.toString());
                        // A non-empty result is returned as it is; an empty one falls through to
                        // the empty list.
                        return supUserIdsByBizPartner;
                    }
                } else {
                    BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds loadSupplier is null");
                }
            } else {
                BizLog.log("SrmWarnCostomReceivePlugin getReceiverIds srmQuerySup is null");
            }
        }
        return receiverIds;
    }
}
