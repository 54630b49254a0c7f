/*
 * Tests supplier registration and the exam lists that share its audit flow, plus the registration
 * bill. The lists stay shut behind the licence, so click() raises beforeItemClick on each list
 * plug-in by hand, while some tests use the host's clickItem instead. Audit-like buttons open an
 * opinion dialog that answer() fills and commits, and stored() then reads what was persisted. Bill
 * tests open a registration with bill() and check tabs, visibility, the modify lock, the
 * comparison with registered company data and the blocking of audit buttons.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.cloudkingdee.CloudDataUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;
import kd.scm.srm.formplugin.list.SrmSupplierRegList;

/** Supplier registration: the list (behind the licence, on its plug-ins), the bill and the audits with an opinion. */
class SupplierRegTest {
    /**
     * Entity key used by the helpers and by the lock checks.
     */
    private static final String REG = "srm_supplierreg";
    /**
     * One date shared by the company info and the saved records, so registration dates always
     * match between them.
     */
    private static final Date DAY = new Date(1262304000000L);

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
    }

    private static DynamicObject reg(String number, String status, Object... more) {
        // A localised name "Co " plus the number and enable "1"; later pairs override these, and
        // an odd pair count throws.
        DynamicObject r = Records.make(REG, "number", number, "name", new OrmLocaleValue("Co " + number), "auditstatus", status, "enable", "1");
        for (int i = 0; i < more.length; i += 2) {
            r.set((String) more[i], more[i + 1]);
        }
        return Store.save(r);
    }

    private static String stored(DynamicObject r, String key) {
        // Reads the persisted record, not the open form, so assertions see only what operations
        // saved.
        return Store.get(REG, r.getPkValue()).getString(key);
    }

    private static ListView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) Host.open(p);
    }

    /** The host's toolbar click, on the list's plug-ins in their order (the list itself stays shut). */
    private static BeforeItemClickEvent click(ListView list, String item) {
        // Only beforeItemClick is raised, on every plug-in in order even after one cancels, and
        // the event is returned so the caller can read isCancel.
        BeforeItemClickEvent e = new BeforeItemClickEvent(list.getControl("toolbarap"), item, null);
        for (AbstractFormPlugin p : list.getPlugins()) {
            p.beforeItemClick(e);
        }
        return e;
    }

    private static FormView bill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(REG);
        p.setPkId(pk);
        // A null pk opens a new bill; any other opens that record for editing.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.open(p);
    }

    private static void answer(FormView opener, String opinion) {
        // Fails unless the opener's latest shown form is the opinion dialog; the remark is what
        // tests later find as the opinion, and commit runs the operation.
        FormView dialog = opener.lastShownForm();
        assertEquals("srm_operationcmf", dialog.getFormId());
        dialog.setFieldValue("remark", opinion);
        dialog.clickButton("commit");
    }

    @Test
    void listStaysShutWithTheLicenceMessage() {
        ListView list = list(REG);
        assertTrue(list.isShut());
        // The licence message is index 0, so later list messages start at index 1.
        assertTrue(list.getMessages().get(0).contains("许可"));
        assertEquals("bos_licensetip", list.lastShownForm().getFormId());
    }

    @Test
    void listPlugInHidesStatusValuesAndSwitchesPhoneColumns() {
        ListView list = list(REG);
        SrmSupplierRegList plugin = (SrmSupplierRegList) list.getPlugins().get(0);
        // The full status items come from the list's metadata; the plug-in's handler then trims
        // the event's items.
        ComboProp status = (ComboProp) list.getMeta().type.getProperty("auditstatus");
        ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(list, "auditstatus", new ArrayList<>(status.getComboItems()));
        plugin.listColumnCompareTypesSet(e);
        StringBuilder left = new StringBuilder();
        for (ValueMapItem item : e.getComboItems()) {
            left.append(item.getValue());
        }
        // Only A to F remain, in order.
        assertEquals("ABCDEF", left.toString());

        // Phone columns follow the version flag: off shows phone and hides newphone, on hides
        // phone and shows newemail.
        plugin.afterBindData(new EventObject(list));
        assertTrue(list.isVisible("phone"));
        assertFalse(list.isVisible("newphone"));
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "issupplierversion", true);
        plugin.afterBindData(new EventObject(list));
        assertFalse(list.isVisible("phone"));
        assertTrue(list.isVisible("newemail"));
    }

    @Test
    void listButtonsNeedASelectionAndARowNotRunningOrFailed() {
        DynamicObject running = reg("R1", "B", "executeresult", "2");
        DynamicObject failed = reg("R2", "B", "executeresult", "3");
        DynamicObject free = reg("R3", "B");
        ListView list = list(REG);
        // With nothing selected the click is cancelled and the user is told.
        assertTrue(click(list, "tblaudit").isCancel());
        assertEquals("请选择要执行的数据。", list.getNotifications().get(0));

        // running has executeresult 2 and failed has 3.
        list.selectRows(running.getPkValue(), failed.getPkValue());
        // One failed row is enough to cancel reject, with a message naming the reject operation.
        assertTrue(click(list, "tblreject").isCancel());
        assertEquals("任务执行失败，无法执行。驳回终止操作，请点击列表执行结果查看执行详情，解决异常后重试。", list.getNotifications().get(1));

        // A running row beside a free one does not cancel audit at list level, and the dialog
        // opens with param audit.
        list.selectRows(running.getPkValue(), free.getPkValue());
        assertFalse(click(list, "tblaudit").isCancel());
        assertEquals("audit", list.lastShownForm().getFormShowParameter().getCustomParam("param"));
    }

    @Test
    void listAuditAndReturnWriteTheOpinionAndRunTheOperation() {
        DynamicObject a = reg("S1", "B");
        DynamicObject b = reg("S2", "B", "auditopinion", "old");
        ListView list = list(REG);
        list.selectRows(a.getPkValue(), b.getPkValue());
        // Audit applies to both rows: a gets status C and b's old opinion is overwritten.
        click(list, "tblaudit");
        answer(list, "fine");
        assertEquals("C", stored(a, "auditstatus"));
        assertEquals("fine", stored(b, "auditopinion"));

        // The same selection is returned for modification (status A) and the new opinion replaces
        // the first on both rows.
        click(list, "tblunsubmit");
        answer(list, "fix the address");
        assertEquals("A", stored(b, "auditstatus"));
        assertEquals("fix the address", stored(a, "auditopinion"));
    }

    @Test
    void listChecksNameEachRefusedRow() {
        DynamicObject draft = reg("S1", "A");
        DynamicObject disabled = reg("S2", "C", "enable", "0");
        DynamicObject flowing = reg("S3", "B");
        // Marks flowing as inside a workflow so reject refuses it.
        WorkflowServiceHelper.setInProcess(flowing.getPkValue(), true);
        ListView list = list(REG);
        list.selectRows(draft.getPkValue());
        click(list, "tblaudit");
        // Each refused row is named by its number, one reason per line.
        assertEquals("S1：只有审批状态为提交审批的资料才能进行审核操作,请先提交。\n", list.getNotifications().get(0));
        list.selectRows(disabled.getPkValue());
        click(list, "tblunsubmit");
        // The disabled row's refusal comes as a message; index 1 follows the licence message.
        assertEquals("操作失败。\n数据已经禁用，不能撤回修改。\n", list.getMessages().get(1));
        list.selectRows(draft.getPkValue(), flowing.getPkValue());
        click(list, "tblreject");
        // Both refused rows are reported in one message.
        assertEquals("操作失败。\nS1：审批状态为提交审批或注册通过的才允许驳回终止。\nS3：单据处于流程中，不能驳回。\n", list.getMessages().get(2));
        // Only the licence tip was shown, so no opinion dialog opened for any refused click.
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void otherAuditedListRefusesEndedRowsAndRestoresOpinionsWhenTheOperationFails() {
        // F draws a second reason for E1 besides not being submitted.
        DynamicObject ended = Records.save("srm_materialexam", "billno", "E1", "auditstatus", "F");
        DynamicObject open = Records.save("srm_materialexam", "billno", "E2", "auditstatus", "B", "auditopinion", "old");
        DynamicObject saved = Records.save("srm_materialexam", "billno", "E3", "auditstatus", "A");
        ListView list = list("srm_materialexam");
        list.selectRows(ended.getPkValue(), saved.getPkValue());
        click(list, "tblcheck");
        // The refusal is index 0, so this list shows no message before it.
        assertEquals("操作失败。\nE1：只有审批状态为提交审批的资料才能进行审核操作,请先提交。\nE1：不允许审批“已终止”的数据。\n"
                + "E3：只有审批状态为提交审批的资料才能进行审核操作,请先提交。\n", list.getMessages().get(0));

        // open is submitted so the dialog opens, yet after the reject its stored opinion is still
        // "old".
        list.selectRows(open.getPkValue());
        click(list, "tblreject");
        answer(list, "no");
        assertEquals("old", Store.get("srm_materialexam", open.getPkValue()).getString("auditopinion"));
    }

    @Test
    void aBatchAuditKeepsTheAuditedRowsAndRestoresOnlyTheRefused() {
        // The rows differ only in good having a supplier reference, and bad is the one refused.
        DynamicObject good = Records.save("srm_materialexam", "billno", "E1", "auditstatus", "B", "supplier", Records.save("bd_supplier"));
        DynamicObject bad = Records.save("srm_materialexam", "billno", "E2", "auditstatus", "B", "auditopinion", "old");
        ListView list = list("srm_materialexam");
        list.selectRows(good.getPkValue(), bad.getPkValue());
        // The host's own click is used here instead of click().
        list.clickItem("toolbarap", "tblcheck");
        answer(list, "fine");
        DynamicObject audited = Store.get("srm_materialexam", good.getPkValue());
        // The audited row keeps the new opinion with status C, while the refused one is back to B
        // with its old opinion.
        assertEquals("C fine", audited.getString("auditstatus") + " " + audited.getString("auditopinion"));
        DynamicObject refused = Store.get("srm_materialexam", bad.getPkValue());
        assertEquals("B old", refused.getString("auditstatus") + " " + refused.getString("auditopinion"));
    }

    @Test
    void examListsAuditAndRejectWithAnOpinion() {
        // Each exam list gets its own record and list, and audit then reject run on the same row.
        for (String exam : new String[]{"srm_aptitudeexam", "srm_sceneexam", "srm_sampleexam"}) {
            DynamicObject e = Records.save(exam, "billno", "E1", "auditstatus", "B");
            ListView list = list(exam);
            list.selectRows(e.getPkValue());
            list.clickItem("toolbarap", "tblcheck");
            answer(list, "fine");
            assertEquals("C", Store.get(exam, e.getPkValue()).getString("auditstatus"));
            list.clickItem("toolbarap", "tblreject");
            answer(list, "no");
            // Reject sets D and replaces the audit opinion "fine" with "no".
            assertEquals("D", Store.get(exam, e.getPkValue()).getString("auditstatus"));
            assertEquals("no", Store.get(exam, e.getPkValue()).getString("auditopinion"));
        }
    }

    @Test
    void newRegistrationIsSavedAsDraft() {
        FormView bill = bill(null);
        // A new bill opens on atab.
        assertEquals("atab", ((Tab) bill.getControl("status_tabap")).getCurrentTab());
        bill.clickItem("tbmain", "bar_save");
        // Saving a new registration stores it as draft A.
        assertEquals("A", stored(bill.getModel().getDataEntity(), "auditstatus"));
    }

    @Test
    void billNameFillsCompanyDataPhoneFollowsTheContactAndSaveTrims() {
        // Registers the company data the name lookup returns.
        CloudDataUtils.register(new CompanyInfo("Acme", "9111", "Zhang", "Beijing", DAY));
        FormView bill = bill(null);
        // Entering the registered name fills credit code, legal person and registration date.
        bill.setFieldValue("name", "Acme");
        assertEquals("9111", bill.getModel().getValue("societycreditcode"));
        assertEquals("Zhang", ((OrmLocaleValue) bill.getModel().getValue("artificialperson")).getLocaleValue());
        assertEquals(DAY, bill.getModel().getValue("regdate"));

        // The country prefix is stripped and the number copied into phone.
        bill.setFieldValue("newphone", "+86-13800000000");
        assertEquals("13800000000", bill.getModel().getValue("phone"));
        assertEquals("13800000000", bill.getModel().getValue("newphone"));
        // Clearing newphone clears phone, and setting newemail writes the same value into phone.
        bill.setFieldValue("newphone", null);
        assertNull(bill.getModel().getValue("phone"));
        bill.setFieldValue("newemail", "a@acme.cn");
        assertEquals("a@acme.cn", bill.getModel().getValue("phone"));

        // Save trims surrounding spaces.
        bill.setFieldValue("linkman", " Wang ");
        bill.clickItem("tbmain", "bar_save");
        assertEquals("Wang", bill.getModel().getValue("linkman"));
    }

    @Test
    void openBillIsLockedShowsItsStatusAndMarksDataUnlikeTheCompanys() {
        CloudDataUtils.register(new CompanyInfo("Beta", "CODE-1", "Li", "Shanghai", DAY));
        // Every company field matches except the credit code.
        DynamicObject r = reg("R1", "C", "name", new OrmLocaleValue("Beta"), "societycreditcode", "CODE-2",
                "artificialperson", new OrmLocaleValue("Li"), "regaddress", new OrmLocaleValue("Shanghai"), "regdate", DAY);
        FormView bill = bill(r.getPkValue());
        // Opening an existing record for editing takes the modify lock.
        assertTrue(MutexHelper.isLocked(REG, r.getPkValue(), "modify"));
        // Status C opens on ctab and hides unsubmit.
        assertEquals("ctab", ((Tab) bill.getControl("status_tabap")).getCurrentTab());
        assertFalse(bill.isVisible("bar_unsubmit"));
        // Only the mismatching field gets a marker, whose tip quotes the company data's value.
        assertFalse(bill.isVisible("fail_artificialperson"));
        assertTrue(bill.isVisible("fail_societycreditcode"));
        assertEquals("所填信息与大数据验证不相符，大数据信息为：CODE-1",
                ((Vector) bill.getControl("fail_societycreditcode")).getTips().get(0).getContent().getLocaleValue());

        // Closing with an unsaved change still closes the bill and releases the lock.
        bill.setFieldValue("linkman", "x");
        bill.userClose();
        assertTrue(bill.isClosed());
        assertFalse(MutexHelper.isLocked(REG, r.getPkValue(), "modify"));
    }

    @Test
    void aSecondEditorOfALockedRecordIsToldAndOnlyViews() {
        DynamicObject r = reg("R1", "A");
        FormView first = bill(r.getPkValue());
        FormView second = bill(r.getPkValue());
        // The second open fails to get the lock, is told so and falls back to view.
        assertEquals("获取网络互斥失败。数据已被锁定，请稍后再试。", second.getNotifications().get(0));
        assertEquals(OperationStatus.VIEW, second.getFormShowParameter().getStatus());
        // Closing the viewer leaves the first editor's lock; only closing the first releases it.
        second.close();
        assertTrue(MutexHelper.isLocked(REG, r.getPkValue(), "modify"));
        first.close();
        assertFalse(MutexHelper.isLocked(REG, r.getPkValue(), "modify"));
    }

    @Test
    void billAuditTakesTheOpinionThenShowsTheBillInViewState() {
        DynamicObject r = reg("R1", "B");
        FormView bill = bill(r.getPkValue());
        // A submitted bill opens on tabsmart in tabap1.
        assertEquals("tabsmart", ((Tab) bill.getControl("tabap1")).getCurrentTab());
        // Audit goes through the opinion dialog; afterwards the record is C with the opinion and
        // the bill is in view with backreject hidden.
        bill.clickItem("regsupaudit", "bar_audit");
        answer(bill, "approved");
        assertEquals("C", stored(r, "auditstatus"));
        assertEquals("approved", stored(r, "auditopinion"));
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertFalse(bill.isVisible("bar_backreject"));
    }

    @Test
    void billRejectSavesOnlyTheOpinionThenRejects() {
        DynamicObject r = reg("R1", "B", "auditopinion", "old");
        FormView bill = bill(r.getPkValue());
        // This edit is never saved: reject stores only the opinion, so linkman stays empty in
        // storage.
        bill.setFieldValue("linkman", "unsaved");
        bill.clickItem("regsupaudit", "bar_reject");
        answer(bill, "no");
        assertEquals("D", stored(r, "auditstatus"));
        assertEquals("no", stored(r, "auditopinion"));
        assertEquals("", stored(r, "linkman"));
        // The rejected status D moves the status tab to dtab.
        assertEquals("dtab", ((Tab) bill.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void billAuditButtonsAreBlockedWhileATaskOrAWorkflowRuns() {
        // executeresult 2 blocks audit as running and 3 blocks unsubmit as failed, each message
        // naming the operation.
        FormView running = bill(reg("R1", "B", "executeresult", "2").getPkValue());
        running.clickItem("regsupaudit", "bar_audit");
        assertEquals("任务执行中，请稍后再试，点击列表执行结果可查看执行详情。", running.getNotifications().get(0));
        FormView failed = bill(reg("R2", "B", "executeresult", "3").getPkValue());
        failed.clickItem("regsupaudit", "bar_unsubmit");
        assertEquals("任务执行失败，无法执行。退回修改操作，请点击列表执行结果查看执行详情，解决异常后重试。", failed.getNotifications().get(0));

        DynamicObject flowing = reg("R3", "B");
        WorkflowServiceHelper.setInProcess(flowing.getPkValue(), true);
        // While a workflow runs both buttons are disabled, and a click is still refused.
        FormView bill = bill(flowing.getPkValue());
        assertFalse(bill.isEnabled("bar_audit"));
        assertFalse(bill.isEnabled("bar_reject"));
        bill.clickItem("regsupaudit", "bar_audit");
        assertEquals("单据处于流程中，不能审核。", bill.getNotifications().get(0));
        // None of the refused clicks opened an opinion dialog.
        assertTrue(running.getShownForms().isEmpty() && failed.getShownForms().isEmpty() && bill.getShownForms().isEmpty());
    }
}
