/*
 * Edit-form logic for a blacklisted-enterprise bill. Choosing a supplier, on the header or on a
 * row of entryentity_e, copies its name and social credit code from bd_supplier. It also appends
 * the contact users of the supplier's business partner (from pur_supuser) to the person table
 * entryentity_p, skipping any whose phone or email is already there. After a successful
 * releaseblacklist, it opens the srm_blackenterprise bill whose sourceblackbillid points back to
 * this bill in a new tab for editing. registerListener hooks the bdsupplier picker so that
 * beforeF7Select can add a custom parameter to its list.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmBillEditUtil;

public class SrmBlackEnterpriseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Editing number or name by hand hands the model to SrmBillEditUtil.setSupplier. Choosing
        // a supplier fills those same two fields.
        switch (propertyName) {
            case "number":
            case "name":
                SrmBillEditUtil.setSupplier(getModel());
                break;
            case "bdsupplier":
                // 生成人员信息
                DynamicObject bdsupplier = (DynamicObject) e.getChangeSet()[0].getNewValue();
                String name = "";
                String number = "";
                if (bdsupplier != null) {
                    // The header number field receives the supplier's societycreditcode, not a
                    // supplier number.
                    DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id,name,societycreditcode", new QFilter[]{new QFilter("id", "=", bdsupplier.getPkValue())});
                    name = bd_supplier.getString("name");
                    number = bd_supplier.getString("societycreditcode");
                    addPersonRow(bdsupplier.getPkValue());
                }
                getModel().setValue("name", name);
                getModel().setValue("number", number);
                this.getView().updateView("fs_baseinfo");
                break;
            case "bdsupplier_e":

                // Changes that report no row index (below 0) are ignored.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (rowIndex >= 0) {
                    DynamicObject bdsupplier_e = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    String ename = "";
                    String enumber = "";
                    if (bdsupplier_e != null) {
                        DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id,name,societycreditcode", new QFilter[]{new QFilter("id", "=", bdsupplier_e.getPkValue())});
                        ename = bd_supplier.getString("name");
                        enumber = bd_supplier.getString("societycreditcode");
                        // Rows of entryentity_e feed the same person table as the header supplier
                        // does, so several suppliers can add persons to one entryentity_p.
                        addPersonRow(bdsupplier_e.getPkValue());
                    }
                    getModel().setValue("ename", ename, rowIndex);
                    getModel().setValue("enumber", enumber, rowIndex);
                    this.getView().updateView("entryentity_e");
                }
                break;
            default:
                break;
        }

    }

    /**
     * [addPersonRow 生成人员信息]
     * @param bdSupplierId 供应商id
     */
    private void addPersonRow(Object bdSupplierId) {
        // Follows supplier, then bizpartner, then pur_supuser to find the contact users to add.
        // Existing rows seed existSet with their phone, email and pnumber values, so a user whose
        // phone or email equals an existing pnumber is also treated as present.
        DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter[]{new QFilter("id", "=", bdSupplierId)});
        long bizpartnerId = bd_supplier.getLong("bizpartner");
        DynamicObjectCollection pur_supuser = QueryServiceHelper.query("pur_supuser", "user.name,user.phone,user.email", new QFilter[]{new QFilter("bizpartner.id", "=", bizpartnerId)});
        DynamicObjectCollection entryentityP = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_p");
        Set<String> existSet = new HashSet<>(16);
        for (DynamicObject entryRowP : entryentityP) {
            String pphone = entryRowP.getString("pphone");
            String pemail = entryRowP.getString("pemail");
            String pnumber = entryRowP.getString("pnumber");
            existSet.add(pphone);
            existSet.add(pemail);
            existSet.add(pnumber);
        }
        for (DynamicObject supuser : pur_supuser) {
            // Removing "" on each pass stops blank values from counting as matches, including a
            // blank added at the end of the previous pass. For example, an existing row with an
            // empty phone does not block a new user who also has no phone.
            existSet.remove("");
            String userName = supuser.getString("user.name");
            String userPhone = supuser.getString("user.phone");
            String userEmail = supuser.getString("user.email");
            // A user with name, phone and email all blank adds nothing.
            if (StringUtils.isBlank(userName) && StringUtils.isBlank(userPhone) && StringUtils.isBlank(userEmail)) {
                continue;
            }
            // 判断人员信息是否已经存在，存在则跳过
            if (existSet.contains(userPhone) || existSet.contains(userEmail)) {
                continue;
            }
            // New rows set pname, pphone and pemail. pnumber stays unset.
            DynamicObject newRowP = entryentityP.addNew();
            newRowP.set("pname", userName);
            newRowP.set("pphone", userPhone);
            newRowP.set("pemail", userEmail);
            // Recording the added values also keeps duplicates out within one pur_supuser result.
            existSet.add(userPhone);
            existSet.add(userEmail);
        }
        this.getView().updateView("entryentity_p");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("releaseblacklist".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Object id = this.getModel().getDataEntity().getPkValue();
                // The release bill is found by matching sourceblackbillid against this bill's
                // primary key as a string. If none matches, nothing is opened.
                DynamicObject srm_blackenterprise_release = QueryServiceHelper.queryOne("srm_blackenterprise", "id", new QFilter[]{new QFilter("sourceblackbillid", "=", id.toString())});
                if (srm_blackenterprise_release != null) {
                    long releaseBillId = srm_blackenterprise_release.getLong("id");
                    BillShowParameter param = new BillShowParameter();
                    param.setPkId(releaseBillId);
                    param.setFormId("srm_blackenterprise");
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setStatus(OperationStatus.EDIT);
                    getView().showForm(param);
                }
            }
        }

    }

    /**
     * [setMetaEntryFieldEditIsMustInput 设置元数据表格中字段的必填性]
     * @param entryName    表格编码
     * @param FieldName 字段编码
     */
    private void setMetaEntryFieldEditIsMustInput(String entryName, String... FieldName) {
        // Makes each named field mandatory when the entry has at least one row and optional when
        // it is empty. A null varargs array returns without changing anything. For example, 3 rows
        // give flag true and every listed field becomes required.
        if (FieldName == null) {
            return;
        }
        int size = getModel().getDataEntity(true).getDynamicObjectCollection(entryName).getRowCount();
        boolean flag = false;
        if (size != 0) {
            flag = true;
        }
        for (int i = 0; i < FieldName.length; i++) {
            FieldEdit fieldEdit = this.getControl(FieldName[i]);
            fieldEdit.setMustInput(flag);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the bdsupplier control gets the listener, so beforeF7Select runs for that picker
        // alone.
        BasedataEdit bdsupplier = this.getControl("bdsupplier");
        bdsupplier.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("bdsupplier".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Puts setSupStatusShowAll = "true" into the custom parameters of the list that the
            // picker opens.
            showParameter.getCustomParams().put("setSupStatusShowAll", "true");
        }
    }
}
