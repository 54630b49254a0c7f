/*
 * Narrows the supplier change bill ("srm_supchange") list, and after some list operations succeed,
 * opens follow-up pages. For "chgeffect" it checks the selected bill's status and confirm status,
 * caches its id and opens a modal confirm page. When that page closes with action id "callbackid",
 * closedCallBack turns the returned result into an agree or disagree operation and then refreshes
 * the list. For "change" it opens a supplier picker with callback id "change". The callback
 * refuses a new change while saved change bills exist for the chosen supplier, unless a config row
 * allows it, and otherwise opens the supplier change page.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierChangeValidator;

public class SrmSupChangeList extends AbstractListPlugin {

    /**
     * 来源为2的变更单全部显示；来源为1的变更单只显示已审核、已关闭、已作废的单据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        List<String> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.AUDIT.getVal());
        billStatusList.add(BillStatusEnum.CLOSED.getVal());
        billStatusList.add(BillStatusEnum.CANCELED.getVal());
        // The two branches are ORed into one filter and appended to the existing list filters, so
        // rows whose origin is neither "1" nor "2" never appear.
        qFilterList.add(new QFilter("origin", "=", "2")
                .or(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "in", billStatusList))));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Every branch below runs only when the operation produced a result and it succeeded; a
        // failed operation opens nothing.
        if (null != result && result.isSuccess()) {
            String opKey = afterDoOperationEventArgs.getOperateKey();
            if ("chgeffect".equals(opKey)) {
                long billId = SrmCommonUtil.getBillSelectedId(getView(), this.<BillList> getControl("billlistap"));
                // A selected id of 0 is treated as no usable selection and ends the handler.
                if (billId == 0) {
                    return;
                }
                String field = "billstatus,cfmstatus";
                // Reads only billstatus and cfmstatus of the row with this id; the null check
                // below covers the case where nothing comes back.
                DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_supchange", field, "id", billId, null, null,
                        null, null, null, null, null, "queryOne", null);
                if (obj == null) {
                    return;
                }
                // Both conditions must hold: the bill is audited and its confirm status is
                // unconfirmed; a mismatch in either shows the tip and stops before the confirm
                // page.
                if (!obj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())
                        || !obj.getString("cfmstatus").equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
                    getView()
                    .showTipNotification(
                        ResManager
                        .loadKDString(
                            "只有单据状态为已审核, 生效状态为待处理的变更单才能进行生效处理。",
                            "SrmSupChangeList_0", "scm-srm-formplugin", new Object[] {}));

                    return;
                }
                // The id is stored as a string under "billid" in the page cache before the modal
                // confirm page opens.
                getPageCache().put("billid", String.valueOf(billId));
                confirm();
            }

            if ("quickchange".equals(opKey)) {
                long billId = SrmCommonUtil.getBillSelectedId(getView(), this.<BillList> getControl("billlistap"));
                if (billId == 0) {
                    return;
                }
                // 校验快速变更是否可以
                SupplierChangeValidator.Message message =
                    SupplierChangeValidator.validQuickChange(getView(), billId, "srm_supchange");
                // The validator decides whether quick change may go on; when its result is false
                // the handler returns without opening a page, and the supplier id to open is taken
                // from the same message.
                if (!message.getResult()) {
                    return;
                }
                long supplierId = message.getSupplierId();

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("supchange_id", billId);

                DynamicObject query =
                    QueryServiceHelper.queryOne("srm_supchange", "billstatus,billno",
                        new QFilter[] {new QFilter("id", "=", billId)});
                String billstatus = query.getString("billstatus");
                // The bill id is always passed as "supchange_id", but the bill number is added as
                // "supchange_billno" only when the bill's status is "A".
                if ("A".equals(billstatus)) {
                    paramMap.put("supchange_billno", query.get("billno"));
                }
                OpenFormUtil.openBasePage(getView(), "srm_supplierchg", supplierId, BillOperationStatus.EDIT,
                    ShowType.MainNewTabPage, paramMap, null);
            }

            if ("compare".equals(opKey)) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Compare acts only when exactly one row is selected; with zero or several rows
                // nothing happens.
                if (selectedRows.size() == 1) {
                    final Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();

                    DynamicObject srmChange = QueryServiceHelper.queryOne("srm_supchange", "supplier",
                            new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
                    if (srmChange != null) {
                        // The supplier of the change bill opens the after-change page in view
                        // mode, and the change bill's primary key is passed under "srmchangeid".
                        final long supplierId = srmChange.getLong("supplier");

                        Map<String, Object> paramMap = new HashMap<>(16);
                        paramMap.put("srmchangeid", primaryKeyValue);
                        OpenFormUtil.openBillPage(getView(), "srm_supplier_chgafter", supplierId, BillOperationStatus.VIEW,
                                ShowType.MainNewTabPage, paramMap, null);
                    }
                }
            }

            if ("change".equals(opKey)) {
                if (!result.isSuccess()) {
                    return;
                }

                ListShowParameter parameter = ShowFormHelper.createShowListForm("srm_supplier", false, 0, true);
                // 传递到弹出列表的参数
                parameter.setCustomParam("param", "change");

                // The "change" action id sends the picker's selection to the second branch of
                // closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, "change"));
                // 供应商变更权限参数 供应商查询范围滤态参数changebyorg
                AppParam appParam = new AppParam();
                appParam.setViewType("15");
                appParam.setAppId("XV1IC150UR4");
                appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
                // Loads the application's parameters for the root org from cache; a "changebyorg"
                // value of "B" turns on the org restriction below, and any other value or null
                // leaves the picker unrestricted by org.
                Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                Object changebyorg = systemMap.get("changebyorg");
                if ((changebyorg != null) && "B".equals(changebyorg.toString())) {
                    // 按组织控制时只显示有权限组织的供应商
                    long currUserId = RequestContext.get().getCurrUserId();
                    HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, "srm", "srm_supplier",
                            "1/2TT863MNY9");
                    boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                    // A user with permission on all orgs sees every supplier; otherwise only
                    // suppliers whose createorg is in the permitted org list are shown.
                    if (!hasAllOrgPerm) {
                        // 供应商创建组织在授权范围内
                        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                        QFilter qFilter = new QFilter("createorg", "in", hasPermOrgs);
                        parameter.getListFilterParameter().getQFilters().add(qFilter);
                    }
                }

                // 供应商状态过滤
                List<Long> statusList = new ArrayList<Long>();
                // The picker lists only suppliers whose supplier_status id is one of these three
                // fixed values; this filter is added whether or not the org restriction applied.
                statusList.add(880835238786237440L);
                statusList.add(1899356501294748672L);
                statusList.add(880835462149703680L);
                QFilter statusQFilter = new QFilter("supplier_status", "in" ,statusList);
                parameter.getListFilterParameter().getQFilters().add(statusQFilter);
                getView().showForm(parameter);
            }
        }

    }

    /**
     * Opens the confirm page modally with no parameters; its close is handled in closedCallBack
     * under action id "callbackid".
     */
    public void confirm() {
        // 弹出生效确认页面
        OpenFormUtil.openDynamicPage(getView(), "srm_supchgcfm", ShowType.Modal, null,
            new CloseCallBack(this, "callbackid"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        evt.getItemKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            // The confirm page is expected to return a map with "opKey", "opinion" and "result"; a
            // null map skips the operations but still refreshes.
            Map<String, String> paramMap = (Map<String, String>)closedCallBackEvent.getReturnData();
            if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("opinion", paramMap.get("opinion"));
                // A "result" of "B" invokes cfgcfmagree; any other value, including null, invokes
                // cfgcfmunagree, and both receive the opinion as the "opinion" variable.
                if ("B".equals(paramMap.get("result"))) {// 同意
                    getView().invokeOperation("cfgcfmagree", operateOption);
                } else {// 不同意
                    getView().invokeOperation("cfgcfmunagree", operateOption);
                }
            }
            // Refresh runs on every close of the confirm page, whether or not an operation was
            // invoked.
            getView().invokeOperation("refresh");
        } else if (closedCallBackEvent.getActionId().equals("change")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // Only the first selected supplier is used.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                long supplierId = Long.parseLong(primaryKeyValues[0].toString());

                QFilter qFilter = new QFilter("paramkey", "=", "enableExistSaveChgBill");
                qFilter.and(new QFilter("paramvalue", "=", "Y"));
                // When pur_updateparamconfig holds enableExistSaveChgBill = "Y", the check for
                // existing saved change bills is skipped and the change page opens directly.
                boolean isExistSaveChgBill = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());
                if (!isExistSaveChgBill) {
                    // Looks for change bills of origin "2" for this supplier that are still in
                    // status "A".
                    QFilter chgQf = new QFilter("origin", "=", "2");
                    chgQf.and(new QFilter("supplier.id", "=", supplierId));
                    chgQf.and(new QFilter("billstatus", "=", "A"));
                    DynamicObjectCollection srmSupchanges =
                        QueryServiceHelper.query("srm_supchange", "billno", chgQf.toArray());
                    StringBuilder chgBuilder = new StringBuilder(16);
                    for (DynamicObject chgRow : srmSupchanges) {
                        // Bill numbers are joined with a full-width comma, and the trailing one is
                        // cut below, e.g. "B1，B2，" becomes "B1，B2".
                        chgBuilder.append(chgRow.getString("billno") + "，");
                    }
                    // Any match shows the bill numbers in an error and stops, so no new change
                    // page opens for that supplier.
                    if (chgBuilder.length() > 0) {
                        String numberMsg = chgBuilder.substring(0, chgBuilder.length() - 1);
                        this.getView().showErrorNotification(ResManager.loadKDString("已存在“保存”的变更单，单据编号：“{0}”，可到原变更单执行继续变更或删除原变更单后重新发起资料变更流程。", "SrmSupplierEdit_6",
                                "scm-srm-formplugin", new Object[] {numberMsg }));
                        return;
                    }
                }

                // Opens the supplier change page in edit mode for the chosen supplier, with no
                // extra parameters.
                OpenFormUtil.openBasePage(getView(), "srm_supplierchg", supplierId, BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, null, null);
            }

        }
    }

}
