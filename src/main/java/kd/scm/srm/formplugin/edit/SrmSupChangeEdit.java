/*
 * Drives the edit form of a supplier change bill (srm_supchange). After a successful operation it
 * branches on the operation key to do one of four things: start the effect confirmation, hand off
 * to a quick change page, refresh after submit or unsubmit, or open the post-change comparison.
 * The effect path takes two steps: afterDoOperation checks the stored statuses and opens a modal,
 * then closedCallBack turns the modal's answer into an agree or disagree operation. Closing is
 * guarded by beforeClosed, which offers to submit a saved but unsubmitted bill. The page cache key
 * confirmcolse is set by the quick change path or by choosing exit, and lets the next close pass
 * through.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.PurWorkFlowUtils;
import kd.scm.common.util.SupplierChangeValidator;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

/**
 * 功能描述:供应商变更单
 */
public class SrmSupChangeEdit extends AbstractBillPlugIn {

    /**
     * Logger used only to record failures while reading the attachment configuration in
     * afterBindData.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * 操作后调用
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operation key of the source operate selects which branch below runs; the keys are
        // checked one after another, but each key matches at most one branch.
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // 操作成功时按操作类型处理
        if (null != result && result.isSuccess()) {
            if ("chgeffect".equals(op.getOperateKey())) {
                // Statuses are read from the database by the bill's primary key, not from the form
                // model, so the check sees what the chgeffect operation left stored. Effect
                // handling needs billstatus equal to the audited value and cfmstatus equal to the
                // unconfirmed value; if either differs, a tip is shown and the modal is not
                // opened.
                DynamicObject query = QueryServiceHelper.queryOne(
                        "srm_supchange", "id,billstatus,cfmstatus", new QFilter[] {
                                new QFilter("id", "=", getModel().getDataEntity().getPkValue()) });
                String billStatus = query.getString("billstatus");
                String cfmStatus = query.getString("cfmstatus");
                if (!billStatus.equals(BillStatusEnum.AUDIT.getVal())
                        || !cfmStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有单据状态为已审核, 生效状态为待处理的变更单才能进行生效处理。", "SrmSupChangeEdit_0",
                                    "scm-srm-formplugin", new Object[0]));
                    return;
                }
                // Opens the confirmation modal; the decision is carried out later in
                // closedCallBack under the action id callbackid.
                this.confirm();
            }

            // 快捷变更
            if ("quickchange".equals(op.getOperateKey())) {
                // The validator decides whether quick change may go ahead and supplies the
                // supplier to edit; on a false result nothing else happens here.
                SupplierChangeValidator.Message message =
                        SupplierChangeValidator.validQuickChange(getView(), getModel().getDataEntity().getPkValue(), "srm_supchange");
                if (!message.getResult()) {
                    return;
                }
                long supplierId = message.getSupplierId();
                //新窗口打开供应商变更单
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("supchange_id", getModel().getDataEntity().getPkValue());
                String billstatus = this.getModel().getDataEntity().getString("billstatus");
                // The bill number is passed only when billstatus is A, the same status that
                // beforeClosed treats as saved but not submitted.
                if ("A".equals(billstatus)) {
                    paramMap.put("supchange_billno", this.getModel().getDataEntity().get("billno"));
                }
                OpenFormUtil.openBasePage(this.getView(), "srm_supplierchg", supplierId, BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, paramMap, null);
                // Setting confirmcolse before close() makes beforeClosed skip its submit prompt,
                // so this form closes straight after the supplier page opens.
                this.getPageCache().put("confirmcolse", "true");
                this.getView().close();
            }
            
            if ("submit".equals(op.getOperateKey()) || "unsubmit".equals(op.getOperateKey())) {
            	// Reloads the form so it shows the status written by submit or unsubmit.
            	this.getView().invokeOperation("refresh");
            }
            if ("compare".equals(op.getOperateKey())) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The supplier id chooses the record for the after-change page, and srmchangeid
                // tells that page which change bill to show.
                long supplierId = dataEntity.getLong("supplier.id");
                Map<String, Object> paramMap = new HashMap(16);
                paramMap.put("srmchangeid", dataEntity.getPkValue());
                //新打开供应商变更后页面
                OpenFormUtil.openBillPage(this.getView(), "srm_supplier_chgafter", supplierId, BillOperationStatus.VIEW,
                        ShowType.MainNewTabPage, paramMap, null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏附件控件
        try{
            // Each entry pairs an old attachment control key with a new one, and the second map
            // gives the container key to hide for a new key. A pair's container is hidden only
            // when both controls exist on this form and both hold no attachments; a missing
            // control or a blank container key leaves the layout as it is.
            Map<String, String>  chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
            Map<String, String>  chgAttachAdvconapMap = SupplierChgConfigFieldsUtil.getChgAttachAdvconapMap();
            for (Map.Entry<String, String> entry : chgAttachFieldsMap.entrySet()) {
                String oldAttach = entry.getKey();
                String newAttach = entry.getValue();
                AttachmentPanel oldAttachField = (AttachmentPanel)this.getControl(oldAttach);
                AttachmentPanel newAttachField = (AttachmentPanel)this.getControl(newAttach);
                if(Objects.nonNull(oldAttachField) && Objects.nonNull(newAttachField)){
                    if(oldAttachField.getAttachmentData().size() == 0 && newAttachField.getAttachmentData().size() == 0){
                        String advconap = chgAttachAdvconapMap.get(newAttach);
                        if(StringUtils.isNotBlank(advconap)){
                            this.getView().setVisible(Boolean.FALSE, advconap);
                        }
                    }
                }
            }

            // The picture change entry has its own container, advconap3, which is hidden when the
            // entry is null or has no rows.
            DynamicObjectCollection picchangedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("picchangedentry");
            if (picchangedentry == null || picchangedentry.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, "advconap3");
            }
        }catch (Exception ex) {
            // Any failure while reading the configuration is only logged, so binding still goes on
            // to the split panel handling below; attachment areas handled before the failure keep
            // their new visibility.
            log.info("变更单中设置附件可见性时读取配置异常" + ex.getMessage());
        }

        // 流程控制分割面板处理
        SplitContainer splitContainer = (SplitContainer) this.getView().getControl("splitcontainerap");
        // Forms without this control skip the workflow panel logic.
        if (null == splitContainer) {
            return;
        }
        // The right panel is hidden when isNoApproval is true and shown otherwise, so its state is
        // set on every bind.
        if (PurWorkFlowUtils.isNoApproval(this.getView(), this.getModel())) {
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            splitContainer.hidePanel(SplitDirection.right, false);
        }
    }

    /**
     * 打开弹窗
     */
    private void confirm() {
        // 二次确认
        OpenFormUtil.openDynamicPage(this.getView(), "srm_supchgcfm",
                ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
    }

    /**
     * 弹窗回调方法
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the effect confirmation modal, opened with action id callbackid, is handled here.
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            // 获取弹窗中返回的值
            Map<String, String> paramMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            // 生效操作时，根据意见执行相应的反馈操作
            if (paramMap != null && "confirm".equals(paramMap.get("opKey"))) {
                // The opinion typed in the modal is passed to the operation as the variable
                // opinion. A result of B runs the agree operation; any other result, including
                // none, runs the disagree operation.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("opinion", paramMap.get("opinion"));
                if ("B".equals(paramMap.get("result"))) {
                    this.getView().invokeOperation("cfgcfmagree", operateOption);
                } else {
                    this.getView().invokeOperation("cfgcfmunagree", operateOption);
                }
            }
            // Refresh and view update run even when the modal returned no data or an opKey other
            // than confirm, so the form reloads whenever that modal closes.
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        DynamicObject supplier;
        switch (propertyName){
            // 供应商改变时，更新往来单位
            case "supplier":
                // Copies the chosen supplier's business partner into bizpartner; clearing the
                // supplier returns early and leaves bizpartner as it was.
                supplier = this.getModel().getDataEntity().getDynamicObject(propertyName);
                if (supplier == null) {
                    return;
                }
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                this.getModel().setValue("bizpartner", bizpartner);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billstatus = dataEntity.getString("billstatus");
        String confirmcolse = this.getPageCache().get("confirmcolse");
        // The prompt applies only to a bill with status A that already has a nonzero id and whose
        // close was not already cleared through confirmcolse; for example, a new unsaved bill with
        // id 0 closes without asking.
        if ("A".equals(billstatus) && StringUtils.isEmpty(confirmcolse) && 0 != dataEntity.getLong("id")){
            // The close is cancelled first; whether the form then closes is decided in
            // confirmCallBack.
            e.setCancel(true);
            Map<Integer, String> btnNameMaps = new HashMap(16);
            // Yes is labelled as confirm submit and Cancel as exit; the callback id comfirmSubmit
            // ties the answer to confirmCallBack.
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认提交", "SrmSupChangeEdit_2", "scm-srm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("退出", "SrmSupChangeEdit_3", "scm-srm-formplugin", new Object[0]));
            String notifyDetailMsg = ResManager.loadKDString("当前单据尚未提交，退出前是否自动提交？", "SrmSupChangeEdit_1"
                    , "scm-srm-formplugin", new Object[0]);
            this.getView().showConfirm(notifyDetailMsg, "", MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("comfirmSubmit",this), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("comfirmSubmit".equals(messageBoxClosedEvent.getCallBackId())) {
            // 获取用户选择结果
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // 确认提交时执行提交操作，失败则抛出错误信息
            if (result == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                // Submit runs through the operation service with ignoreValidation set to true, on
                // the bill as it stands in the model.
                operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "srm_supchange",
                        new DynamicObject[] { dataEntity }, operateOption);
                // A failed submit throws with the collected error and validation details, so the
                // close below is not reached and the form stays open.
                if (!operationResult.isSuccess()) {
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                }
            }else {
                // Choosing exit marks the page so that the following close is not intercepted
                // again by beforeClosed.
                this.getPageCache().put("confirmcolse", "true");
            }
            this.getView().close();
        }
    }
}
