/*
 * Edit-form logic for a blacklisted-person bill. When a row's bdsupplier_e changes, it copies the
 * chosen supplier's name and social credit code into that row. It also appends the contact users
 * of the supplier's business partner from pur_supuser to entryentity_p, skipping any whose phone
 * or email is already present. After a successful releaseblacklist, it opens the srm_blackperson
 * bill whose sourceblackbillid holds this bill's id in a new tab, in edit mode.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmBlackPersonEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("releaseblacklist".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Object id = this.getModel().getDataEntity().getPkValue();
                // Matches sourceblackbillid against this bill's primary key as a string. When no
                // such bill exists, no form is shown.
                DynamicObject srm_blackperson_release = QueryServiceHelper.queryOne("srm_blackperson", "id", new QFilter[]{new QFilter("sourceblackbillid", "=", id.toString())});
                if (srm_blackperson_release != null) {
                    long releaseBillId = srm_blackperson_release.getLong("id");
                    BillShowParameter param = new BillShowParameter();
                    param.setPkId(releaseBillId);
                    param.setFormId("srm_blackperson");
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setStatus(OperationStatus.EDIT);
                    getView().showForm(param);
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void setMetaEntryFieldEditIsMustInput(String entryName, String... FieldName) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "bdsupplier_e":

                // Only changes that report a row index of 0 or more are handled.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (rowIndex >= 0) {
                    DynamicObject bdsupplier_e = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    String ename = "";
                    String enumber = "";
                    if (bdsupplier_e != null) {
                        // Name and code are read straight from the picked object, not from a new
                        // bd_supplier query. A cleared selection writes "" to both and adds no
                        // persons.
                        ename = bdsupplier_e.getString("name");
                        enumber = bdsupplier_e.getString("societycreditcode");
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
        // Goes from supplier to bizpartner to pur_supuser. Existing phone, email and pnumber
        // values seed existSet, so a user matching any of them by phone or email is skipped.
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
            // Dropping "" before each check keeps blank contacts from matching. For example, a
            // user with an empty email but a new phone is still added.
            existSet.remove("");
            String userName = supuser.getString("user.name");
            String userPhone = supuser.getString("user.phone");
            String userEmail = supuser.getString("user.email");
            // Users with name, phone and email all blank are skipped.
            if (StringUtils.isBlank(userName) && StringUtils.isBlank(userPhone) && StringUtils.isBlank(userEmail)) {
                continue;
            }
            // 判断人员信息是否已经存在，存在则跳过
            if (existSet.contains(userPhone) || existSet.contains(userEmail)) {
                continue;
            }
            // New rows carry pname, pphone and pemail. The values are added to existSet so that
            // the same pur_supuser result cannot add them twice.
            DynamicObject newRowP = entryentityP.addNew();
            newRowP.set("pname", userName);
            newRowP.set("pphone", userPhone);
            newRowP.set("pemail", userEmail);
            existSet.add(userPhone);
            existSet.add(userEmail);
        }
        this.getView().updateView("entryentity_p");
    }

}
