/*
 * Narrows the supplier early-warning query to suppliers whose attachment rows or material-class
 * attachment rows expire soon. buildFilter keeps the filters the base data source builds and
 * appends one more, which queryCondition makes from the warnday custom condition; long-term rows
 * are excluded in both entries.
 */
package kd.scm.srm.formplugin.warn;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 供应商预警解析后数据查询插件
 *
 */
public final class SrmNewWarnDataSourcePlugin extends DefaultEarlyWarnBillDataSource {

    @Override
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext context) {
        List<QFilter> filters = super.buildFilter(dataSource, filterCondition, context);
        // queryCondition casts the warnday entry to Integer, so this map must hold an Integer or
        // null under that key.
        Map<String, Object> customConditionMap = context.getCustomConditionDataMap();
        filters.add(queryCondition(customConditionMap));
        return filters;
    }

    public static QFilter queryCondition(Map<String, Object> customConditionMap) {
        Integer warnday = (Integer) customConditionMap.get("warnday");
        Date today = TimeServiceHelper.today();
        Date priviousDate = DateUtil.addDays(today, -1);
        // Start of yesterday is the lower bound, so with today the 10th and warnday 15 the window
        // runs from the 9th at 00:00 up to the 25th.
        priviousDate = DateUtil.getDayStart(priviousDate);
        Date warningDate = DateUtil.addDays(today, warnday);
        //供应商存在到期日大于当前日期，供应商类别存在到期日大于当前日期则进行预警,供应商与供应商类别分开判断
        QFilter qFilter = new QFilter("attachentry.attdateto", ">=", priviousDate);
        qFilter.and("attachentry.longterm", "=", false);
        // If addDays yields no date, the upper bound falls back to 30 days after today.
        if (Objects.isNull(warningDate)) {
            Date defalutDate = DateUtil.addDays(today, 30);
            qFilter.and("attachentry.attdateto", "<=", defalutDate);
        } else {
            qFilter.and("attachentry.attdateto", "<=", warningDate);
        }
        QFilter classQFilter = new QFilter("materialclassattentry.clsattdateto", ">=", priviousDate);
        classQFilter.and("materialclassattentry.clslongterm", "=", false);
        if (Objects.isNull(warningDate)) {
            Date defalutDate = DateUtil.addDays(today, 30);
            classQFilter.and("materialclassattentry.clsattdateto", "<=", defalutDate);
        } else {
            classQFilter.and("materialclassattentry.clsattdateto", "<=", warningDate);
        }
        // The two filters are joined with OR, so a supplier passes when its attachment conditions
        // hold or its material-class conditions hold; neither entry needs the other.
        return qFilter.or(classQFilter);
    }
}
