/*
 * Checks the category qualification editor and the category tree list through the host. setUp
 * saves a group standard with two groups, only steel being supplier-visible and named, and three
 * qualification types, only audit named; relation links a type to steel. The editor is opened for
 * steel through the materialgroup custom parameter, and pressing btnok after grant stores its rows
 * as srm_materialgroupqua records, replacing that category's earlier ones. Until grant is called,
 * both the editor's save and the list's new item stop with the NO_RIGHT notice.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Records.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Category qualifications: the tree list (SrmMaterialGroupQuaList) and its editor (SrmMaterialGroupQuaEdit). */
class MaterialGroupQuaTest {
    private static final String NO_RIGHT = "无“品类-资质关系设置”的“新增”权限，请联系管理员。";
    /**
     * The id the tree view's first node carries; it is clicked to check that new is refused on the
     * root.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private DynamicObject steel;
    private DynamicObject licence;
    private DynamicObject iso;
    private DynamicObject audit;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        DynamicObject std = Records.save("bd_materialgroupstandard", "number", "JBFLBZ");
        steel = Records.save("bd_materialgroup", "name", "steel", "standard", std, "suppliervisible", true);
        Records.save("bd_materialgroup", "standard", std, "suppliervisible", false);
        licence = Records.save("srm_qualificationtype");
        iso = Records.save("srm_qualificationtype");
        audit = Records.save("srm_qualificationtype", "name", "audit");
    }

    /**
     * Grants user 1 the permission checked before saving or creating; until this is called those
     * actions give the NO_RIGHT notice.
     */
    private static void grant() {
        PermissionServiceHelper.grant(1L, "srm_materialgroupqua", "47156aff000000ac", 0L);
    }

    /**
     * Every relation made here belongs to steel with quasettype "1", which the editor shows as its
     * header value.
     */
    private DynamicObject relation(DynamicObject type, boolean must) {
        return Records.save("srm_materialgroupqua", "group", steel, "qualificationtype", type, "mustsupply", must, "quasettype", "1");
    }

    private FormView editor() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_materialgroupquaedit");
        p.setCustomParam("materialgroup", id(steel));
        return Host.open(p);
    }

    @Test
    void editorShowsRelations() {
        relation(licence, true);
        relation(iso, false);
        FormView v = editor();
        assertEquals("1", v.getModel().getValue("quasettype"));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertTrue(v.getModel().getEntryRowEntity("entryentity", 0).getBoolean("mustsupply"));
        // Of the three types, the row's F7 offers only audit.
        assertEquals("[audit]", AptitudeExamTest.names(v.openF7("qualificationtype", 0), "srm_qualificationtype"));
    }

    /**
     * Reads one field of every stored relation as a string, in store order; booleans come back as
     * 1 or 0.
     */
    private static List<String> stored(String field) {
        return Store.all("srm_materialgroupqua").stream().map(o -> o.getString(field)).collect(Collectors.toList());
    }

    @Test
    void saveSyncsRelations() {
        relation(licence, false);
        DynamicObject gone = relation(iso, false);
        grant();
        FormView v = editor();
        // Row 0 keeps licence but becomes mandatory; row 1 switches from iso to audit, and the iso
        // relation is then deleted rather than updated.
        v.setFieldValue("mustsupply", true, 0);
        v.setFieldValue("qualificationtype", id(audit), 1);
        v.setFieldValue("quasettype", "2");
        v.clickButton("btnok");
        assertTrue(v.isClosed());
        assertNull(Store.get("srm_materialgroupqua", gone.getPkValue()));
        assertEquals("[" + id(licence) + ", " + id(audit) + "]", stored("qualificationtype").toString());
        assertEquals("[1, 0]", stored("mustsupply").toString());
        // The header quasettype is written to every stored row.
        assertEquals("[2, 2]", stored("quasettype").toString());
        assertEquals(id(steel), Store.all("srm_materialgroupqua").get(1).getLong("group.id"));
    }

    @Test
    void saveSyncsTheCategoryOnThePage() {
        DynamicObject copper = Records.save("bd_materialgroup", "name", "copper");
        relation(licence, false);
        grant();
        FormView v = editor();
        // Changing the page's category to copper saves a copy of the rows for copper and leaves
        // steel's relation in place.
        v.setFieldValue("materialgroup", id(copper));
        v.clickButton("btnok");
        assertEquals("[" + id(steel) + ", " + id(copper) + "]", stored("group").toString());
        assertEquals("[" + id(licence) + ", " + id(licence) + "]", stored("qualificationtype").toString());

        // A second editor opened without a category: picking steel and saving a single iso row
        // replaces steel's licence relation, and the new record comes after copper's.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_materialgroupquaedit");
        v = Host.open(p);
        v.setFieldValue("materialgroup", id(steel));
        v.getModel().createNewEntryRow("entryentity");
        v.setFieldValue("qualificationtype", id(iso), 0);
        v.clickButton("btnok");
        assertTrue(v.isClosed());
        assertEquals("[" + id(copper) + ", " + id(steel) + "]", stored("group").toString());
        assertEquals("[" + id(licence) + ", " + id(iso) + "]", stored("qualificationtype").toString());
    }

    @Test
    void saveChecks() {
        // The checks run in this order, each adding its own notice: permission first, then at
        // least one row, where an empty row does not count, then a category; the form stays open
        // after each.
        FormView v = editor();
        v.clickButton("btnok");
        assertEquals(NO_RIGHT, v.getNotifications().get(0));
        grant();
        v.getModel().createNewEntryRow("entryentity");
        v.clickButton("btnok");
        assertEquals("至少录入一行资质类型数据。", v.getNotifications().get(1));
        v.setFieldValue("materialgroup", null);
        v.clickButton("btnok");
        assertEquals("品类不能为空。", v.getNotifications().get(2));
        assertFalse(v.isClosed());
    }

    @Test
    void treeListOpensEditor() {
        DynamicObject rel = relation(licence, true);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_materialgroupqua");
        ListView v = (ListView) Host.open(p);
        TreeView tree = v.getControl("treeview");
        // Only steel sits under the root; the other group of the standard, saved with
        // suppliervisible false, is not listed.
        assertEquals(ROOT, tree.getNodes().get(0).getId());
        assertEquals("[steel]", tree.getNodes().get(0).getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()).toString());
        assertFalse(v.isVisible("btnnew"));

        v.clickItem("toolbarap", "tblnew");
        assertEquals(NO_RIGHT, v.getNotifications().get(0));
        grant();
        // With the root selected, new is refused and no editor opens.
        v.clickTreeNode(ROOT);
        v.clickItem("toolbarap", "tblnew");
        assertEquals("请选择非根节点的品类后再新增。", v.getNotifications().get(1));
        assertNull(v.lastShownForm());

        // Tree node ids are the group ids as strings; with steel selected, new opens the editor
        // preset to steel.
        v.clickTreeNode(String.valueOf(id(steel)));
        v.clickItem("toolbarap", "tblnew");
        assertEquals(id(steel), v.lastShownForm().getModel().getDataEntity().getLong("materialgroup.id"));
        DynamicObject copper = Records.save("bd_materialgroup", "name", "copper");
        DynamicObject other = Records.save("srm_materialgroupqua", "group", copper, "qualificationtype", iso, "quasettype", "1");
        // The hyperlink opens the editor for the clicked row's category, not the selected row's,
        // and loads steel's single relation.
        v.selectRows(other.getPkValue());
        v.clickListHyperlink("group_number", rel.getPkValue());
        assertEquals(id(steel), v.lastShownForm().getModel().getDataEntity().getLong("materialgroup.id"));
        assertEquals(1, v.lastShownForm().getModel().getEntryRowCount("entryentity"));
        Store.delete("srm_materialgroupqua", other.getPkValue());
        Store.delete("srm_materialgroupqua", rel.getPkValue());
        // Closing the editor refreshes the list, which now finds no relations.
        v.lastShownForm().close();
        assertEquals(0, v.getRows().size());

        v.clickItem("toolbarap", "jumpmaterialgroup");
        assertEquals("bd_materialgroup", ((ListShowParameter) v.lastShownForm().getFormShowParameter()).getBillFormId());
    }
}
