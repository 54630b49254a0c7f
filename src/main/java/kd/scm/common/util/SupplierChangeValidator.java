/*
 * Decides whether a supplier change bill may be changed again and returns a Message holding the
 * verdict and, on success, the bill's supplier id. The reason for any refusal is shown on the view
 * as a tip notification.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 供应商变更单校验
 */
public class SupplierChangeValidator {

    /**
     * Result pair of the verdict and the supplier id, which is 0 when refused.
     */
    public static class Message {
        private final boolean result;
        private final long supplierId;

        Message(boolean result, long supplierId) {
            this.result = result;
            this.supplierId = supplierId;
        }

        public boolean getResult() {
            return result;
        }

        public long getSupplierId() {
            return supplierId;
        }
    }

    /**
     * 继续变更:变更单须有供应商,且不在审批中(已提交)、不是已审核待生效;不通过时在页面提示原因
     */
    public static Message validQuickChange(IFormView view, Object billPk, String entityId) {
        DynamicObject bill = QueryServiceHelper.queryOne(entityId, "billstatus,cfmstatus,supplier",
                new QFilter[]{new QFilter("id", "=", billPk)});
        String tip = null;
        // Checked first, so later reads never touch a missing bill; a supplier value of 0 counts
        // as none.
        if (bill == null || bill.getLong("supplier") == 0L) {
            tip = ResManager.loadKDString("变更单不存在或未指定供应商。", "SupplierChangeValidator_0", "scm-common");
        } else if ("B".equals(bill.getString("billstatus"))) {
            tip = ResManager.loadKDString("变更单已提交，不能继续变更。", "SupplierChangeValidator_1", "scm-common");
        } else if (BillStatusEnum.AUDIT.getVal().equals(bill.getString("billstatus"))
                && ConfirmStatusEnum.UNCONFIRM.getVal().equals(bill.getString("cfmstatus"))) {
            // Reached only for audited bills that are still unconfirmed; audited and confirmed
            // bills pass.
            tip = ResManager.loadKDString("变更单待生效处理，不能继续变更。", "SupplierChangeValidator_2", "scm-common");
        }
        if (tip != null) {
            view.showTipNotification(tip);
            // Every refusal returns supplier id 0, so callers must check getResult first.
            return new Message(false, 0L);
        }
        return new Message(true, bill.getLong("supplier"));
    }
}
