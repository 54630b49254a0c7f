/*
 * Covers the questionnaire dispatch bill, the questionnaire review form and the inspection re-push
 * list. setUp stores supplier "Acme", whose business partner has two enabled supplier users: a
 * non-admin and an admin with phone "139". It also stores questionnaire "Q-1" in audit status "A".
 * dispatch() opens the dispatch bill, either new (null pk) or loaded by pk. Tests set fields and
 * click toolbar items, then check the entry-row values, the F7 filters, the forms shown next, the
 * stored records and the notifications.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.isc.ServiceFlowServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Questionnaire dispatch (SrmSendQuestionEdit) and review (SrmQuestionsEdit), and the inspection re-push (SrmInspectbillSyncListPlugin). */
class QuestionnaireTest {
    /**
     * Set again before every test. The supplier links a business partner and a bd_supplier with
     * number "S-001".
     */
    private DynamicObject supplier;
    private DynamicObject question;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        DynamicObject partner = Records.save("bd_bizpartner", "name", "Acme");
        supplier = Records.save("srm_supplier", "bizpartner", partner, "supplier", Records.save("bd_supplier", "number", "S-001"));
        DynamicObject user = Records.save("bos_user", "phone", "139", "email", "a@acme.com");
        // A non-admin user on the same partner makes sure the contact fields are taken from the
        // admin ("isadmin" "1") and not from any user.
        Records.save("pur_supuser", "bizpartner", partner, "isadmin", "0", "enable", "1", "user", Records.save("bos_user", "phone", "0"));
        Records.save("pur_supuser", "bizpartner", partner, "isadmin", "1", "enable", "1", "user", user);
        question = Records.save("srm_questions", "questionnumber", "Q-1", "auditstatus", "A");
    }

    private static FormView dispatch(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_sendquestion");
        p.setPkId(pk);
        return Host.open(p);
    }

    @Test
    void supplierFillsItsNumberAndAdminContact() {
        FormView bill = dispatch(null);
        int row = bill.getModel().createNewEntryRow("entryentity");
        // Choosing the supplier fills in the supplier number and the admin's phone and email.
        // Clearing it empties the contact fields again.
        bill.setFieldValue("supplier", supplier.getPkValue(), row);
        assertEquals("S-001", bill.getModel().getValue("bdsupplierno", row));
        assertEquals("139", bill.getModel().getValue("userphone", row));
        assertEquals("a@acme.com", bill.getModel().getValue("useremail", row));
        bill.setFieldValue("supplier", null, row);
        assertNull(bill.getModel().getValue("puruser", row));
        assertNull(bill.getModel().getValue("useremail", row));
    }

    @Test
    void aSupplierWithoutAnAdminClearsThePreviousContact() {
        FormView bill = dispatch(null);
        int row = bill.getModel().createNewEntryRow("entryentity");
        bill.setFieldValue("supplier", supplier.getPkValue(), row);
        // "Bolt" has no supplier users. Switching to it must clear the contact left by Acme rather
        // than keep it.
        DynamicObject other = Records.save("srm_supplier", "bizpartner", Records.save("bd_bizpartner", "name", "Bolt"));
        bill.setFieldValue("supplier", other.getPkValue(), row);
        assertNull(bill.getModel().getValue("puruser", row));
        assertNull(bill.getModel().getValue("userphone", row));
        assertNull(bill.getModel().getValue("useremail", row));
    }

    @Test
    void lookupsNeedASupplierAndKeepToCreateOrgs() {
        FormView bill = dispatch(null);
        int row = bill.getModel().createNewEntryRow("entryentity");
        // Before a supplier is chosen, the user lookup is cancelled and a notification asks for a
        // supplier first.
        assertTrue(bill.openF7("puruser", row).isCancel());
        assertEquals(Arrays.asList("请先选择供应商。"), bill.getNotifications());
        bill.setFieldValue("supplier", supplier.getPkValue(), row);
        // Once a supplier is set, the user list is filtered on bizpartner.id equal to that
        // supplier's partner id.
        QFilter byPartner = filter(bill.openF7("puruser", row));
        assertEquals("bizpartner.id", byPartner.getProperty());
        assertEquals(supplier.getLong("bizpartner.id"), byPartner.getValue());
        // After a permission grant for bd_supplier in org 100, the org lookup's first filter value
        // is the list [100].
        PermissionServiceHelper.grant(1L, "bd_supplier", "0efa1992000000ac", 100L);
        assertEquals(Collections.singletonList(100L), filter(bill.openF7("org")).getValue());
    }

    /**
     * Reads the first QFilter of the list that the F7 event would show. The event's show parameter
     * must be a ListShowParameter for the cast to work.
     */
    private static QFilter filter(BeforeF7SelectEvent e) {
        return ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().get(0);
    }

    @Test
    void previewOpensTheTemplateAndTheNumberOpensTheQuestionnaire() {
        DynamicObject config = Records.save("srm_questionsconfig", "name", "年度调查");
        // make() is used so an entry row can be added before the bill is stored in one Store.save.
        DynamicObject sent = Records.make("srm_sendquestion", "questionsconfig", config, "billstatus", "A");
        Records.row(sent, "entryentity", "questionno", "Q-1");
        FormView bill = dispatch(Store.save(sent).getPkValue());
        // Preview is visible only while the bill is in status "A". It opens adm_questions in
        // preview mode "1" with the template's id as configid.
        assertTrue(bill.isVisible("preview"));
        bill.clickItem("tbmain", "preview");
        FormView preview = bill.lastShownForm();
        assertEquals("adm_questions", preview.getFormId());
        assertEquals("1", preview.getFormShowParameter().getCustomParam("preview"));
        assertEquals(config.getPkValue(), preview.getFormShowParameter().getCustomParam("configid"));
        // The questionnaire number hyperlink finds the questionnaire by "Q-1" and opens it in EDIT
        // status with editqua "true".
        bill.clickHyperlink("entryentity", "questionno", 0);
        FormView q = bill.lastShownForm();
        assertEquals(question.getPkValue(), q.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.EDIT, q.getFormShowParameter().getStatus());
        assertEquals("true", q.getFormShowParameter().getCustomParam("editqua"));

        // A bill stored in status "C" hides preview when it is opened again.
        sent.set("billstatus", "C");
        assertFalse(dispatch(Store.save(sent).getPkValue()).isVisible("preview"));
        // With no template selected, preview only shows a notification and opens nothing.
        bill.getModel().setValue("questionsconfig", null);
        bill.clickItem("tbmain", "preview");
        assertEquals("请先选择调查表模板后再进行预览。", bill.getNotifications().get(0));
    }

    @Test
    void dispatchIsSavedAndAuditedFromTheToolbar() {
        FormView bill = dispatch(null);
        bill.setFieldValue("billno", "SQ-1");
        // Save writes the bill number to the store, and audit then sets billstatus to "C" on the
        // same pk.
        bill.clickItem("tbmain", "bar_save");
        Object pk = bill.getModel().getPKValue();
        assertEquals("SQ-1", Store.get("srm_sendquestion", pk).getString("billno"));
        bill.clickItem("tbmain", "bar_audit");
        assertEquals("C", Store.get("srm_sendquestion", pk).getString("billstatus"));
    }

    @Test
    void reviewSavesTheEditsBeforeItsDecision() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_questions");
        p.setPkId(question.getPkValue());
        FormView form = Host.open(p);
        // In audit status "A" the review panel can be edited.
        assertTrue(form.isEnabled("flexpanelap12"));
        form.setFieldValue("questionremark2", "资料齐全");
        // The pass decision first saves the remark that was typed and then sets auditstatus to
        // "B". Both values show up in the stored record.
        form.clickItem("tbmain", "bar_pass");
        DynamicObject stored = Store.load("srm_questions", question.getPkValue());
        assertEquals("资料齐全", stored.getString("questionremark2"));
        assertEquals("B", stored.getString("auditstatus"));
        // After a change, closing the form asks no confirmation and closes it at once.
        form.setFieldValue("questionremark2", "改");
        form.userClose();
        assertTrue(form.isClosed() && form.getConfirms().isEmpty());
    }

    @Test
    void repushInvokesTheServiceFlowWithTheDialogsValues() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_inspectbillsync");
        FormView list = Host.open(p);
        Date from = new Date(0);
        Date to = new Date();
        list.clickItem("toolbarap", "repush");
        FormView dialog = list.lastShownForm();
        // The flow number comes from the dialog's own parameter, so the test does not depend on a
        // fixed value.
        String flow = dialog.getFormShowParameter().getCustomParam("iscserviceflownumber");
        assertEquals("srm_repush_params", dialog.getFormId());
        Map<String, Object> data = new HashMap<>();
        data.put("datefrom", from);
        data.put("dateto", to);
        // "opreator" is the key spelling the re-push handler reads, so it must be kept as written.
        data.put("opreator", "张三");
        dialog.returnDataToParent(data);
        dialog.close();
        // While the flow is not deployed, the values are not sent and the notification names the
        // missing flow.
        assertEquals("服务流程不存在: " + flow, list.getNotifications().get(0));

        ServiceFlowServiceHelper.deploy(flow);
        list.clickItem("toolbarap", "repush");
        list.lastShownForm().returnDataToParent(data);
        list.lastShownForm().close();
        // Once the flow is deployed, it is called with the dialog values in order: from date, to
        // date, operator.
        assertEquals(flow, ServiceFlowServiceHelper.invoked().get(0)[0]);
        assertEquals(Arrays.asList(from, to, "张三"), ServiceFlowServiceHelper.invoked().get(0)[1]);
    }
}
