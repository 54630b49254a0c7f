/*
 * Checks the selected score reports before review, approval or one-click approval. The key chooses
 * which statuses are allowed and which message is shown. Each report is then tested for its status
 * and, except under approval, for a running workflow, and every failure adds one line to the
 * returned text.
 */
package kd.scm.srm.service.valid;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 评估报告初审、核准、一键审批校验
 */
public class SrmScoreRptListServiceValid {

    /**
     * 校验所选报告能否执行key对应的操作(tblreview初审、tblapprove核准、directapprove一键审批),
     * 每张不符合的报告返回一行,全部符合时为空
     */
    public StringBuilder valid(Object[] billIds, String key) {
        StringBuilder message = new StringBuilder();
        // With nothing selected, only the selection message is returned and nothing is queried.
        if (billIds == null || billIds.length == 0) {
            return message.append(ResManager.loadKDString("请选择要操作的评估报告。", "SrmScoreRptListServiceValid_0", "scm-srm-service"));
        }
        List<String> allowed;
        String tip;
        if ("tblreview".equals(key)) {
            allowed = Arrays.asList(SrmScoreStatusEnum.SCORED.getValue());
            tip = ResManager.loadKDString("只有已评分的评估报告才能进行初审。", "SrmScoreRptListServiceValid_1", "scm-srm-service");
        } else if ("tblapprove".equals(key)) {
            allowed = Arrays.asList(SrmScoreStatusEnum.TRIALED.getValue());
            tip = ResManager.loadKDString("只有初审通过的评估报告才能进行核准。", "SrmScoreRptListServiceValid_2", "scm-srm-service");
        } else {
            allowed = Arrays.asList(SrmScoreStatusEnum.SCORED.getValue(), SrmScoreStatusEnum.TRIALED.getValue());
            tip = ResManager.loadKDString("只有已评分或初审通过的评估报告才能进行核准。", "SrmScoreRptListServiceValid_3", "scm-srm-service");
        }
        String inProcess = ResManager.loadKDString("单据已在流程中流转。", "SrmScoreRptListServiceValid_4", "scm-srm-service");
        // Ids not found in srm_scorerpt produce no row and so no message.
        for (DynamicObject rpt : QueryServiceHelper.query("srm_scorerpt", "id,billno,bizstatus", new QFilter[]{new QFilter("id", "in", billIds)})) {
            if (!allowed.contains(rpt.getString("bizstatus"))) {
                message.append(rpt.getString("billno")).append("：").append(tip).append("\n");
            } else if (!"tblapprove".equals(key) && WorkflowServiceHelper.inProcess(rpt.getString("id"))) {
                message.append(rpt.getString("billno")).append("：").append(inProcess).append("\n");
            }
        }
        return message;
    }
}
