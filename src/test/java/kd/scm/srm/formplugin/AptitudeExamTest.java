package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Records.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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
        Host.signIn(1L, 100L);
        org = Records.save("bos_org", "id", 100L, "name", "org");
        factor = Records.save("pbd_evafactorconfig", "name", "licence");
        cat = Records.save("bd_materialgroup", "name", "steel", "number", "01", "level", 2);
    }

    static void param(String key, Object value) {
        SystemParamServiceHelper.setParameter("XV1IC150UR4", key, value);
    }

    /** An aptitude standard config of the org: one line per category (null for a general line). */
    private void config(String status, DynamicObject... categories) {
        DynamicObject c = Records.make("pbd_aptitudestdconfig", "createorg", org, "enable", "1", "status", status,
                "evafactorconfig", factor, "assesscontent", "check");
        for (DynamicObject category : categories) {
            Records.row(c, "entryentity", "category", category, "target", "t", "categorynote", "n");
        }
        Store.save(c);
    }

    static FormView bill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_aptitudeexam");
        p.setPkId(pk);
        return Host.open(p);
    }

    private static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    @Test
    void newBillTakesTheParametersAndTheGeneralReviewItems() {
        param("ispurorg", true);
        config("C", (DynamicObject) null);
        config("C", cat);
        config("A", (DynamicObject) null);
        FormView v = bill(null);
        assertEquals(true, v.getModel().getValue("ispurorg"));
        DynamicObjectCollection review = rows(v, "entryentity1");
        assertEquals(1, review.size());
        assertEquals(id(factor), review.get(0).getLong("evafactorconfig.id"));
        assertEquals("n", review.get(0).getString("examremark"));
        assertTrue(v.<FieldEdit>getControl("issatisfied").isMustInput());
    }

    private DynamicObject supplier(String auditstatus, DynamicObject apply) {
        DynamicObject bank = Records.save("bd_bebank", "name", "bank");
        DynamicObject s = Records.make("srm_supplier", "number", "S1", "name", "acme", "auditstatus", auditstatus, "regtype", "1",
                "group", Records.save("bd_suppliergroup", "name", "g"), "bizpartner", Records.save("bd_bizpartner", "name", "p"),
                "certifiapply", apply);
        Records.row(s, "entry_bank", "account", "622", "bank", bank, "isdefault", true);
        return Store.save(s);
    }

    @Test
    void pickingACertifiedSupplierCopiesBankRowsAndApplicationCategories() {
        DynamicObject mat = Records.save("bd_material", "name", "bolt");
        DynamicObject apply = Records.make("srm_certificationapply", "billno", "CA1", "number", "CA1");
        Records.row(apply, "categoryentity", "category", cat, "categorytype", "B");
        Records.row(apply, "categoryentity", "material", mat, "categorytype", "A");
        Store.save(apply);
        DynamicObject s = supplier("C", apply);
        Records.save("srm_supcategory", "supplier", s, "org", org, "category", cat, "auditstatus", "1");
        FormView v = bill(null);
        v.setFieldValue("supplier", id(s));

        assertFalse(v.isEnabled("group"));
        assertEquals("622", rows(v, "entry_bank").get(0).getString("account"));
        assertEquals("0", v.getModel().getValue("type"));
        assertEquals(id(apply), v.getModel().getDataEntity().getLong("certifiapply.id"));
        DynamicObjectCollection cats = rows(v, "entryentity");
        assertEquals(2, cats.size());
        assertEquals("1", cats.get(0).getString("orgstatus"));
        assertEquals("1", cats.get(0).getString("categorystatus"));
        assertEquals("0", cats.get(0).getString("isenter"));
        assertEquals("0", cats.get(1).getString("categorystatus"));
        assertEquals("1", cats.get(1).getString("isenter"));
    }

    @Test
    void aSupplierWithoutApplicationTakesTheTypeFromItsRegistration() {
        DynamicObject s = supplier("D", null);
        FormView v = bill(null);
        v.setFieldValue("supplier", id(s));
        assertTrue(v.isEnabled("group"));
        assertEquals("1", v.getModel().getValue("type"));
        assertEquals(0, rows(v, "entryentity").size());
    }

    @Test
    void editingCategoryAndMaterialRows() {
        config("C", cat);
        DynamicObject mat = Records.save("bd_material", "name", "bolt");
        DynamicObject std = Records.save("bd_materialgroupstandard", "number", "JBFLBZ");
        Records.save("bd_materialgroupdetail", "standard", std, "material", mat, "group", cat);
        FormView v = bill(null);
        v.getModel().createNewEntryRow("entryentity");
        v.setFieldValue("categorytype", "B", 0);
        v.setFieldValue("category", id(cat), 0);
        assertEquals("0", rows(v, "entryentity").get(0).getString("categorystatus"));
        assertEquals(1, rows(v, "entryentity1").size());
        assertEquals(id(cat), rows(v, "entryentity1").get(0).getLong("examcategory.id"));
        v.setFieldValue("category", null, 0);
        v.setFieldValue("category", id(cat), 0);
        assertEquals(1, rows(v, "entryentity1").size());

        v.getModel().createNewEntryRow("entryentity");
        v.setFieldValue("material", id(mat), 1);
        DynamicObject row = rows(v, "entryentity").get(1);
        assertEquals("A", row.getString("categorytype"));
        assertEquals(id(cat), row.getLong("category.id"));
        v.setFieldValue("material", null, 1);
        assertNull(row.get("category"));
        v.setFieldValue("category", id(cat), 1);
        v.setFieldValue("categorytype", "", 1);
        assertNull(row.get("category"));
    }

    private DynamicObject node(String name, String form, int seq) {
        return Records.save("srm_accessnode", "name", name, "bizobject_id", form, "seq", seq);
    }

    @Test
    void entryTypeCopiesFlagsAndNodesUnderTheNewFlow() {
        param("enablenewaccessflow", true);
        DynamicObject type = Records.make("srm_biztype", "name", "t", "ischgflow", true, "isscene", true, "enable", "1");
        Records.row(type, "entryentity", "accessnode", node("review", "srm_aptitudeexam", 1));
        Records.row(type, "entryentity", "accessnode", node("sample", "srm_sampleexam", 2));
        Store.save(type);
        FormView v = bill(null);
        v.setFieldValue("entertype", id(type));
        assertEquals(true, v.getModel().getValue("isscene"));
        assertEquals(1, rows(v, "entry_node").size());
        assertEquals("sample", rows(v, "entry_node").get(0).getString("accessnode.name"));
        v.setFieldValue("entertype", null);
        assertEquals(0, rows(v, "entry_node").size());
        v.setFieldValue("taxrate", new java.math.BigDecimal("13"));
        v.setFieldValue("taxrateid", Records.save("bd_taxrate", "name", "13%").getPkValue());
        v.setFieldValue("taxrateid", null);
        assertNull(v.getModel().getValue("taxrate"));
    }

    private DynamicObject savedBill(boolean chgflow, DynamicObject... nodes) {
        DynamicObject b = Records.make("srm_aptitudeexam", "billno", "A1", "org", org, "type", "1", "ischgflow", chgflow, "hassample", true);
        for (DynamicObject n : nodes) {
            Records.row(b, "entry_node", "accessnode", n, "nodestatus", "1");
        }
        return Store.save(b);
    }

    @Test
    void layoutFollowsTheAccessFlow() {
        FormView old = bill(id(savedBill(false)));
        assertFalse(old.isVisible("pl_accessnode"));
        assertTrue(old.isVisible("hasscene"));
        param("enablenewaccessflow", true);
        FormView v = bill(id(savedBill(false, node("sample", "srm_sampleexam", 1))));
        assertFalse(v.isVisible("hasscene"));
        assertTrue(v.isVisible("pl_accessnode"));
        assertFalse(v.isVisible("bar_accesssnode"));
        assertFalse(v.isEnabled("accessnode", 0));
        assertFalse(v.<FieldEdit>getControl("issatisfied").isMustInput());
    }

    private static List<DynamicObject> shown(BeforeF7SelectEvent e, String entity) {
        List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        return Query.heads(entity, filters.toArray(new QFilter[0]));
    }

    @Test
    void lookupsAreFiltered() {
        Records.save("srm_blackenterprise", "name", "bad", "auditstatus", "C");
        Records.save("srm_supplier", "name", "bad");
        Records.save("srm_supplier", "name", "good");
        param("iscategory", true);
        param("categorylevel", "2");
        Records.save("bd_materialgroup", "name", "top", "level", 1);
        Records.save("bd_material", "name", "bolt", "group", cat);
        Records.save("bd_material", "name", "other", "group", Records.save("bd_materialgroup", "level", 3));
        FormView v = bill(id(savedBill(true, node("sample", "srm_sampleexam", 1))));
        node("scene", "srm_sceneexam", 2);

        assertEquals("good", shown(v.openF7("supplier"), "srm_supplier").get(0).getString("name"));
        assertEquals(1, shown(v.openF7("supplier"), "srm_supplier").size());
        assertEquals(1, shown(v.openF7("category"), "bd_materialgroup").size());
        assertEquals("bolt", shown(v.openF7("material"), "bd_material").get(0).getString("name"));
        assertEquals(1, shown(v.openF7("material"), "bd_material").size());
        assertEquals("scene", shown(v.openF7("accessnode", 0), "srm_accessnode").get(0).getString("name"));
        assertEquals(1, shown(v.openF7("accessnode", 0), "srm_accessnode").size());

        v.setFieldValue("org", null);
        assertTrue(v.openF7("supplier").isCancel());
        assertEquals("请先填写“org”。", v.getNotifications().get(0));
    }

    @Test
    void anOpenNodeShowsItsRelatedBills() {
        FormView v = bill(id(savedBill(true, node("sample", "srm_sampleexam", 1))));
        DynamicObject b = v.getModel().getDataEntity();
        DynamicObject first = Records.save("srm_sampleexam", "billno", "S1", "aptitudeno", b);
        v.clickHyperlink("entry_node", "nodestatus", 0);
        assertEquals(first.getPkValue(), ((BillShowParameter) v.lastShownForm().getFormShowParameter()).getPkId());
        Records.save("srm_sampleexam", "billno", "S2", "aptitudeno", b);
        Records.save("srm_sampleexam", "billno", "S3");
        v.clickHyperlink("entry_node", "nodestatus", 0);
        assertEquals(2, ((kd.bos.mvc.list.ListView) v.lastShownForm()).getRows().size());
    }

    @Test
    void savingDropsInvalidReviewRowsAndSortsNodes() {
        param("iscategory", true);
        param("enablenewaccessflow", true);
        FormView v = bill(null);
        DynamicObject b = v.getModel().getDataEntity();
        Records.row(b, "entryentity1", "examcategory", cat, "evafactorconfig", factor);
        Records.row(b, "entryentity1", "examcategory", cat, "evafactorconfig", factor);
        Records.row(b, "entryentity1", "examcategory", cat);
        Records.row(b, "entry_node", "accessnode", node("late", "srm_supapprove", 5));
        Records.row(b, "entry_node", "accessnode", node("early", "srm_sampleexam", 2));
        v.clickItem("tbmain", "bar_save");
        DynamicObject saved = Store.get("srm_aptitudeexam", v.getModel().getPKValue());
        assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
        assertEquals("early", saved.getDynamicObjectCollection("entry_node").get(0).getString("accessnode.name"));
    }

    @Test
    void supplierInfoOpensTheRegistration() {
        FormView v = bill(null);
        v.clickItem("tbmain", "bar_supinfo");
        assertEquals("请填写“供应商”后再进行查询。", v.getNotifications().get(0));
        DynamicObject s = supplier("C", null);
        v.setFieldValue("supplier", id(s));
        v.clickItem("tbmain", "bar_supinfo");
        assertEquals("acme", v.lastShownForm().getModel().getValue("name"));
    }

    @Test
    void endProgressAsksTheReasonAndEndsTheBill() {
        FormView v = bill(id(savedBill(false)));
        v.clickItem("tbmain", "bar_doendprogress");
        FormView dialog = v.lastShownForm();
        dialog.setFieldValue("remark", "no longer needed");
        dialog.clickButton("commit");
        assertEquals("F", v.getModel().getValue("auditstatus"));
        assertEquals("no longer needed", v.getModel().getValue("endreason"));
    }
}
