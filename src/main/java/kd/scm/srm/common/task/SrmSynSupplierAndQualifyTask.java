/*
 * Scheduled task that pushes chosen bd_supplier records into srm_supplier through a conversion,
 * then stamps audit data on the new records and may create supplier users. The order matters:
 * already-linked ids are filtered out, the push saves targets whose ids drive the later load,
 * audit fields are saved, and only then is the parameter read and users created. A failed push
 * throws before any stamping or user creation.
 */
package kd.scm.srm.common.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * 导入主数据供应商(后台任务)：所选主数据供应商(bdsupplierids)中未关联供应商库的下推到供应商库，记审核人与审核日期，
 * 参数autosupuser为Y时为有联系人及手机或邮箱的供应商生成供应商用户
 */
public class SrmSynSupplierAndQualifyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("bd_supplier");
        pushArgs.setTargetEntityNumber("srm_supplier");
        List<ListSelectedRow> rows = new ArrayList<>();
        // The ids come from the bdsupplierids task parameter, which must hold a list.
        for (Object id : (List<?>) params.get("bdsupplierids")) {
            // A master already linked through srm_supplier.supplier is skipped, as syncsupplier and syncbdsupplier do
            if (!QueryServiceHelper.exists("srm_supplier", new QFilter[]{new QFilter("supplier", "=", id)})) {
                rows.add(new ListSelectedRow(id));
            }
        }
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        // All per-bill failure messages are joined into one business exception, which ends the
        // task.
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            throw new KDBizException(message.toString());
        }
        // Only the records created by this push are loaded, by the target ids from the conversion
        // result.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,auditdate,auditor,linkman,phone,newphone,newemail",
                new QFilter[]{new QFilter("id", "in", result.getTargetBillIds())});
        for (DynamicObject supplier : suppliers) {
            supplier.set("auditdate", TimeServiceHelper.now());
            // The auditor is set through its id field, using the user of the running context.
            supplier.set("auditor_id", requestContext.getCurrUserId());
        }
        SaveServiceHelper.save(suppliers);
        // The parameter is read once, before the loop, and applies to every pushed supplier.
        boolean isAutoSupplierUser = QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter("paramkey", "=", "autosupuser").and("paramvalue", "=", "Y").toArray());
        for (DynamicObject supplier : suppliers) {
            // Requires a linkman plus at least one of phone, newphone or newemail;
            // createSupplierUser then prefers newphone over phone. Its result map is not checked,
            // so a phone or email conflict skips that user without stopping the others.
            if (isAutoSupplierUser && StringUtils.isNotEmpty(supplier.getString("linkman")) && (StringUtils.isNotEmpty(supplier.getString("phone"))
                    || StringUtils.isNotEmpty(supplier.getString("newphone")) || StringUtils.isNotEmpty(supplier.getString("newemail")))) {
                SrmApproveUtil.createSupplierUser(supplier.getLong("id"));
            }
        }
    }
}
