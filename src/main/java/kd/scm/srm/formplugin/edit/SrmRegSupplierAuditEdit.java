/*
 * Runs a confirm-then-execute flow for the audit, reject and unsubmit buttons of a
 * supplier-registration-style bill. A click on the listened toolbar is first checked against the
 * bill's executeresult value. If the bill has no running workflow, a modal srm_operationcmf form
 * opens with a close-callback id that names the action. closedCallBack takes the opinion returned
 * by that form, stores it in auditopinion and invokes the matching operation with isStrict set to
 * "false", then reloads the bill read-only. afterBindData picks the visible tab and disables the
 * approval buttons while a workflow is running.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class SrmRegSupplierAuditEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only items of the "regsupaudit" toolbar reach beforeItemClick, so buttons on other
        // toolbars skip every check below.
        this.addItemClickListeners("regsupaudit");
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getItemKey();
        String formId = getView().getFormShowParameter().getFormId();
        //判断任务是否执行中
        if (opKey.equals("bar_audit") || opKey.equals("bar_reject") || opKey.equals("bar_unsubmit")) {
            String executeresult = this.getModel().getDataEntity().getString("executeresult");
            // Value "2" cancels the click and asks the user to retry later; other values fall
            // through to the next check.
            if ("2".equals(executeresult)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("任务执行中，请稍后再试，点击列表执行结果可查看执行详情。", "SrmRegSupplierAuditEdit_0", "scm-srm-formplugin", new Object[0]));
                return;
            }

            //如果任务执行为执行失败,则前端进行拦截操作
            if ("3".equals(executeresult)) {
                evt.setCancel(true);

                // The message is built as prefix, then action label, then advice; for example
                // bar_reject gives the failure prefix, the reject label and the hint to check the
                // list's execution result.
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("任务执行失败，无法执行。", "SrmRegSupplierAuditEdit_1", "scm-srm-formplugin", new Object[0]));

                if (opKey.equals("bar_audit")) {
                    msg.append(ResManager.loadKDString("审批通过", "SrmRegSupplierAuditEdit_2", "scm-srm-formplugin", new Object[0]));
                } else if (opKey.equals("bar_unsubmit")) {
                    msg.append(ResManager.loadKDString("退回修改", "SrmRegSupplierAuditEdit_3", "scm-srm-formplugin", new Object[0]));
                } else if (opKey.equals("bar_reject")) {
                    msg.append(ResManager.loadKDString("驳回终止", "SrmRegSupplierAuditEdit_4", "scm-srm-formplugin", new Object[0]));
                }

                msg.append(ResManager.loadKDString("操作，请点击列表执行结果查看执行详情，解决异常后重试。", "SrmRegSupplierAuditEdit_5", "scm-srm-formplugin", new Object[0]));

                this.getView().showTipNotification(msg.toString());
                return;
            }
        }


        // Each action checks the workflow state again using the bill's primary key; when inProcess
        // is true only a tip is shown and no confirm page opens.
        if (StringUtils.equals("bar_audit", opKey)) {
            String caption = ResManager.loadKDString("操作确认", "SrmRegSupplierAuditEdit_6", "scm-srm-formplugin", new Object[0]);
            String closeCallBackId = "audit";
            if (!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getPkValue().toString())) {
                showConfirmPage(caption, closeCallBackId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("单据处于流程中，不能审核。", "SrmRegSupplierAuditEdit_7", "scm-srm-formplugin", new Object[0]));
            }
        }
        if (StringUtils.equals("bar_reject", opKey)) {
            String caption = ResManager.loadKDString("操作驳回", "SrmRegSupplierAuditEdit_8", "scm-srm-formplugin", new Object[0]);
            String closeCallBackId = "reject";
            if (!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getPkValue().toString())) {
                showConfirmPage(caption, closeCallBackId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("单据处于流程中，不能驳回。", "SrmRegSupplierAuditEdit_9", "scm-srm-formplugin", new Object[0]));
            }
        }
        // Unsubmit gets a confirm page only on the srm_supplierreg form; on any other form the
        // click passes on with no page.
        if (StringUtils.equals("srm_supplierreg", formId) && StringUtils.equals("bar_unsubmit", opKey)) {
            String caption = ResManager.loadKDString("操作确认", "SrmRegSupplierAuditEdit_6", "scm-srm-formplugin", new Object[0]);
            String closeCallBackId = "unsubmit";
            if (!WorkflowServiceHelper.inProcess(this.getModel().getDataEntity(true).getPkValue().toString())) {
                showConfirmPage(caption, closeCallBackId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("单据处于流程中，不能退回修改。",
                        "SrmRegSupplierAuditEdit_10", "scm-srm-formplugin", new Object[0]));
            }
        }
        // Runs for every click that was not cancelled above, including items that match none of
        // the three actions.
        this.getView().updateView("auditopinion");
    }

    /**
     * closeCallBackId goes both into custom param "param" and into the callback action id, which
     * lets closedCallBack tell "audit", "reject" and "unsubmit" apart.
     */
    private void showConfirmPage(String caption, String closeCallBackId) {
        // 弹出意见填写框
        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_operationcmf");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        // unsubmitdata and delete get the same isStrict "false" option that closedCallBack sets
        // when it invokes audit, reject and unsubmit.
        if ("unsubmitdata".equals(operateKey) || "delete".equals(operateKey)) {
            FormOperate source = (FormOperate) args.getSource();
            OperateOption option = source.getOption();
            option.setVariableValue("isStrict", "false");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        OperationResult result = null;
        // Nothing happens if the confirm form closes without return data. Audit writes the opinion
        // into the current model, so the audit operation carries it together with the bill.
        if (StringUtils.isNotBlank(actionId) && StringUtils.equals("audit", actionId) && null != closedCallBackEvent.getReturnData()) {
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            this.getModel().setValue("auditopinion", data);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isStrict", "false");
            this.getView().invokeOperation("audit", operateOption);
            // The status is set to VIEW before the refresh, so the reloaded form opens read-only.
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
        // Reject and unsubmit do not save the opinion through the model. They load a fresh copy of
        // the bill by primary key, save the opinion on that copy, and then invoke the operation,
        // so unsaved edits in the model are not written by that save.
        if (StringUtils.equals("reject", actionId) && null != closedCallBackEvent.getReturnData()) {
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            DynamicObject dyo = this.getModel().getDataEntity(true);
            DynamicObjectType type = dyo.getDynamicObjectType();
            DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(), type);
            newDyo.set("auditopinion", data);
            SaveServiceHelper.save(type, new DynamicObject[] {newDyo});
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isStrict", "false");
            result = this.getView().invokeOperation("reject", operateOption);
            // Only reject inspects its result; a null result shows no message.
            if (result != null && !result.isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("驳回失败。", "SrmRegSupplierAuditEdit_11", "scm-srm-formplugin", new Object[0]));
            }
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
        if (StringUtils.equals("unsubmit", actionId) && null != closedCallBackEvent.getReturnData()) {
          String data = String.valueOf(closedCallBackEvent.getReturnData());
          DynamicObject dyo = this.getModel().getDataEntity(true);
          DynamicObjectType type = dyo.getDynamicObjectType();
          DynamicObject newDyo = BusinessDataServiceHelper.loadSingle(dyo.getPkValue(), type);
          newDyo.set("auditopinion", data);
          SaveServiceHelper.save(type, new DynamicObject[] {newDyo});
          OperateOption operateOption = OperateOption.create();
          operateOption.setVariableValue("isStrict", "false");
          this.getView().invokeOperation("unsubmit", operateOption);
          this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
          this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    private void openRunningPage(String configNumber, String opType) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // A primary key of 0 marks a bill that has never been saved, and the condition below
        // treats it like ADDNEW.
        Object pk = this.getModel().getDataEntity(true).getPkValue();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Tab tabaudit = (Tab) this.getView().getControl("tabap1");
        // 如果单据不是新增状态且已保存
        if (!(StringUtils.equals("ADDNEW", status.name()) || (Long) pk == 0L)) {
            if (WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(pk.toString()) == null) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"auditopinion"});
                tabaudit.selectTab("tabsmart");
            }
        }else{
            tabaudit.selectTab("tabsmart");
        }
        // 判断流程是否是审批中，如果是，禁用审核和驳回按钮
        if (WorkflowServiceHelper.inProcess(pk.toString())) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // srm_supplierreg and the two black-list forms disable bar_audit, and any other form
            // id disables bar_check; bar_reject is disabled in both cases.
            String buttonKey = !formId.equals("srm_supplierreg") && !formId.equals("srm_blackenterprise")
                    && !formId.equals("srm_blackperson") ? "bar_check" : "bar_audit";
            this.getView().setEnable(Boolean.FALSE, buttonKey);
            this.getView().setEnable(Boolean.FALSE, "bar_reject");
        }

        // When the bill is opened inside wf_approvalpage_bac, tabsmart is selected whatever the
        // branches above chose.
        if(!(null == this.getView().getParentView())){
            FormShowParameter param = this.getView().getParentView().getFormShowParameter();
            if(!(null == param) && StringUtils.equals("wf_approvalpage_bac",param.getFormId())){
                tabaudit.selectTab("tabsmart");
            }
        }
    }

}
