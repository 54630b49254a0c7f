/*
 * Drives the enterprise and person blacklist bills and the enterprise blacklist list through the
 * host, checking what picking or typing a supplier fills in and what the release action opens.
 * Each test starts signed in with two suppliers, each linked to a business partner whose users
 * become the bill's person rows. Picking a supplier fills the header or an entry row and appends
 * persons to entryentity_p. Releasing a saved bill, or a single list row, opens a new bill of the
 * same form that points back at its source through sourceblackbillid.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Enterprise and person blacklists (SrmBlackEnterpriseEdit, SrmBlackPersonEdit, SrmBlackEnterpriseList). */
class BlacklistTest {
    /**
     * Acme has four users, two of which the person rows are expected to skip: one repeats the
     * first user's phone and one is all blank. Beta's first user repeats an Acme email.
     */
    private DynamicObject acme, beta;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        acme = supplier("Acme", "91A", new String[]{"Li", "138", "li@acme"}, new String[]{"Wang", "139", "wang@acme"},
                new String[]{"Li2", "138", "li2@acme"}, new String[]{"", "", ""});
        beta = supplier("Beta", "91B", new String[]{"Zhao", "150", "wang@acme"}, new String[]{"Qian", "151", "qian@beta"});
    }

    /** A supplier with its business partner and the partner's users (name, phone, email). */
    private static DynamicObject supplier(String name, String code, String[]... users) {
        // Each user array becomes a bos_user tied to the partner by a pur_supuser record; only the
        // first three entries of each array are read.
        DynamicObject partner = Records.save("bd_bizpartner", "name", name);
        for (String[] u : users) {
            DynamicObject user = Records.save("bos_user", "name", u[0], "phone", u[1], "email", u[2]);
            Records.save("pur_supuser", "bizpartner", partner, "user", user);
        }
        return Records.save("bd_supplier", "name", name, "societycreditcode", code, "bizpartner", partner);
    }

    /**
     * Opens a bill of the given form by primary key; the tests pass null to start a new bill.
     */
    private static FormView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return Host.open(p);
    }

    /**
     * Flattens each person row into name/phone/email, so one string comparison checks both the
     * content and the row order.
     */
    private static List<String> persons(FormView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity_p")) {
            names.add(row.getString("pname") + "/" + row.getString("pphone") + "/" + row.getString("pemail"));
        }
        return names;
    }

    /**
     * Reads the primary key of the supplier linked in the header; throws NullPointerException if
     * no supplier is linked.
     */
    private static Object supplierOf(FormView bill) {
        return ((DynamicObject) bill.getModel().getValue("bdsupplier")).getPkValue();
    }

    @Test
    void choosingTheSupplierFillsNameNumberAndPersonsWithoutRepeats() {
        FormView bill = open("srm_blackenterprise", null);
        bill.setFieldValue("bdsupplier", acme.getPkValue());
        assertEquals("Acme", bill.getModel().getValue("name"));
        assertEquals("91A", bill.getModel().getValue("number"));
        // Only two of Acme's four users come through: the one repeating the first phone and the
        // all-blank one are skipped.
        assertEquals("[Li/138/li@acme, Wang/139/wang@acme]", persons(bill).toString());

        bill.setFieldValue("bdsupplier", beta.getPkValue());
        assertEquals("Beta", bill.getModel().getValue("name"));
        assertEquals("91B", bill.getModel().getValue("number"));
        // Switching to Beta replaces name and number but appends to the persons instead of
        // clearing them; Beta's first user is skipped because its email is already listed, so only
        // its second user is added.
        assertEquals("[Li/138/li@acme, Wang/139/wang@acme, Qian/151/qian@beta]", persons(bill).toString());
        // Only the header supplier F7 carries setSupStatusShowAll set to "true"; the entry-row F7
        // has no such parameter.
        assertEquals("true", bill.openF7("bdsupplier").getFormShowParameter().getCustomParams().get("setSupStatusShowAll"));
        assertNull(bill.openF7("bdsupplier_e", 0).getFormShowParameter().getCustomParams().get("setSupStatusShowAll"));

        bill.getModel().createNewEntryRow("entryentity_e");
        bill.setFieldValue("bdsupplier_e", acme.getPkValue(), 0);
        assertEquals("Acme", bill.getModel().getValue("ename", 0));
        assertEquals("91A", bill.getModel().getValue("enumber", 0));
        // Linking Acme again on an entry row adds nobody, since its persons are already present,
        // leaving three rows.
        assertEquals(3, persons(bill).size());
    }

    @Test
    void typingANumberOrNameLinksTheSupplier() {
        FormView bill = open("srm_blackenterprise", null);
        // A number matching a supplier's societycreditcode links that supplier and fills the name
        // and persons as if it had been picked.
        bill.setFieldValue("number", "91B");
        assertEquals(beta.getPkValue(), supplierOf(bill));
        assertEquals("Beta", bill.getModel().getValue("name"));
        assertEquals(2, persons(bill).size());

        FormView other = open("srm_blackenterprise", null);
        // A name that matches no supplier leaves the link empty; a matching name links it.
        other.setFieldValue("name", "Nobody");
        assertNull(other.getModel().getValue("bdsupplier"));
        other.setFieldValue("name", "Acme");
        assertEquals(acme.getPkValue(), supplierOf(other));
    }

    @Test
    void releasingAnEnterpriseOpensTheReleaseBill() {
        FormView bill = open("srm_blackenterprise", null);
        bill.setFieldValue("bdsupplier", acme.getPkValue());
        // The bill is saved first so it has a primary key to be copied, as a string, into the
        // release bill's sourceblackbillid.
        bill.invokeOperation("save");
        bill.clickItem("tbmain", "bar_releaseblacklist");

        FormView release = bill.lastShownForm();
        assertEquals("srm_blackenterprise", release.getFormId());
        DynamicObject data = release.getModel().getDataEntity();
        assertEquals(String.valueOf(bill.getModel().getPKValue()), data.getString("sourceblackbillid"));
        assertEquals("Acme", data.getString("name"));
        assertEquals("Wang", data.getDynamicObjectCollection("entryentity_p").get(1).getString("pname"));
    }

    @Test
    void personBlacklistFillsRowsAndOpensItsReleaseBill() {
        FormView bill = open("srm_blackperson", null);
        bill.getModel().createNewEntryRow("entryentity_e");
        // The supplier is picked on an entry row only; with no persons yet, both Beta users come
        // through, including the one whose email repeats an Acme user's.
        bill.setFieldValue("bdsupplier_e", beta.getPkValue(), 0);
        assertEquals("Beta", bill.getModel().getValue("ename", 0));
        assertEquals("91B", bill.getModel().getValue("enumber", 0));
        assertEquals("[Zhao/150/wang@acme, Qian/151/qian@beta]", persons(bill).toString());

        bill.invokeOperation("save");
        bill.clickItem("tbmain", "bar_releaseblacklist");
        DynamicObject data = bill.lastShownForm().getModel().getDataEntity();
        assertEquals("srm_blackperson", bill.lastShownForm().getFormId());
        assertEquals(String.valueOf(bill.getModel().getPKValue()), data.getString("sourceblackbillid"));
        assertEquals(2, data.getDynamicObjectCollection("entryentity_p").size());
    }

    @Test
    void listReleasesOneRowAtATime() {
        // These rows are saved straight to the store with no persons, so the release bill is
        // checked only for its source id and name.
        DynamicObject first = Records.save("srm_blackenterprise", "name", "Acme", "bdsupplier", acme);
        DynamicObject second = Records.save("srm_blackenterprise", "name", "Beta", "bdsupplier", beta);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_blackenterprise");
        ListView list = (ListView) Host.open(p);

        // With two rows selected the release is refused with a notice and no form is shown.
        list.selectRows(first.getPkValue(), second.getPkValue());
        list.clickItem("toolbarap", "tbl_releaseblacklist");
        assertEquals("一次只能选择一条黑名单数据。", list.getNotifications().get(0));
        assertTrue(list.getShownForms().isEmpty());

        list.selectRows(second.getPkValue());
        list.clickItem("toolbarap", "tbl_releaseblacklist");
        DynamicObject data = list.lastShownForm().getModel().getDataEntity();
        assertEquals(String.valueOf(second.getPkValue()), data.getString("sourceblackbillid"));
        assertEquals("Beta", data.getString("name"));
    }
}
