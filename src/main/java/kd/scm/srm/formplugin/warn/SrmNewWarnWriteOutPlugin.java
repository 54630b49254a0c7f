/*
 * Trims the entry rows of the suppliers the early-warning query returned, so only attachment and
 * material-class rows that expire inside the warning window remain for output. writeOut computes
 * the same window as the data source filter, from the start of yesterday to today plus warnday (or
 * 30 days when addDays gives no date), then rebuilds both entry collections of each supplier in
 * place.
 */
package kd.scm.srm.formplugin.warn;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 供应商预警解析后数据处理插件
 *
 */
public final class SrmNewWarnWriteOutPlugin implements IEarlyWarnWriteOut {

    public void writeOut(DynamicObjectCollection dynamicObjectCollection, EarlyWarnContext earlyWarnContext) {
        //attachentry 与 materialclassattentry 只保留到期日期落在预警范围内的分录
        Map<String, Object> customConditionDataMap = earlyWarnContext.getCustomConditionDataMap();
        // The cast needs an Integer or null under warnday, as in the data source plugin.
        Integer warnday = (Integer) customConditionDataMap.get("warnday");
        Date today = TimeServiceHelper.today();
        Date priviousDate = DateUtil.addDays(today, -1);
        priviousDate = DateUtil.getDayStart(priviousDate);
        Date warningDate = DateUtil.addDays(today, warnday);
        for (DynamicObject info : dynamicObjectCollection) {
            DynamicObjectCollection attachentry = info.getDynamicObjectCollection("attachentry");
            DynamicObjectCollection newAttachentry = new DynamicObjectCollection();
            for (DynamicObject row : attachentry) {
                // Rows with no expiry date are dropped.
                if (null != row.getDate("attdateto")) {
                    Date attdateto = row.getDate("attdateto");
                    // Both bounds are strict here, while the query uses >= and <=, so a row dated
                    // exactly at the start of yesterday or exactly at warningDate passes the query
                    // but is not kept. The long-term flag is not checked here, so only the date
                    // decides.
                    if (attdateto.after(priviousDate)) {
                        if (Objects.isNull(warningDate)) {
                            if (attdateto.before(DateUtil.addDays(today, 30))) {
                                newAttachentry.add(row);
                            }
                        } else {
                            if (attdateto.before(warningDate)) {
                                newAttachentry.add(row);
                            }
                        }
                    }
                }
            }
            // The entry is replaced by a new collection holding only the kept rows; a supplier
            // with none keeps an empty collection and stays in dynamicObjectCollection.
            info.set("attachentry", newAttachentry);

            DynamicObjectCollection materialclassattentry = info.getDynamicObjectCollection("materialclassattentry");
            DynamicObjectCollection newMaterialclassattentry = new DynamicObjectCollection();
            for (DynamicObject row : materialclassattentry) {
                if (null != row.getDate("clsattdateto")) {
                    Date clsattdateto = row.getDate("clsattdateto");
                    if (clsattdateto.after(priviousDate)) {
                        if (Objects.isNull(warningDate)) {
                            if (clsattdateto.before(DateUtil.addDays(today, 30))) {
                                newMaterialclassattentry.add(row);
                            }
                        } else {
                            if (clsattdateto.before(warningDate)) {
                                newMaterialclassattentry.add(row);
                            }
                        }
                    }
                }
            }
            // Same rebuild for the material-class entry, keyed on clsattdateto with the same
            // window.
            info.set("materialclassattentry", newMaterialclassattentry);
        }
    }
}
