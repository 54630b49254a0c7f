/*
 * Tests the supplier change bill form and list, and the after and before compare pages, against
 * the single change bill chg. setUp saves supplier S001 with two bank rows and saves chg with five
 * changes: the header name, bank1's bank, a cleared account on bank2, and two values for one new
 * bank row. It also saves a default confirm config that links the old and new qualification
 * attachments to panel advconap1. Tests set the bill's statuses with status(), open the bill or
 * list, click toolbar items, and then check the saved bill through stored() and the child forms
 * through lastShownForm.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/** Supplier change bills (SrmSupChangeEdit, SrmSupChangeList) and the after/before compare pages. */
class SupplierChangeTest {
    private DynamicObject bp2;
    private DynamicObject supplier;
    private DynamicObject chg;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        DynamicObject bp1 = Records.save("bd_bizpartner", "name", "BP1");
        bp2 = Records.save("bd_bizpartner", "name", "BP2");
        DynamicObject ok = Records.save("bd_supplierstatus", "id", 880835238786237440L, "name", "合格");
        supplier = Records.make("srm_supplier", "number", "S001", "name", "Acme", "bizpartner", bp1,
                "supplier_status", ok, "createorg", Records.save("bos_org", "name", "Org"));
        DynamicObject bank1 = Records.row(supplier, "entry_bank", "bankaccount", "111", "bank", "Bank A");
        DynamicObject bank2 = Records.row(supplier, "entry_bank", "bankaccount", "222", "bank", "Bank B");
        Store.save(supplier);
        chg = Records.make("srm_supchange", "billno", "CHG-1", "billstatus", "A", "cfmstatus", "A", "origin", "2",
                "supplier", supplier);
        // An empty entry name marks a header field. srcRowId is the key of the supplier's entry
        // row it changes, or 0 for no source row.
        change("", "name", "Acme Ltd", 0L, 0);
        change("entry_bank", "bank", "Bank C", bank1.getPkValue(), 1);
        // Clearing bank2's account counts as deleting that row: the after page keeps two bank
        // rows, and the before page marks row 1 red.
        change("entry_bank", "bankaccount", "", bank2.getPkValue(), 2);
        // These two changes have no source row and together fill one new row, the second row on
        // the after page.
        change("entry_bank", "bankaccount", "333", 0L, 2);
        change("entry_bank", "bank", "Bank D", 0L, 2);
        Store.save(chg);
        // The defaultconfig row pairs oldqualifyattach with qualifyattach and panel advconap1,
        // which the display and after-page tests depend on.
        DynamicObject cfg = Records.make("pbd_supchgcfmparam", "number", "defaultconfig", "enable", "1");
        Records.row(cfg, "entryentity1", "oldattachment", "oldqualifyattach", "newattachment", "qualifyattach",
                "advconap", "advconap1");
        Store.save(cfg);
    }

    private void change(String entry, String field, String value, Object srcRowId, int srcRow) {
        // Only appends the row to chg in memory; setUp saves chg once every change is added.
        Records.row(chg, "entryentity", "entryname", entry, "fieldname", field, "newvalue", value,
                "srcbillentryid", srcRowId, "srcentryid", srcRow);
    }

    /**
     * Saves chg, so the next bill() or list() and later reads of the Store see both statuses.
     */
    private void status(String billstatus, String cfmstatus) {
        chg.set("billstatus", billstatus);
        chg.set("cfmstatus", cfmstatus);
        Store.save(chg);
    }

    private FormView bill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_supchange");
        p.setPkId(chg.getPkValue());
        return Host.open(p);
    }

    private ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_supchange");
        ListView list = (ListView) Host.open(p);
        list.selectRows(chg.getPkValue());
        return list;
    }

    /**
     * Acts as the child form answering: it hands data back first, then closes.
     */
    private static void closeWith(FormView child, Object data) {
        child.returnDataToParent(data);
        child.close();
    }

    /**
     * The answer map has the opKey, result and opinion keys that the confirm dialog returns.
     */
    private static Map<String, String> answer(String result) {
        Map<String, String> m = new HashMap<>();
        m.put("opKey", "confirm");
        m.put("result", result);
        m.put("opinion", "ok");
        return m;
    }

    private String stored(String field) {
        return Store.get("srm_supchange", chg.getPkValue()).getString(field);
    }

    @Test
    void effectOnTheBillConfirmsAnAuditedBill() {
        // At billstatus A the effect button gives one notification and opens no form.
        FormView view = bill();
        view.clickItem("tbmain", "bar_chgeffect");
        assertEquals(1, view.getNotifications().size());
        assertTrue(view.getShownForms().isEmpty());

        status("C", "A");
        view = bill();
        view.clickItem("tbmain", "bar_chgeffect");
        FormView dialog = view.lastShownForm();
        assertEquals("srm_supchgcfm", dialog.getFormId());
        // An answer of B is saved as cfmstatus B and also shows in the open model.
        closeWith(dialog, answer("B"));
        assertEquals("B", stored("cfmstatus"));
        assertEquals("B", view.getModel().getValue("cfmstatus"));

        status("C", "A");
        view.clickItem("tbmain", "bar_chgeffect");
        // An answer of X leaves cfmstatus at C, not A or X.
        closeWith(view.lastShownForm(), answer("X"));
        assertEquals("C", stored("cfmstatus"));
    }

    @Test
    void quickChangeOpensTheChangePageWithTheBillsValues() {
        FormView view = bill();
        // On a draft bill, quick change opens srm_supplierchg with the bill number and the changed
        // name, and closes the bill view.
        view.clickItem("tbmain", "bar_quickchange");
        FormView page = view.lastShownForm();
        assertEquals("srm_supplierchg", page.getFormId());
        assertEquals("CHG-1", page.getFormShowParameter().getCustomParams().get("supchange_billno"));
        assertEquals("Acme Ltd", page.getModel().getValue("name"));
        assertTrue(view.isClosed());

        status("B", "A");
        view = bill();
        // A submitted bill (B) gives a notification and opens nothing; an audited one (C) also
        // opens nothing and leaves the view open.
        view.clickItem("tbmain", "bar_quickchange");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("变更单已提交，不能继续变更。", view.getNotifications().get(0));
        status("C", "A");
        view.clickItem("tbmain", "bar_quickchange");
        assertTrue(view.getShownForms().isEmpty());
        assertFalse(view.isClosed());
    }

    @Test
    void submitAndUnsubmitShowTheSavedStatus() {
        FormView view = bill();
        // Submit shows B in the model; unsubmit saves A and puts A back in the model too.
        view.clickItem("tbmain", "bar_submit");
        assertEquals("B", view.getModel().getValue("billstatus"));
        view.clickItem("tbmain", "bar_unsubmit");
        assertEquals("A", stored("billstatus"));
        assertEquals("A", view.getModel().getValue("billstatus"));
    }

    @Test
    void displayShowsPanelsByWhatTheBillHolds() {
        FormView view = bill();
        // With no old attachment, no picture change and no workflow, both panels and the right
        // split pane stay hidden.
        assertFalse(view.isVisible("advconap1"));
        assertFalse(view.isVisible("advconap3"));
        assertTrue(view.<SplitContainer>getControl("splitcontainerap").isHidden(SplitDirection.right));

        // The bill gets an oldqualifyattach upload, a picchangedentry row and an in-process
        // workflow; with all three, both panels and the right pane show.
        AttachmentServiceHelper.upload("srm_supchange", chg.getPkValue(), "oldqualifyattach", new HashMap<>());
        Records.row(chg, "picchangedentry", "picfield", "logo");
        Store.save(chg);
        WorkflowServiceHelper.setInProcess(chg.getPkValue(), true);
        view = bill();
        assertTrue(view.isVisible("advconap1"));
        assertTrue(view.isVisible("advconap3"));
        assertFalse(view.<SplitContainer>getControl("splitcontainerap").isHidden(SplitDirection.right));
    }

    @Test
    void aConfiguredPanelThePagesLackIsSkipped() {
        DynamicObject cfg = Records.make("pbd_supchgcfmparam", "number", "other", "enable", "1");
        // advconap9 exists on none of the pages; the bill still opens, and compare still shows the
        // new name.
        Records.row(cfg, "entryentity1", "oldattachment", "oldtaxattach", "newattachment", "taxattach", "advconap", "advconap9");
        Store.save(cfg);
        FormView view = bill();
        assertFalse(view.isVisible("advconap1"));
        assertFalse(view.isVisible("advconap3"));
        view.clickItem("tbmain", "bar_compare");
        assertEquals("Acme Ltd", view.lastShownForm().getModel().getValue("name"));
    }

    @Test
    void pickingASupplierSetsItsBusinessPartner() {
        DynamicObject other = Store.save(Records.make("srm_supplierchg", "name", "Other", "bizpartner", bp2));
        FormView view = bill();
        // Picking a srm_supplierchg record as supplier copies its bizpartner, bp2, into the bill.
        view.setFieldValue("supplier", other.getPkValue());
        assertEquals(bp2.getPkValue(), ((DynamicObject) view.getModel().getValue("bizpartner")).getPkValue());
    }

    @Test
    void closingASavedBillAsksToSubmit() {
        FormView view = bill();
        // Closing a saved draft asks first: Yes submits it (billstatus B) and closes; Cancel,
        // after a reset to A, closes without submitting.
        view.userClose();
        assertFalse(view.isClosed());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored("billstatus"));
        assertTrue(view.isClosed());

        status("A", "A");
        view = bill();
        view.userClose();
        view.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(view.isClosed());
        assertEquals("A", stored("billstatus"));
    }

    @Test
    void listShowsOwnBillsAndFinishedImportedOnes() {
        Records.save("srm_supchange", "billno", "IMP-A", "origin", "1", "billstatus", "A");
        Records.save("srm_supchange", "billno", "IMP-E", "origin", "1", "billstatus", "E");
        ListView list = list();
        // Imported bills (origin 1) show only once finished, so the rows are chg and IMP-E, while
        // IMP-A stays hidden.
        assertEquals(2, list.getRows().size());
        assertEquals("IMP-E", list.getRows().get(1).getString("billno"));
    }

    @Test
    void effectOnTheListConfirmsTheSelectedBill() {
        status("C", "A");
        ListView list = list();
        list.clickItem("toolbarap", "bar_chgeffect");
        closeWith(list.lastShownForm(), answer("B"));
        assertEquals("B", stored("cfmstatus"));
    }

    @Test
    void quickChangeAndCompareOnTheList() {
        ListView list = list();
        list.clickItem("toolbarap", "bar_quickchange");
        assertEquals("srm_supplierchg", list.lastShownForm().getFormId());
        list.clickItem("toolbarap", "bar_compare");
        assertEquals("srm_supplier_chgafter", list.lastShownForm().getFormId());
        assertEquals(supplier.getPkValue(), list.lastShownForm().getModel().getPKValue());
    }

    @Test
    void changePicksASupplierWithoutASavedChangeBill() {
        // With changebyorg at B and no right on the supplier's createorg, the lookup is empty; the
        // grant below makes the supplier appear.
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.setParameter("XV1IC150UR4", "changebyorg", "B");
        ListView list = list();
        list.clickItem("toolbarap", "bar_change");
        ListView lookup = (ListView) list.lastShownForm();
        assertTrue(lookup.getRows().isEmpty());

        kd.bos.servicehelper.permission.PermissionServiceHelper.grant(1L, "srm_supplier", "1/2TT863MNY9",
                supplier.getLong("createorg"));
        list.clickItem("toolbarap", "bar_change");
        lookup = (ListView) list.lastShownForm();
        assertEquals(1, lookup.getRows().size());
        lookup.selectRows(supplier.getPkValue());
        closeWith(lookup, lookup.getSelectedRows());
        // The supplier already has the saved bill CHG-1, so picking it gives a notification naming
        // that bill and opens no new form.
        assertTrue(list.getNotifications().get(0).contains("CHG-1"));
        assertEquals(lookup, list.lastShownForm());

        // With enableExistSaveChgBill set to Y, the same pick opens srm_supplierchg despite the
        // existing bill.
        Records.save("pur_updateparamconfig", "paramkey", "enableExistSaveChgBill", "paramvalue", "Y");
        list.clickItem("toolbarap", "bar_change");
        closeWith(list.lastShownForm(), lookup.getSelectedRows());
        assertEquals("srm_supplierchg", list.lastShownForm().getFormId());
    }

    @Test
    void afterPageShowsAndMarksTheChange() throws java.io.IOException {
        FileServiceFactory.getAttachmentFileService().upload("/srm/qa.pdf", "pdf".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> file = new HashMap<>();
        file.put("url", "http://localhost/ierp/attachment/download.do?path=/srm/qa.pdf");
        file.put("relativeUrl", "/srm/qa.pdf");
        file.put("name", "qa.pdf");
        file.put("size", 3L);
        // The change bill's qualifyattach gets the stored file's metadata, while the supplier's
        // gets an entry holding only a uid.
        AttachmentServiceHelper.upload("srm_supchange", chg.getPkValue(), "qualifyattach", file);
        Map<String, Object> old = new HashMap<>();
        old.put("uid", "u-1");
        AttachmentServiceHelper.upload("srm_supplier", supplier.getPkValue(), "qualifyattach", old);

        FormView view = bill();
        view.clickItem("tbmain", "bar_compare");
        FormView after = view.lastShownForm();
        assertEquals("Acme Ltd", after.getModel().getValue("name"));
        DynamicObjectCollection banks = after.getModel().getEntryEntity("entry_bank");
        assertEquals(2, banks.size());
        assertEquals("Bank C", banks.get(0).getString("bank"));
        assertEquals("333", banks.get(1).getString("bankaccount"));
        // The changed header field and the changed attachment panel both get background #fffacd.
        assertEquals("#fffacd", after.getControlMetadata("name").get("bc"));
        assertEquals("#fffacd", after.getControlMetadata("qualifyattach").get("bc"));
        List<CellStyle> styles = after.<AbstractGrid>getControl("entry_bank").getCellStyles();
        // The three styled cells are bank1's bank and the new row's two fields; the last one sits
        // on row 1.
        assertEquals(3, styles.size());
        assertEquals(1, styles.get(2).getRow());
        List<Map<String, Object>> shown = after.<AttachmentPanel>getControl("qualifyattach").getAttachmentData();
        assertEquals(1, shown.size());
        assertEquals("qa.pdf", shown.get(0).get("name"));
        // Strips the client context path from the shown url, then reads the temp-file cache under
        // that key and gets back the three uploaded bytes.
        String url = shown.get(0).get("url").toString().substring(RequestContext.get().getClientFullContextPath().length());
        byte[] copy = new byte[3];
        CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).read(copy);
        assertEquals("pdf", new String(copy, StandardCharsets.UTF_8));

        // The after page opens the before page into beforechgflex, holding the supplier's original
        // name and both original bank rows.
        FormView before = after.lastShownForm();
        assertEquals("beforechgflex", before.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("Acme", before.getModel().getValue("name"));
        assertEquals(2, before.getModel().getEntryEntity("entry_bank").size());
    }

    private BillShowParameter openAfter() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_supplier_chgafter");
        p.setPkId(supplier.getPkValue());
        p.setCustomParam("srmchangeid", chg.getPkValue());
        return p;
    }

    @Test
    void beforePageMarksDeletedRowsRed() {
        // Opens the after page with no parent and takes the before page it shows.
        FormView before = FormView.open(openAfter(), null).lastShownForm();
        List<Object[]> invoked = ((ClientViewProxy) before.getService(IClientViewProxy.class)).getInvoked();
        assertEquals(1, invoked.size());
        assertEquals("entry_bank", invoked.get(0)[0]);
        Map<?, ?> action = (Map<?, ?>) ((Object[]) invoked.get(0)[2])[0];
        // The single client call styles entry_bank row 1, bank2's deleted row, with background
        // #fb5257.
        assertArrayEquals(new int[]{1}, (int[]) action.get("rows"));
        assertEquals("#fb5257", ((Map<?, ?>) action.get("style")).get("bc"));
    }
}
