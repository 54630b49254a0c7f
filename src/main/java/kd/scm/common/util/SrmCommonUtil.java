package kd.scm.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * SRM公共方法
 */
public class SrmCommonUtil {

    /**
     * 计划下的评分报告全部处于给定状态时,更新评估计划(或批量评估计划)的业务状态
     */
    public static void setEvaPlanStatus(Set<Long> planIds, String planStatus, String... rptStatus) {
        List<String> statuses = Arrays.asList(rptStatus);
        for (Long planId : planIds) {
            DynamicObjectCollection rpts = QueryServiceHelper.query("srm_scorerpt", "bizstatus",
                    new QFilter[]{new QFilter("taskbillid", "=", planId)});
            if (rpts.isEmpty() || !rpts.stream().allMatch(r -> statuses.contains(r.getString("bizstatus")))) {
                continue;
            }
            QFilter byId = new QFilter("id", "=", planId);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "id,bizstatus", new QFilter[]{byId});
            if (plan == null) {
                plan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch", "id,bizstatus", new QFilter[]{byId});
            }
            if (plan != null) {
                plan.set("bizstatus", planStatus);
                SaveServiceHelper.save(new DynamicObject[]{plan});
            }
        }
    }
}
