/*
 * Tests the exit-scope editor of the supplier quit bill. setUp builds an org tree, Group over East
 * and West and East over Plant over Shop, in both org views, plus a supplier created by East with
 * category rows for Plant and West (auditstatus 1) and Group (0), a qualify-house row in Shop, and
 * a permission for user 1 on East. Choosing org and supplier fills the scope combo and an org
 * tree, and checked nodes are written to the bill as comma-joined ids.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The exit scope of a supplier quit bill (SrmSupplierQuitOrgTreeEdit). */
class SupplierQuitTest {
    /**
     * Rebuilt by setUp for every test, so a test may change one, as westCategory is changed,
     * without affecting others.
     */
    private DynamicObject root, east, west, plant, shop, supplier, westCategory;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        // Mode B is what shows the tree panel; the last test switches to A.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "B");
        root = org("Group", null, 1);
        east = org("East", root, 2);
        west = org("West", root, 2);
        plant = org("Plant", east, 3);
        shop = org("Shop", plant, 4);
        supplier = Records.save("srm_supplier", "name", "Acme", "createorg", east);
        Records.save("srm_supcategory", "supplier", supplier, "org", plant, "auditstatus", "1");
        westCategory = Records.save("srm_supcategory", "supplier", supplier, "org", west, "auditstatus", "1");
        // Group's category row is not audited.
        Records.save("srm_supcategory", "supplier", supplier, "org", root, "auditstatus", "0");
        DynamicObject qualified = Records.save("bd_supplierstatus", "id", 880835238786237440L);
        Records.save("srm_supplier_qualifyhouse", "srmsupplier", supplier, "supplier_status", qualified, "createorg", shop);
        // Grants user 1 this permission item on East only; the key is passed as it stands.
        PermissionServiceHelper.grant(1L, "bd_supplier", "0efa1992000000ac", (Long) east.getPkValue());
    }

    /** An org placed under its parent in both org views (16 and 02). */
    private static DynamicObject org(String name, DynamicObject parent, int level) {
        // Each org gets one structure row per view with the same parent and level.
        DynamicObject org = Records.save("bos_org", "name", name);
        for (String number : new String[]{"16", "02"}) {
            Records.save("bos_org_structure", "view", Records.make("bos_org_viewschema", "number", number), "org", org,
                    "parent", parent, "level", level);
        }
        return org;
    }

    private FormView openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_supquit");
        p.setPkId(pk);
        return Host.open(p);
    }

    private static String tree(TreeNode node) {
        // Appends children in parentheses with no separator when a children list exists; a null
        // list adds nothing and an empty one adds "()", so East over Plant over Shop renders
        // "East(Plant(Shop))".
        StringBuilder s = new StringBuilder(node.getText());
        if (node.getChildren() != null) {
            s.append('(');
            for (TreeNode c : node.getChildren()) {
                s.append(tree(c));
            }
            s.append(')');
        }
        return s.toString();
    }

    private static String scopes(FormView bill) {
        // Joins combo values in order, e.g. "21" for values 2 then 1.
        StringBuilder s = new StringBuilder();
        for (ComboItem item : bill.<ComboEdit>getControl("scope").getComboItems()) {
            s.append(item.getValue());
        }
        return s.toString();
    }

    @Test
    void choosingOrgAndSupplierBuildsTheTreeAndCheckingWritesTheIds() {
        FormView bill = openBill(null);
        // In mode B the entry panel pl_org is hidden and the tree panel flexpanelap2 shown.
        assertFalse(bill.isVisible("pl_org"));
        assertTrue(bill.isVisible("flexpanelap2"));
        bill.setFieldValue("org", east.getPkValue());
        bill.setFieldValue("supplier", supplier.getPkValue());
        TreeView tree = bill.getControl("treeviewap");

        // Plant comes from the audited category and Shop from the qualify-house row; West is not
        // under East.
        assertEquals("East(Plant(Shop))", tree(tree.getNodes().get(0)));
        // Plant is expanded so Shop is visible.
        assertTrue(tree.getTreeState().getExpandedNodeIds().contains(String.valueOf(plant.getPkValue())));
        // Only scope 2 is offered for East while West still has an audited category.
        assertEquals("2", scopes(bill));

        // Each check appends its node id, so both fields list ids in check order.
        tree.checkNode(String.valueOf(plant.getPkValue()), true);
        tree.checkNode(String.valueOf(shop.getPkValue()), true);
        String ids = plant.getPkValue() + "," + shop.getPkValue();
        assertEquals(ids, bill.getModel().getValue("checknodeids"));
        assertEquals(ids, bill.getModel().getValue("checknodeids_tag"));

        // Saving and reopening restores the checked ids and the same tree from the stored fields.
        bill.invokeOperation("save");
        FormView reopened = openBill(bill.getModel().getPKValue());
        TreeView again = reopened.getControl("treeviewap");
        assertEquals(ids, String.join(",", again.getTreeState().getCheckedNodeIds()));
        assertEquals("East(Plant(Shop))", tree(again.getNodes().get(0)));

        // Clearing the supplier empties the tree on the still-open bill.
        bill.setFieldValue("supplier", null);
        assertTrue(tree.getNodes().isEmpty());
    }

    @Test
    void wholeExitIsOfferedToTheRootOrAnUncontestedCreateOrg() {
        FormView bill = openBill(null);
        bill.setFieldValue("org", root.getPkValue());
        bill.setFieldValue("supplier", supplier.getPkValue());
        // The root also gets scope 1, and its tree lists West and Plant directly under Group.
        assertEquals("21", scopes(bill));
        assertEquals("Group(WestPlant)", tree(bill.<TreeView>getControl("treeviewap").getNodes().get(0)));

        // West is not the create org, so it gets only scope 2.
        bill.setFieldValue("org", west.getPkValue());
        assertEquals("2", scopes(bill));

        // East, the create org, still gets only 2 while West has an audited category.
        bill.setFieldValue("org", east.getPkValue());
        assertEquals("2", scopes(bill));
        // After West's category is unaudited, moving the org away and back makes the bill
        // re-evaluate, now also offering scope 1.
        westCategory.set("auditstatus", "0");
        Store.save(westCategory);
        bill.setFieldValue("org", plant.getPkValue());
        bill.setFieldValue("org", east.getPkValue());
        assertEquals("21", scopes(bill));
    }

    @Test
    void anyOtherParameterShowsTheEntrySideWithAnEmptyTree() {
        // Mode A shows the entry panel and leaves the tree empty, while the saved entry row still
        // loads.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "A");
        DynamicObject quit = Records.make("srm_supquit", "org", east, "supplier", supplier);
        Records.row(quit, "entryentity", "quitorg", plant);
        Store.save(quit);
        FormView bill = openBill(quit.getPkValue());
        assertTrue(bill.isVisible("pl_org"));
        assertFalse(bill.isVisible("flexpanelap2"));
        assertTrue(bill.<TreeView>getControl("treeviewap").getNodes().isEmpty());
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
    }
}
