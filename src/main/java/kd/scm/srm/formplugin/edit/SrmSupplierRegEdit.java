/*
 * Supports editing a supplier registration bill. It takes the modify mutex for the record on load
 * and releases it on close unless taking it failed. After binding it hides four mismatch markers,
 * loads company info from business rules or, failing that, by company name, and shows a hover tip
 * beside each field that differs. It also derives phone from newphone or newemail as they change,
 * trims linkman and phone before saving or submitting, and opens the tab that matches auditstatus
 * whenever the bill's status may have changed.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.cloudkingdee.CloudDataUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.BusinessRulesServiceUtils;

public class SrmSupplierRegEdit extends AbstractBillPlugIn {

    private static Log log = LogFactory.getLog(SrmSupplierRegEdit.class);

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        ChangeData[] changeSet = event.getChangeSet();
        IDataEntityProperty property = event.getProperty();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propertyName = property.getName();
        changeSet[0].getRowIndex();
        // For "name", the business-rule input runs with the old name. Any exception is logged and
        // shown as a tip rather than thrown, so the edit still stands.
        switch (propertyName) {
            case "name":
                Object oldNameValue = changeSet[0].getOldValue();
                try {
                    BusinessRulesServiceUtils.input(view, model, propertyName, oldNameValue);
                } catch (Exception e1) {
                    log.error("加载供应商数据异常", e1);
                    view.showTipNotification(ExceptionUtil.wrapExceptionErrorInfo(e1));
                }
                break;
            case "newphone":
            case "newemail":
                doPhoneChange();
                break;
            default:break;
        }

    }

    /**
     * 处理电话和邮箱有一个非空输入则电话取有值的赋值，都没输入赋值为空
     */
    private void doPhoneChange(){
        Object newphone = this.getModel().getValue("newphone");
        Object newemail = this.getModel().getValue("newemail");
        if (ObjectUtils.isEmpty(newphone) && ObjectUtils.isEmpty(newemail)){
            this.getModel().setValue("phone",null);
        }else if(!ObjectUtils.isEmpty(newphone) && StringUtils.isNotEmpty(String.valueOf(newphone))){
            String newPhonekeys = String.valueOf(newphone);
            if (newPhonekeys.contains("+86")){
                // The country code goes with or without its dash.
                String localPhone = StringUtils.replace(StringUtils.replace(newPhonekeys,"+86-",""),"+86","");
                this.getModel().setValue("phone",localPhone);
                // Only in the +86 case is the stripped number also written back to newphone. The
                // other branch leaves newphone as typed.
                this.getModel().setValue("newphone",localPhone);
            }else {
                // Removes every "+" sign but keeps the country code digits.
                this.getModel().setValue("phone",StringUtils.replace(newPhonekeys,"+",""));
            }
        }else {
            // Reached when newphone is empty but newemail is not.
            this.getModel().setValue("phone",newemail);
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("获取网络互斥失败。", "SrmSupplierRegEdit_0", "scm-srm-formplugin", new Object[0]));
        // Takes the modify mutex for this record on load; beforeClosed releases it under the same
        // key. When another user holds it, this form says so, shows the record in VIEW status and
        // leaves that user's lock alone on close.
        if (!MutexHelper.require("srm_supplierreg", dataEntity.getPkValue(), "modify", errMsg)) {
            this.getView().showTipNotification(errMsg.toString());
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            // This flag tells beforeClosed not to release a mutex that this form never took.
            this.getPageCache().put("mutexfailed", "true");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check so the form closes without that prompt.
        e.setCheckDataChange(false);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (this.getPageCache().get("mutexfailed") == null) {
            MutexHelper.release("srm_supplierreg", "modify", dataEntity.getPkValue().toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Activates the status tab and hides the four mismatch markers first, so only mismatches
        // found below show up. When auditstatus equals the SUCCESS value, the backreject and
        // unsubmit buttons are hidden.
        resetStatus();
        setStatusVisible(true);
        if (SrmSupplierStatusEnum.SUCCESS.getValue().equals(this.getModel().getValue("auditstatus"))) {
            this.getView().setVisible(false, new String[]{"bar_backreject"});
            this.getView().setVisible(false, new String[]{"bar_unsubmit"});
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        CompanyInfo companyInfo = (CompanyInfo) BusinessRulesServiceUtils.loadBusinessInfos(dataEntity);
        // 供应商注册、修改时，主动查询一次获取企业信息
        if (companyInfo == null) {
            companyInfo = this.getCompanyInfo();
        }
        if (companyInfo == null) {
            return;
        }
        this.checkData(companyInfo);
    }

    /**
     * Checks a field only when company info has a value for it. The legal person and address are
     * compared by their zh_CN text, and the credit code as stored.
     */
    private void checkData(CompanyInfo companyInfo) {
        IDataModel model = this.getModel();
        String societycreditcode = (String) model.getValue("societycreditcode");
        String artificialperson = null;
        OrmLocaleValue artificialpersonlocal = (OrmLocaleValue) model.getValue("artificialperson");
        if(artificialpersonlocal!=null) {
            artificialperson = artificialpersonlocal.getLocaleValue_zh_CN();
        }
        // 对加载数据企业信息与大数据做比较，若不正确，则提示
        String regaddress = null;
        OrmLocaleValue regaddresslocal = (OrmLocaleValue) model.getValue("regaddress");
        if(regaddresslocal!=null){
            regaddress = regaddresslocal.getLocaleValue_zh_CN();
        }
        Date regdate = (Date) model.getValue("regdate");
        if(companyInfo.getAddress()!=null) {
            if (!companyInfo.getAddress().equals(regaddress)) {
                this.setTipes("fail_regaddress", companyInfo.getAddress());
            }
        }
        if(companyInfo.getSocialCreditCode()!=null) {
            if (!companyInfo.getSocialCreditCode().equals(societycreditcode)) {
                this.setTipes("fail_societycreditcode", companyInfo.getSocialCreditCode());
            }
        }
        if(companyInfo.getEstablisDate()!=null){
            // Date.equals compares exact milliseconds, so a stored date with a different time of
            // day counts as a mismatch. The tip shows the date as yyyy-MM-dd.
            if (!companyInfo.getEstablisDate().equals(regdate)) {
                this.setTipes("fail_regdate", DateUtil.date2str(companyInfo.getEstablisDate(),"yyyy-MM-dd"));
            }
        }
        if(companyInfo.getLegalPerson()!=null) {
            if (!companyInfo.getLegalPerson().equals(artificialperson)) {
                this.setTipes("fail_artificialperson", companyInfo.getLegalPerson());
            }
        }

    }

    private CompanyInfo getCompanyInfo() {
        OrmLocaleValue companynamelocal = (OrmLocaleValue) this.getModel().getValue("name");
        if (companynamelocal == null){
            return null;
        }
        // The company name is taken in the current locale before the lookup.
        String companyname = companynamelocal.getLocaleValue();
        return CloudDataUtils.getCompanyInfo(companyname);
    }

    /**
     * Makes the marker control visible and adds a hover text tip whose %1 is replaced by the
     * company-info value.
     */
    private void setTipes(String name, String tip) {
        this.getView().setVisible(Boolean.valueOf(true), new String[]{name});
        Vector vector = (Vector)this.getView().getControl(name);
        Tips tips = new Tips();
        LocaleString local = new LocaleString();
        local.setLocaleValue(ResManager.loadResFormat(ResManager.loadKDString("所填信息与大数据验证不相符，大数据信息为：%1", "SrmSupplierRegEdit_2", "scm-srm-formplugin", new Object[0]), "SrmSupplierRegEdit_2", "scm-srm-formplugin", new Object[]{tip}));
        tips.setContent(local);
        tips.setType("text");
        tips.setShowIcon(false);
        tips.setTriggerType("hover");
        vector.addTips(tips);
    }

    private void setStatusVisible(boolean isInit) {
        // Acts only when isInit is true; afterBindData, the only caller here, passes true.
        if (isInit) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"fail_societycreditcode"});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"fail_artificialperson"});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"fail_regdate"});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"fail_regaddress"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After any of these operations the status may have changed, so resetStatus runs again to
        // switch tabs.
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "reject":
            case "rejection":
                resetStatus();
                break;
            default:break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 如果编辑页保存或者提交则清除值前后的空格 (before the operation, so the stored data is trimmed)
        if ("savedata".equals(operateKey) || "submit".equals(operateKey)) {
            String linkman = this.getModel().getDataEntity().getString("linkman");
            String phone = this.getModel().getDataEntity().getString("phone");
            if(StringUtils.isNotBlank(linkman)) {
                this.getModel().setValue("linkman", linkman.trim());
            }
            if(StringUtils.isNotBlank(phone)) {
                this.getModel().setValue("phone", phone.replace(" ", ""));
            }
        }
    }


    /**
     * 获取页面数据并激活对应标签页
     */
    public void resetStatus() {
        // The model is marked unchanged before anything else, so this happens even when
        // auditstatus is null. The tab key is the lowercased status plus "tab", so status "B"
        // opens "btab".
        getModel().setDataChanged(false);
        DynamicObject obj = getModel().getDataEntity();
        String bizStatus = obj.getString("auditstatus");
        if (bizStatus == null) {
            return;
        }
        BillFormUtil.activeTab(getView(), "status_tabap", bizStatus.toLowerCase() + "tab");
    }
}
