/*
 * Sets the status of evaluation plans once their score reports reach a final state. For each plan
 * id it picks the entity holding the plan, reads every srm_scorerpt row with that taskbillid,
 * folds the statuses into three flags and saves the plan only when a rule matches.
 */
package kd.scm.srm.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 终止评分后更新评估计划状态
 */
public class SrmScoreEndOpService {

    private static final List<String> FINAL_STATUS = Arrays.asList(SrmScoreStatusEnum.APPROVED.getValue(),
            SrmScoreStatusEnum.UNAPPROVED.getValue(), SrmScoreStatusEnum.ENDED.getValue());

    /**
     * 计划下的评分报告全部终止则计划终止(Z);全部结束且有审核通过的则计划结束(G);否则不变
     */
    public void setEndEvaPlanStatus(Set<Long> taskbillIds) {
        for (Long planId : taskbillIds) {
            // The id is looked up in srm_evaplan first and loaded from srm_evaplan_batch
            // otherwise; a plan that loads as null is skipped.
            String entity = QueryServiceHelper.exists("srm_evaplan", new QFilter[]{new QFilter("id", "=", planId)}) ? "srm_evaplan" : "srm_evaplan_batch";
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(entity, "id,bizstatus", new QFilter[]{new QFilter("id", "=", planId)});
            if (plan == null) {
                continue;
            }
            QFilter byPlan = new QFilter("taskbillid", "=", planId);
            DynamicObjectCollection rows = QueryServiceHelper.query("srm_scorerpt", "bizstatus", new QFilter[]{byPlan});
            // The flags start as true, true and false, so a plan with no score reports keeps
            // allEnded true and is set to the ended status.
            boolean allEnded = true;
            boolean allFinal = true;
            boolean approved = false;
            for (DynamicObject row : rows) {
                String status = row.getString("bizstatus");
                // Example: statuses ENDED and APPROVED give allEnded false, allFinal true and
                // approved true, so the plan takes the approved status; one more SCORED row makes
                // allFinal false and the plan stays as it was.
                allEnded &= SrmScoreStatusEnum.ENDED.getValue().equals(status);
                allFinal &= FINAL_STATUS.contains(status);
                approved |= SrmScoreStatusEnum.APPROVED.getValue().equals(status);
            }
            if (allEnded) {
                plan.set("bizstatus", SrmEvaPlanStatusEnum.ENDED.getValue());
            } else if (allFinal && approved) {
                plan.set("bizstatus", SrmEvaPlanStatusEnum.APPROVED.getValue());
            } else {
                // A plan that matches no rule is not saved.
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }
}
