/*
 * Guards the audit, reject and return-for-edit toolbar buttons of several SRM list pages, then
 * runs the chosen operation once the user has entered an opinion. beforeItemClick picks the audit
 * button key from the list's entity name. It calls checkData to test each selected row's audit
 * status, enable flag and workflow state, and on success opens a modal confirm form tagged with a
 * callback id. closedCallBack reads that id back and hands it to saveOpinion, which writes the
 * returned text into each selected row's auditopinion, invokes the operation of the same key and
 * restores the old opinion on rows that failed. Selected ids are read again from the billlistap
 * control at each step rather than kept in a field.
 */
package kd.scm.srm.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class SrmAuditConfirmListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.isCancel()) {
            return;
        }
        IListView listView = (IListView) this.getView();
        EntityType type = listView.getListModel().getDataEntityType();
        // Supplier registrations and the two blacklist entities audit through tblaudit; every
        // other entity audits through tblcheck, so only the key that matches the current entity
        // enters the audit path below.
        String buttonKey = type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise")
                || type.getName().equals("srm_blackperson") ? "tblaudit" : "tblcheck";
        String opKey = evt.getItemKey();
        // Short-circuit evaluation means checkData runs only when the key matches; checkData shows
        // its own messages, so calling it for an unrelated button would show errors for that
        // click.
        if (StringUtils.equals(buttonKey, opKey) && this.checkData(type, opKey)) {
            // 在流程中不能审批
            Object[] pks = getSelectedRows().getPrimaryKeyValues();
            Boolean ok = true;
            // This loop reads the view's selected rows; for tblcheck it is the only workflow
            // guard, because checkData adds no message for an in-process row under that key.
            for (Object pk : pks) {
                if (WorkflowServiceHelper.inProcess(pk.toString())) {
                    ok = false;
                    break;
                }
            }
            if (!ok) {
                this.getView().showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能审批。",
                        "SrmAuditConfirmListPlugin_15",
                        "scm-srm-formplugin", new Object[] {}));
                // Cancelling stops the button's own operation, and the confirm page is not shown.
                evt.setCancel(true);
                return;
            }

            String caption = ResManager.loadKDString("操作确认", "SrmAuditConfirmListPlugin_0", "scm-srm-formplugin",
                    new Object[] {});
            // The callback id doubles as the operation key that saveOpinion later invokes on the
            // list view.
            String closeCallBackId = "audit";
            this.showConfirmPage(caption, closeCallBackId);
        }
        if (StringUtils.equals("tblreject", opKey) && this.checkData(type, opKey)) {
            String caption = ResManager.loadKDString("操作驳回", "SrmAuditConfirmListPlugin_1", "scm-srm-formplugin",
                    new Object[] {});
            String closeCallBackId = "reject";
            this.showConfirmPage(caption, closeCallBackId);
        }
        // Return for edit is offered only on supplier registrations; on other lists the click
        // passes through untouched.
        if (StringUtils.equals("tblunsubmit", opKey) && type.getName().equals("srm_supplierreg") && this.checkData(type, opKey)) {
            String caption = ResManager.loadKDString("退回修改", "SrmAuditConfirmListPlugin_12", "scm-srm-formplugin",
                    new Object[] {});
            String closeCallBackId = "unsubmit";
            this.showConfirmPage(caption, closeCallBackId);
        }

    }

    /**
     * Returns false when nothing is selected or when any row breaks a rule. Each failing row is
     * added to billNoList, mostly with a line in sb, and all lines are shown together before
     * returning.
     */
    private boolean checkData(EntityType type, String opKey) {
        Object[] pkArray = this.getSelectedIds();
        if (pkArray.length == 0) {
            return false;
        }
        // Master-data entities are read with number, name and enable, and other bills with billno,
        // so this field list and the display key chosen below must stay in step.
        String selectFileds = type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise")
                || type.getName().equals("srm_blackperson") ? "id,number,name,auditstatus,enable" : "id,billno,auditstatus";
        DynamicObjectCollection newDyos = QueryServiceHelper.query(type.getName(), selectFileds,
                new QFilter[]{new QFilter("id", "in", pkArray)});
        List<String> billNoList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if (null != newDyos) {
            for (DynamicObject dyo : newDyos) {
                String billNo = type.getName().equals("srm_supplierreg") || type.getName().equals("srm_blackenterprise")
                        || type.getName().equals("srm_blackperson") ? dyo.getString("number") : dyo.getString("billno");
                // Black persons are shown as name followed by number, e.g. name A and number 001
                // give A001.
                if (type.getName().equals("srm_blackperson")) {
                    billNo = dyo.getString("name") + dyo.getString("number");
                }
                // Only status B passes for audit (tblaudit or tblcheck). Reject and return for edit
                // also accept C, as their messages state.
                if (!"B".equals(dyo.getString("auditstatus"))) {
                    // A reject on a row with status C adds no message, but the row is still
                    // recorded in billNoList below.
                    if (StringUtils.equals("tblreject", opKey) && !"C".equals(dyo.getString("auditstatus"))) {
                        sb.append(MessageFormat.format(
                                ResManager.loadKDString("{0}：审批状态为提交审批或注册通过的才允许驳回终止。",
                                        "SrmAuditConfirmListPlugin_16", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    } else if (StringUtils.equals("tblaudit", opKey) || StringUtils.equals("tblcheck", opKey)) {
                        sb.append(MessageFormat.format(
                                ResManager.loadKDString("{0}：只有审批状态为提交审批的资料才能进行审核操作,请先提交。",
                                        "SrmAuditConfirmListPlugin_17", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    } else if (StringUtils.equals("tblunsubmit", opKey) && !"C".equals(dyo.getString("auditstatus"))) {
                        sb.append(MessageFormat.format(
                                ResManager.loadKDString("{0}：审批状态为提交审批或注册通过的才允许退回修改。",
                                        "SrmAuditConfirmListPlugin_18", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    }
                    // Recorded for every row whose status is not B, even when no message was
                    // added.
                    billNoList.add(billNo);
                }
                // Status F blocks check and reject only on the five entities listed; under other
                // keys the row is recorded without a message.
                if ("F".equals(dyo.getString("auditstatus"))) {
                    if (type.getName().equals("srm_aptitudeexam") || type.getName().equals("srm_sceneexam") || type.getName().equals("srm_sampleexam")
                            || type.getName().equals("srm_materialexam") || type.getName().equals("srm_supapprove")) {
                        if (StringUtils.equals("tblcheck", opKey)) {
                            sb.append(MessageFormat.format(ResManager.loadKDString("{0}：不允许审批“已终止”的数据。",
                                    "SrmAuditConfirmListPlugin_20",
                                    "scm-srm-formplugin", new Object[]{}), billNo)).append('\n');
                        }
                        if (StringUtils.equals("tblreject", opKey)) {
                            sb.append(MessageFormat.format(ResManager.loadKDString("{0}：不允许驳回“已终止”的数据。",
                                    "SrmAuditConfirmListPlugin_21",
                                    "scm-srm-formplugin", new Object[]{}), billNo)).append('\n');
                        }
                        billNoList.add(billNo);
                    }
                }
                // A disabled registration (enable equal to 0) cannot be returned for edit,
                // whatever its audit status.
                if (type.getName().equals("srm_supplierreg") && dyo.getString("enable").equals("0") && StringUtils.equals("tblunsubmit", opKey)) {
                    sb.append(ResManager.loadKDString("数据已经禁用，不能撤回修改。",
                            "SrmAuditConfirmListPlugin_14",
                            "scm-srm-formplugin", new Object[]{})).append('\n');
                    billNoList.add(billNo);
                }
                // A row can be recorded several times, once for each rule it breaks.
                if (WorkflowServiceHelper.inProcess(dyo.getString("id"))) {
                    if (StringUtils.equals("tblreject", opKey)) {
                        sb.append(MessageFormat.format(ResManager.loadKDString("{0}：单据处于流程中，不能驳回。",
                                "SrmAuditConfirmListPlugin_5", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    } else if (StringUtils.equals("tblaudit", opKey)) {
                        sb.append(MessageFormat.format(ResManager.loadKDString("{0}：单据处于流程中，不能审核。",
                                "SrmAuditConfirmListPlugin_6", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    } else if (StringUtils.equals("tblunsubmit", opKey)) {
                        sb.append(MessageFormat.format(ResManager.loadKDString("{0}：单据处于流程中，不能退回修改。",
                                "SrmAuditConfirmListPlugin_11", "scm-srm-formplugin", new Object[]{}), billNo))
                                .append('\n');
                    }
                    billNoList.add(billNo);
                }
            }
            if (sb.length() > 0) {
                // billNoList counts failures, not distinct rows: a single row with status A that
                // is also in workflow under tblaudit adds two entries, so it gets the dialog
                // rather than a tip.
                if (billNoList.size() > 1) {
                    this.getView().showMessage(ResManager.loadKDString("操作失败。", "SrmAuditConfirmListPlugin_7",
                                    "scm-srm-formplugin", new Object[]{}), sb.toString(),
                            MessageTypes.Default);
                } else {
                    this.getView().showTipNotification(sb.toString());
                }
                return false;
            }
            if (type.getName().equals("srm_categorychg") && StringUtils.equals("tblcheck", opKey)) {
                return true;
            }
        }
        return true;
    }


    /**
     * Opens srm_operationcmf as a modal. The callback id is passed both as the custom param and as
     * the close-callback action id, so the form and closedCallBack can each tell which operation
     * is meant.
     */
    private void showConfirmPage(String caption, String closeCallBackId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_operationcmf");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    /**
     * Does nothing when the modal returns no data. The opinion is saved before the operation runs.
     * If the operation returns a result that reports failure, each row it did not carry out gets
     * its previous opinion back by id, on the rows as they now stand. A null result leaves the new
     * opinion in place.
     */
    private void saveOpinion(ClosedCallBackEvent closedCallBackEvent, String opKey, String msg) {
        OperationResult result = null;
        if (null != closedCallBackEvent.getReturnData()) {
            // Whatever the modal returns is turned into text and stored unchanged in auditopinion
            // on every selected row.
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            Object[] pkArray = this.getSelectedIds();
            IListView listView = (IListView) this.getView();
            EntityType type = listView.getListModel().getDataEntityType();
            DynamicObject[] newDyos = BusinessDataServiceHelper.load(pkArray, type);
            // Old opinions are keyed by id so they can be matched to the objects loaded again
            // after the operation.
            Map<Long, String> originalAudit = new HashMap<>(newDyos.length);
            for (DynamicObject newDyo : newDyos) {
                originalAudit.put(newDyo.getLong("id"), newDyo.getString("auditopinion"));
                newDyo.set("auditopinion", data);
            }
            SaveServiceHelper.save(type, newDyos);
            // opKey is the callback id (audit, reject or unsubmit), used directly as the operation
            // key.
            result = this.getView().invokeOperation(opKey);
            if (result != null && !result.isSuccess()) {
                newDyos = BusinessDataServiceHelper.load(pkArray, type);
                for (DynamicObject newDyo : newDyos) {
                    // Success is judged by pk value, so rows the operation carried out keep the
                    // new opinion.
                    if (!result.getSuccessPkIds().contains(newDyo.getPkValue())) {
                        newDyo.set("auditopinion", originalAudit.get(newDyo.getLong("id")));
                    }
                }
                SaveServiceHelper.save(type, newDyos);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each branch matches one callback id set in beforeItemClick; any other action id leads to
        // no call.
        if (StringUtils.isNotBlank(actionId) && StringUtils.equals("audit", actionId)) {
            String msg = ResManager.loadKDString("审批成功。", "SrmAuditConfirmListPlugin_8", "scm-srm-formplugin",
                    new Object[]{});
            this.saveOpinion(closedCallBackEvent, "audit", msg);
        }
        if (StringUtils.isNotBlank(actionId) && StringUtils.equals("reject", actionId)) {
            String msg = ResManager.loadKDString("驳回终止成功。", "SrmAuditConfirmListPlugin_9", "scm-srm-formplugin",
                    new Object[]{});
            this.saveOpinion(closedCallBackEvent, "reject", msg);
        }
        if (StringUtils.isNotBlank(actionId) && StringUtils.equals("unsubmit", actionId)) {
            String msg = ResManager.loadKDString("退回修改成功。", "SrmAuditConfirmListPlugin_13", "scm-srm-formplugin",
                    new Object[]{});
            this.saveOpinion(closedCallBackEvent, "unsubmit", msg);
        }
    }

    /**
     * Builds the pk array in selection order from the billlistap control; an empty selection gives
     * an empty array, which checkData treats as nothing to check.
     */
    private Object[] getSelectedIds() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        Object[] pkArray = new Object[rows.size()];
        for (int i = 0; i < rows.size(); ++i) {
            pkArray[i] = rows.get(i).getPrimaryKeyValue();
        }

        return pkArray;
    }

}
