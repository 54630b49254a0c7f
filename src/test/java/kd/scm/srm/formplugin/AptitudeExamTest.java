/*
 * Tests the admission review bill form: defaults from parameters and review configurations, what
 * choosing a supplier, category, material or entry type fills in, the layout under the old and new
 * access flow, lookup filters, node hyperlinks, the clean-up done on save and ending the flow.
 * Each test starts from a saved org, an evaluation factor config and a level-2 category named
 * steel, then builds more records, opens the bill and asserts on the model, the controls or the
 * store. param and shownPk are also used by the list tests.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Records.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The admission review bill (SrmAptitudeExamEdit). */
class AptitudeExamTest {
    private DynamicObject org;
    private DynamicObject factor;
    private DynamicObject cat;

    @BeforeEach
    void setUp() {
        // The org is saved with id 100, the same value given to signIn, so configurations created
        // with this org are expected to apply to the bill.
        Host.signIn(1L, 100L);
        org = Records.save("bos_org", "id", 100L);
        factor = Records.save("pbd_evafactorconfig");
        cat = Records.save("bd_materialgroup", "name", "steel", "level", 2);
    }

    static void param(String key, Object value) {
        SystemParamServiceHelper.setParameter("XV1IC150UR4", key, value);
    }

    /** A config of the org, one line per category (null: general). */
    private void config(String status, DynamicObject... categories) {
        // The config is enabled and tied to the org and the factor; each argument adds one
        // entryentity line, so a null argument makes a line with no category.
        DynamicObject c = Records.make("pbd_aptitudestdconfig", "createorg", org, "enable", "1", "status", status, "evafactorconfig", factor);
        for (DynamicObject category : categories) {
            Records.row(c, "entryentity", "category", category);
        }
        Store.save(c);
    }

    /**
     * A null pk opens a new bill; otherwise the saved bill is loaded.
     */
    static FormView bill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_aptitudeexam");
        p.setPkId(pk);
        return Host.open(p);
    }

    static Object shownPk(FormView v) {
        return ((BillShowParameter) v.lastShownForm().getFormShowParameter()).getPkId();
    }

    static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    @Test
    void newBillTakesParametersAndGeneralItems() {
        param("ispurorg", true);
        // Three configs: status C general, status C for steel and status A general. Only the first
        // gives a review row on a new bill, and that row carries its factor.
        config("C", (DynamicObject) null);
        config("C", cat);
        config("A", (DynamicObject) null);
        FormView v = bill(null);
        assertEquals(true, v.getModel().getValue("ispurorg"));
        assertEquals(1, rows(v, "entryentity1").size());
        assertEquals(id(factor), rows(v, "entryentity1").get(0).getLong("evafactorconfig.id"));
        assertTrue(v.<FieldEdit>getControl("issatisfied").isMustInput());
    }

    private DynamicObject supplier(String auditstatus, DynamicObject apply) {
        // The supplier carries a group, a business partner, one bank row with account 622 and an
        // optional certification application; a srm_supplierreg record with the same id and the
        // name acme is saved for the registration lookup.
        DynamicObject s = Records.make("srm_supplier", "number", "S1", "name", "acme", "auditstatus", auditstatus,
                "group", Records.save("bd_suppliergroup"), "bizpartner", Records.save("bd_bizpartner"), "certifiapply", apply);
        Records.row(s, "entry_bank", "account", "622", "bank", Records.save("bd_bebank"));
        Store.save(s);
        Records.save("srm_supplierreg", "id", s.getPkValue(), "name", new kd.bos.dataentity.entity.OrmLocaleValue("acme"));
        return s;
    }

    @Test
    void certifiedSupplierBringsBankAndCategories() {
        DynamicObject apply = Records.make("srm_certificationapply", "billno", "CA1", "number", "CA1");
        // The application lists steel as a category row of type B and a material row of type A.
        Records.row(apply, "categoryentity", "category", cat, "categorytype", "B");
        Records.row(apply, "categoryentity", "material", Records.save("bd_material"), "categorytype", "A");
        Store.save(apply);
        DynamicObject s = supplier("C", apply);
        // Supplier category records: another category with auditstatus 2, one with no category and
        // auditstatus 1, and steel with auditstatus 1.
        Records.save("srm_supcategory", "supplier", s, "org", org, "category", Records.save("bd_materialgroup"), "auditstatus", "2");
        Records.save("srm_supcategory", "supplier", s, "org", org, "auditstatus", "1");
        Records.save("srm_supcategory", "supplier", s, "org", org, "category", cat, "auditstatus", "1");
        FormView v = bill(null);
        v.setFieldValue("supplier", id(s));

        // A supplier with auditstatus C locks group, copies its bank row and sets type 0; the two
        // application rows come in with the flags 110 and 101, in that order.
        assertFalse(v.isEnabled("group"));
        assertEquals("622", rows(v, "entry_bank").get(0).getString("account"));
        assertEquals("0", v.getModel().getValue("type"));
        DynamicObjectCollection cats = rows(v, "entryentity");
        assertEquals(2, cats.size());
        assertEquals("110", status(cats.get(0)));
        assertEquals("101", status(cats.get(1)));
    }

    private static String status(DynamicObject row) {
        // Joins orgstatus, categorystatus and isenter, so "110" reads orgstatus 1, categorystatus
        // 1 and isenter 0.
        return row.getString("orgstatus") + row.getString("categorystatus") + row.getString("isenter");
    }

    @Test
    void plainSupplierTypeAndRegistration() {
        FormView v = bill(null);
        v.clickItem("tbmain", "bar_supinfo");
        // Asking for supplier info before a supplier is chosen only shows a notice.
        assertEquals("请填写“供应商”后再进行查询。", v.getNotifications().get(0));
        v.setFieldValue("supplier", id(supplier("D", null)));
        // A supplier with auditstatus D leaves group editable and sets type 1, and the info form
        // shows the registration name.
        assertTrue(v.isEnabled("group"));
        assertEquals("1", v.getModel().getValue("type"));
        v.clickItem("tbmain", "bar_supinfo");
        assertEquals("acme", v.lastShownForm().getModel().getValue("name").toString());
    }

    @Test
    void categoryAndMaterialRows() {
        config("C", cat);
        DynamicObject mat = Records.save("bd_material");
        // The material is placed in steel under the standard numbered JBFLBZ, which is what
        // choosing it later is expected to fill in.
        Records.save("bd_materialgroupdetail", "standard", Records.save("bd_mgstd", "number", "JBFLBZ"), "material", mat, "group", cat);
        FormView v = bill(null);
        v.getModel().batchCreateNewEntryRow("entryentity", 2);
        v.setFieldValue("categorytype", "B", 0);
        v.setFieldValue("category", id(cat), 0);
        // A type B row for steel gets the flags 001 and adds one review row for steel.
        assertEquals("001", status(rows(v, "entryentity").get(0)));
        assertEquals(id(cat), rows(v, "entryentity1").get(0).getLong("examcategory.id"));
        v.setFieldValue("category", null, 0);
        v.setFieldValue("category", id(cat), 0);
        // Clearing steel and choosing it again does not add a second review row.
        assertEquals(1, rows(v, "entryentity1").size());
        v.setFieldValue("material", id(mat), 1);
        DynamicObject row = rows(v, "entryentity").get(1);
        // Choosing a material sets type A and its category; clearing the material clears the
        // category, and so does blanking the type.
        assertEquals("A", row.getString("categorytype"));
        assertEquals(id(cat), row.getLong("category.id"));
        v.setFieldValue("material", null, 1);
        assertNull(row.get("category"));
        v.setFieldValue("category", id(cat), 1);
        v.setFieldValue("categorytype", "", 1);
        assertNull(row.get("category"));
    }

    @Test
    void aCategoryOnABillWithoutAnOrgAddsNoReviewRows() {
        config("C", cat);
        FormView v = bill(null);
        v.setFieldValue("org", null);
        v.getModel().createNewEntryRow("entryentity");
        v.setFieldValue("categorytype", "B", 0);
        v.setFieldValue("category", id(cat), 0);
        assertEquals(id(cat), rows(v, "entryentity").get(0).getLong("category.id"));
        // Without an org, the category stays on the row but no review row is added.
        assertEquals(0, rows(v, "entryentity1").size());
    }

    private DynamicObject node(String name, String form, int seq) {
        // Access nodes are saved with a name, the form they belong to and a sequence number.
        return Records.save("srm_accessnode", "name", name, "bizobject_id", form, "seq", seq);
    }

    @Test
    void entryTypeFlagsAndNodes() {
        param("enablenewaccessflow", true);
        DynamicObject type = Records.make("srm_biztype", "isscene", true);
        Records.row(type, "entryentity", "accessnode", node("review", "srm_aptitudeexam", 1));
        Records.row(type, "entryentity", "accessnode", node("sample", "srm_sampleexam", 2));
        Store.save(type);
        FormView v = bill(null);
        v.setFieldValue("entertype", id(type));
        assertEquals(true, v.getModel().getValue("isscene"));
        // Of the type's two nodes only sample is copied; review, whose form is this bill's own, is
        // not. Clearing the type empties entry_node.
        assertEquals("sample", rows(v, "entry_node").get(0).getString("accessnode.name"));
        assertEquals(1, rows(v, "entry_node").size());
        v.setFieldValue("entertype", null);
        assertEquals(0, rows(v, "entry_node").size());
        v.setFieldValue("taxrate", java.math.BigDecimal.TEN);
        v.setFieldValue("taxrateid", id(Records.save("bd_taxrate")));
        v.setFieldValue("taxrateid", null);
        assertNull(v.getModel().getValue("taxrate"));
    }

    private DynamicObject savedBill(boolean chgflow, DynamicObject... nodes) {
        // Saved bills have type 1, the given ischgflow flag and one entry_node row with nodestatus
        // 1 per node.
        DynamicObject b = Records.make("srm_aptitudeexam", "org", org, "type", "1", "ischgflow", chgflow);
        for (DynamicObject n : nodes) {
            Records.row(b, "entry_node", "accessnode", n, "nodestatus", "1");
        }
        return Store.save(b);
    }

    @Test
    void layoutByAccessFlow() {
        FormView old = bill(id(savedBill(false)));
        // Under the old flow the node panel is hidden and hasscene shown; the new flow reverses
        // this, hides bar_accesssnode and locks the node on the first row.
        assertFalse(old.isVisible("pl_accessnode"));
        assertTrue(old.isVisible("hasscene"));
        param("enablenewaccessflow", true);
        FormView v = bill(id(savedBill(false, node("sample", "srm_sampleexam", 1))));
        assertFalse(v.isVisible("hasscene"));
        assertTrue(v.isVisible("pl_accessnode"));
        assertFalse(v.isVisible("bar_accesssnode"));
        assertFalse(v.isEnabled("accessnode", 0));
    }

    static String names(BeforeF7SelectEvent e, String entity) {
        // Applies the filters the lookup would use to the entity and lists the names found, so
        // tests compare plain name lists.
        QFilter[] filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return Query.heads(entity, filters).stream().map(o -> o.getString("name")).collect(Collectors.toList()).toString();
    }

    @Test
    void lookupsAreFiltered() {
        // The audited black-list entry named bad is expected to keep the supplier bad out of the
        // supplier lookup.
        Records.save("srm_blackenterprise", "name", "bad", "auditstatus", "C");
        Records.save("srm_supplier", "name", "bad");
        Records.save("srm_supplier", "name", "good");
        param("iscategory", true);
        // With category level 2, only level-2 categories and their materials are offered: steel
        // and bolt, not top or nut.
        param("categorylevel", "2");
        Records.save("bd_materialgroup", "name", "top", "level", 1);
        Records.save("bd_material", "name", "bolt", "group", cat);
        Records.save("bd_material", "name", "nut", "group", Records.save("bd_materialgroup", "level", 3));
        FormView v = bill(id(savedBill(true, node("sample", "srm_sampleexam", 1))));
        node("scene", "srm_sceneexam", 2);
        assertEquals("[good]", names(v.openF7("supplier"), "srm_supplier"));
        assertEquals("[steel]", names(v.openF7("category"), "bd_materialgroup"));
        assertEquals("[bolt]", names(v.openF7("material"), "bd_material"));
        // On this change-flow bill the sample node, already in its node rows, is not offered,
        // while scene, saved after the bill opened, is.
        assertEquals("[scene]", names(v.openF7("accessnode", 0), "srm_accessnode"));
        v.setFieldValue("org", null);
        assertTrue(v.openF7("supplier").isCancel());
        assertEquals("请先填写“采购组织”。", v.getNotifications().get(0));
    }

    @Test
    void nodeOpensRelatedBills() {
        FormView v = bill(id(savedBill(true, node("sample", "srm_sampleexam", 1))));
        DynamicObject b = v.getModel().getDataEntity();
        DynamicObject first = Records.save("srm_sampleexam", "aptitudeno", b);
        v.clickHyperlink("entry_node", "nodestatus", 0);
        // With one linked sample review the node link opens that bill; with two linked and one
        // unlinked it opens a list of the two.
        assertEquals(first.getPkValue(), shownPk(v));
        Records.save("srm_sampleexam", "aptitudeno", b);
        Records.save("srm_sampleexam");
        v.clickHyperlink("entry_node", "nodestatus", 0);
        assertEquals(2, ((kd.bos.mvc.list.ListView) v.lastShownForm()).getRows().size());
    }

    @Test
    void saveCleansRowsAndSortsNodes() {
        param("iscategory", true);
        param("enablenewaccessflow", true);
        FormView v = bill(null);
        DynamicObject b = v.getModel().getDataEntity();
        // Two review rows for steel with the same factor, and one row without a factor.
        Records.row(b, "entryentity1", "examcategory", cat, "evafactorconfig", factor);
        Records.row(b, "entryentity1", "examcategory", cat, "evafactorconfig", factor);
        Records.row(b, "entryentity1", "examcategory", cat);
        Records.row(b, "entry_node", "accessnode", node("late", "srm_supapprove", 5));
        Records.row(b, "entry_node", "accessnode", node("early", "srm_sampleexam", 2));
        v.clickItem("tbmain", "bar_save");
        FormView saved = bill(v.getModel().getPKValue());
        // After saving, one review row remains and the nodes are ordered by seq, early (2) before
        // late (5).
        assertEquals(1, rows(saved, "entryentity1").size());
        assertEquals("early", rows(saved, "entry_node").get(0).getString("accessnode.name"));
    }

    @Test
    void endProgress() {
        FormView v = bill(id(savedBill(false)));
        v.clickItem("tbmain", "bar_doendprogress");
        FormView dialog = v.lastShownForm();
        dialog.setFieldValue("remark", "late");
        dialog.clickButton("commit");
        // Committing the end dialog sets auditstatus F and stores the remark as endreason on the
        // open bill.
        assertEquals("F", v.getModel().getValue("auditstatus"));
        assertEquals("late", v.getModel().getValue("endreason"));
    }
}
