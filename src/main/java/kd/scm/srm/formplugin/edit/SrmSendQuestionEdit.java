/*
 * Handles a bill that sends questionnaires to suppliers, one supplier per "entryentity" row.
 * Picking a supplier fills its number and looks up its enabled admin user. Setting that user
 * through the model raises the "puruser" change, which then fills phone and email, so one supplier
 * pick fills the whole row. Selection lists are filtered so that users belong to the row's
 * supplier and organizations come from the supplier create-org list. The "preview" toolbar item
 * opens the chosen template modally, and clicking a "questionno" link opens the matching question
 * bill.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class SrmSendQuestionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit puruser = this.getControl("puruser");
        // Either field may be absent from the form, so each listener is added only when its
        // control exists.
        if (puruser != null) {
            puruser.addBeforeF7SelectListener(this::beforeF7Select);
        }

        BasedataEdit org = this.getControl("org");
        if (org != null) {

            org.addBeforeF7SelectListener(this::beforeF7Select);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each change in the set fills its own row.
        for (ChangeData change : e.getChangeSet()) {
            int rowIndex = change.getRowIndex();
            Object newValue = change.getNewValue();
            if ("supplier".equals(name)) {
                setPurUser(newValue, rowIndex);
            } else if ("puruser".equals(name)) {
                setUserPhoneAndEmail(newValue, rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        // Preview is hidden only for status "C"; every other status keeps the toolbar's own
        // visibility.
        if ("C".equals(billstatus)) {
            this.getView().setVisible(false, "preview");
        }
    }

    private void setPurUser(Object newValue, int rowIndex) {
        // The new value is taken to be the supplier's data object; a null or blank value clears
        // the row instead.
        if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
            long bizpartnerId = ((DynamicObject) newValue).getLong("bizpartner.id");
            // 供应商编码
            String bdSupplierNumber = ((DynamicObject) newValue).getString("supplier.number");
            this.getModel().setValue("bdsupplierno", bdSupplierNumber, rowIndex);
            // 根据供应商查找对应的供应商管理员用户
            DynamicObject pur_supuser = BusinessDataServiceHelper.loadSingle("pur_supuser", "id,user", new QFilter[]{
                    new QFilter("bizpartner.id", "=", bizpartnerId).and("isadmin", "=", "1").and("enable", "=", "1")});
            // If the new supplier has no enabled admin user, the row's user is cleared, and with it
            // phone and email.
            this.getModel().setValue("puruser", pur_supuser, rowIndex);
        } else {
            // Clearing the supplier also clears the user, which in turn reaches the "puruser"
            // branch and clears phone and email.
            this.getModel().setValue("bdsupplierno", null, rowIndex);
            this.getModel().setValue("puruser", null, rowIndex);
        }
        this.getView().updateView("entryentity.puruser");
    }

    private void setUserPhoneAndEmail(Object newValue, int rowIndex) {
        // The user id is read from the chosen supplier-user record's "user" reference.
        if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
            long userId = ((DynamicObject) newValue).getLong("user.id");
            // 获取用户数据
            DynamicObject bos_user = QueryServiceHelper.queryOne("bos_user", "name,phone,email", new QFilter[]{
                    new QFilter("id", "=", userId)});
            // If no user record matches, phone and email keep whatever they held before.
            if (null != bos_user) {
                // 获取电话跟邮箱
                String phone = bos_user.getString("phone");
                String email = bos_user.getString("email");
                // 设置对应的值
                this.getModel().setValue("userphone", phone, rowIndex);
                this.getModel().setValue("useremail", email, rowIndex);
            }
        } else {
            this.getModel().setValue("userphone", null, rowIndex);
            this.getModel().setValue("useremail", null, rowIndex);
        }
        this.getView().updateView("entryentity.userphone");
        this.getView().updateView("entryentity.useremail");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("puruser".equals(name)) {
            // The row of the field being opened decides which supplier filters the list.
            int row = beforeF7SelectEvent.getRow();
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "entryentity");
            DynamicObject supplier = entryentity.get(row).getDynamicObject("supplier");
            // Without a supplier on that row there is nothing to filter by, so the list is not
            // opened.
            if (supplier == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择供应商。", "SrmSendQuestionEdit_0", "scm-srm-formplugin",
                                new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            long bizpartnerId = supplier.getLong("bizpartner.id");
            // 只显示所选供应商的用户
            QFilter filter = new QFilter("bizpartner.id", "=", bizpartnerId);
            // The filter is added to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if ("org".equals(name)) {
            // When no org list comes back, no filter is added and the full org list is shown.
            List<Long> bd_supplier_orgIds = BaseDataServiceHelper.getCreateOrgList("bd_supplier", "0efa1992000000ac");
            if (Objects.nonNull(bd_supplier_orgIds)) {
                BizLog.log("bd_supplier create org ids is " + bd_supplier_orgIds.toString());
                QFilter qFilter = new QFilter("id", "in", bd_supplier_orgIds);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("preview".equals(itemKey)) {
            // The template comes from the header, not from an entry row.
            DynamicObject questionsconfig = this.getModel().getDataEntity().getDynamicObject("questionsconfig");
            if (questionsconfig == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择调查表模板后再进行预览。", "SrmSendQuestionEdit_1",
                                "scm-srm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("adm_questions");
            formShowParameter.setCaption(ResManager.loadKDString("预览", "SrmSendQuestionEdit_2",
                    "scm-srm-formplugin", new Object[0]));
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>(16);
            // The preview flag and template id reach the opened form only as custom parameters.
            params.put("preview", "1");
            params.put("configid", questionsconfig.getPkValue());
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the "questionno" column reacts; the bill is found by matching its "questionnumber"
        // to the cell value.
        if ("questionno".equals(evt.getFieldName())) {
            int rowIndex = evt.getRowIndex();
            Object value = this.getModel().getValue("questionno", rowIndex);
            QFilter qFilter = new QFilter("questionnumber", "=", value);
            DynamicObjectCollection ques = QueryServiceHelper.query("srm_questions", "id", qFilter.toArray());
            // Of several matches only the first id is opened; with none, the click does nothing.
            if (ques.size() > 0) {
                long quesId = ques.get(0).getLong("id");
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("editqua", "true");

                BillShowParameter param = new BillShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("srm_questions");
                param.setStatus(OperationStatus.EDIT);
                param.setPkId(quesId);
                param.setCustomParams(paramMap);
                // No close callback is set, so this form gets no notice when the question bill
                // closes.
                param.setCloseCallBack(null);
                this.getView().showForm(param);
            }
        }

    }
}
