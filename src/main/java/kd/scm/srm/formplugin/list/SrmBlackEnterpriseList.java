/*
 * Limits blacklist release to one selected row and, once the release operation succeeds, opens the
 * resulting release bill for editing. beforeItemClick enforces the single selection. This lets
 * afterDoOperation take the first selected row as the released source and look up the bill of the
 * same form whose sourceblackbillid equals that row's key.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmBlackEnterpriseList extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbl_releaseblacklist":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Only a selection of more than one row is refused; an empty selection passes on
                // to the operation.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条黑名单数据。", "SrmBlackEnterpriseList_0", "scm-srm-formplugin",new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Other operations and failed releases leave the view as it is.
        if (!"releaseblacklist".equals(operateKey) || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // Queries the list's own bill form, matching sourceblackbillid against the source key as a
        // string; if no such bill is found, nothing opens.
        DynamicObject srm_blackenterprise_release = QueryServiceHelper.queryOne(billFormId, "id", new QFilter[]{
                new QFilter("sourceblackbillid", "=", primaryKeyValue.toString())
        });
        if (srm_blackenterprise_release != null) {
            long releaseBillId = srm_blackenterprise_release.getLong("id");
            BillShowParameter param = new BillShowParameter();
            param.setPkId(releaseBillId);
            param.setFormId(billFormId);
            // Opens the found bill in a new main tab, in edit status.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setStatus(OperationStatus.EDIT);
            this.getView().showForm(param);
        }
    }
}
