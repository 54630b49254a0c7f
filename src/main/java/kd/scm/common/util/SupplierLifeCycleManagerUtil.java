/*
 * Supports starting lifecycle bills for a supplier. checkSupplierStatus refuses when an open bill
 * of that kind already exists, and pushBizBill converts the supplier into a new saved bill through
 * the conversion rules. Both answer with the same map built by result, holding success and msg.
 */
package kd.scm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 供应商生命周期管理：由供应商发起准入、临时引入、退出、黑名单等单据
 */
public class SupplierLifeCycleManagerUtil {

    /**
     * 供应商能否发起该类单据：已有未审核(暂存/已提交)的同类单据时不能
     */
    public static Map<String, Object> checkSupplierStatus(Object supplierPk, String billEntity) {
        // Open means billstatus A or B for this supplier; audited or later bills do not block.
        QFilter unfinished = new QFilter("supplier", "=", supplierPk).and(new QFilter("billstatus", "in", new String[]{"A", "B"}));
        if (QueryServiceHelper.exists(billEntity, unfinished.toArray())) {
            return result(false, ResManager.loadKDString("该供应商已有未审核的同类单据，请先处理该单据。", "SupplierLifeCycleManagerUtil_0", "scm-common"));
        }
        // On success, msg is null.
        return result(true, null);
    }

    /**
     * 按转换规则由供应商下推并保存一张该类单据
     */
    public static Map<String, Object> pushBizBill(Object supplierPk, String billEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("srm_supplier");
        pushArgs.setTargetEntityNumber(billEntity);
        // Only the one supplier row is pushed.
        pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(supplierPk)));
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        StringBuilder msg = new StringBuilder();
        // The fail messages of all reports are joined without separators.
        pushResult.getBillReports().forEach(report -> msg.append(report.getFailMessage()));
        // Success needs both a successful push and at least one target bill id.
        return result(pushResult.isSuccess() && !pushResult.getTargetBillIds().isEmpty(), msg.toString());
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
