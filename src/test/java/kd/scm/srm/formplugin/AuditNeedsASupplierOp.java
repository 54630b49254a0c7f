/*
 * Screens the entities an operation is about to process, before its transaction: each one whose
 * supplier value is null gets an error entry keyed by its primary key and is left out of what
 * continues.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** A validator as the host runs one on an operation: a row without a supplier is refused, the others go on. */
public class AuditNeedsASupplierOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject row : e.getDataEntities()) {
            if (row.get("supplier") == null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo("no supplier", row.getPkValue()));
            } else {
                passed.add(row);
            }
        }
        // Setting the filtered array back is what drops the refused rows; when every row is
        // refused, an empty array is set.
        e.setDataEntities(passed.toArray(new DynamicObject[0]));
    }
}
