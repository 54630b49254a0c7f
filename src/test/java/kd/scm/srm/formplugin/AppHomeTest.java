/*
 * Tests the SRM app home menu and the app parameter form by opening forms in the test host and
 * asserting on their controls. Each test sets system parameters or saves records, opens the form
 * and checks which menu ids, combo items, visible controls or picker filters appear. Later opens
 * are expected to reflect parameter changes made earlier in the same test.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The app home (SrmAppHomePlugin), its menu (SrmAppHomeMenuConfig) and the app parameters (SrmParameter). */
class AppHomeTest {

    @BeforeEach
    void setUp() {
        // Runs before each test, so every form opens under the same sign-in.
        Host.signIn(1L, 100L);
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return Host.open(p);
    }

    private static void supplierVersion(boolean on) {
        // Toggles the issupplierversion parameter, which decides which of the two home menu sets
        // appears.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "issupplierversion", on);
    }

    /** The ids of the menu nodes shown, depth first. */
    private static List<String> menu(FormView home) {
        List<String> ids = new ArrayList<>();
        collect(home.<TreeMenu>getControl("navigationbar").getNodes(), ids);
        return ids;
    }

    /**
     * Pre-order recursion: a node's id is added before the ids of its children.
     */
    private static void collect(List<TreeMenuNode> nodes, List<String> ids) {
        for (TreeMenuNode n : nodes) {
            ids.add(n.getId());
            collect(n.getChildren(), ids);
        }
    }

    @Test
    void homeMenuFollowsTheSupplierVersion() {
        // With the supplier version on, nodes 3003 and 3004 show and 3001 and 3002 are gone;
        // turning it off swaps the two pairs.
        supplierVersion(true);
        List<String> on = menu(open("srm_apphome"));
        assertTrue(on.contains("3003") && on.contains("3004"));
        assertFalse(on.contains("3001") || on.contains("3002"));

        supplierVersion(false);
        List<String> off = menu(open("srm_apphome"));
        assertTrue(off.contains("3001") && off.contains("3002"));
        assertFalse(off.contains("3003") || off.contains("3004"));
    }

    @Test
    void menuHidesPlanEntriesWithoutPlansAndSupplierEntryForGroupManagement() {
        List<String> ids = menu(open("srm_apphome"));
        // With no evaluation plan saved, the two plan entries are hidden, and without
        // supmanagerparam the supplier entry is hidden too, while their sibling entries stay.
        assertFalse(ids.contains("1509315226884017152") || ids.contains("1509315765424386048"));
        assertFalse(ids.contains("2005725596553853952"));
        assertTrue(ids.contains("1509316000000000000") && ids.contains("2005726000000000000"));

        // One saved srm_evaplan is enough to bring the plan entries back, and supmanagerparam B
        // shows the supplier entry.
        Records.save("srm_evaplan", "billno", "P-1");
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "B");
        ids = menu(open("srm_apphome"));
        assertTrue(ids.contains("1509315226884017152") && ids.contains("1509315765424386048"));
        assertTrue(ids.contains("2005725596553853952"));

        // A value of a single space counts as unset and hides the entry again.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", " ");
        assertFalse(menu(open("srm_apphome")).contains("2005725596553853952"));
    }

    private static List<String> levels(FormView parameter) {
        List<String> captions = new ArrayList<>();
        for (ComboItem item : parameter.<ComboEdit>getControl("categorylevel").getComboItems()) {
            // Each item becomes "value:caption", so values and captions are compared in one
            // string.
            captions.add(item.getValue() + ":" + item.getCaption().getLocaleValue());
        }
        return captions;
    }

    @Test
    void parametersOfferTheCategoryLevelsOfTheStandard() {
        Object standard = Records.save("bd_materialgroupstandard", "number", "JBFLBZ");
        Object other = Records.save("bd_materialgroupstandard", "number", "OTHER");
        // The levels saved under JBFLBZ are 2, 1, 2 and 0, plus a level 3 under another standard.
        Records.save("bd_materialgroup", "level", 2, "standard", standard);
        Records.save("bd_materialgroup", "level", 1, "standard", standard);
        Records.save("bd_materialgroup", "level", 2, "standard", standard);
        Records.save("bd_materialgroup", "level", 0, "standard", standard);
        Records.save("bd_materialgroup", "level", 3, "standard", other);

        FormView parameter = open("srm_parameter");
        assertTrue(levels(parameter).isEmpty());
        assertFalse(parameter.isVisible("regcountflex"));
        parameter.setFieldValue("iscategory", true);
        // Only levels 1 and 2 of the JBFLBZ standard appear, once each and in ascending order; the
        // duplicate 2, the level 0 and the other standard's level 3 are dropped.
        assertEquals("[1: 1级, 2: 2级]", levels(parameter).toString());
        parameter.setFieldValue("iscategory", false);
        // Turning the switch off keeps the items already loaded.
        assertEquals(2, levels(parameter).size());

        supplierVersion(true);
        assertTrue(open("srm_parameter").isVisible("regcountflex"));
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "iscategory", true);
        // With iscategory stored as a parameter, the levels are loaded as soon as the form opens.
        assertEquals(2, levels(open("srm_parameter")).size());
    }

    @Test
    void rolePickersOfferSupplierRolesOnly() {
        FormView parameter = open("srm_parameter");
        for (String field : new String[]{"suppotentialroles", "supradminroles", "supuserrole"}) {
            ListShowParameter list = (ListShowParameter) parameter.openF7(field).getFormShowParameter();
            QFilter filter = list.getListFilterParameter().getQFilters().get(0);
            // Each of the three role pickers must carry a first filter of roletype match 3.
            assertEquals("roletype match 3", filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
        }
    }
}
