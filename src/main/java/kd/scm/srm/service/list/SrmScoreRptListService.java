/*
 * Applies the outcome of the review and approval dialogs to score reports. The review path writes
 * the new status itself and saves, while the approval path runs the bill's auditacc or reject
 * operation. Both read the outcome from the result entry of the returned map.
 */
package kd.scm.srm.service.list;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 评估报告初审、核准结果处理(fromBill:是否从单据界面调用,两处处理相同)
 */
public class SrmScoreRptListService {

    /**
     * 初审:结果为agree时报告置为初审通过(E),否则初审不通过(F)
     */
    public void dealReviewReurnData(HashMap returnData, Object[] billIds, boolean fromBill) {
        // One status is chosen for the whole batch, so every listed report gets the same outcome.
        String status = isAgree(returnData) ? SrmScoreStatusEnum.TRIALED.getValue() : SrmScoreStatusEnum.UNTRIALED.getValue();
        DynamicObject[] rpts = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("srm_scorerpt"));
        for (DynamicObject rpt : rpts) {
            rpt.set("bizstatus", status);
        }
        SaveServiceHelper.save(rpts);
    }

    /**
     * 核准:结果为agree时执行核准(auditacc),否则执行驳回(reject)
     */
    public void dealApproveReurnData(HashMap returnData, Object[] billIds, boolean fromBill) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationServiceHelper.executeOperate(isAgree(returnData) ? "auditacc" : "reject", "srm_scorerpt", billIds, option);
    }

    private static boolean isAgree(HashMap returnData) {
        // String.valueOf turns a missing result into "null", so a map without a result counts as
        // not agreed.
        return "agree".equals(String.valueOf(returnData.get("result")));
    }
}
