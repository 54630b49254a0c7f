/*
 * Checks the grade tab on a supplier form: which current grades it lists, which history rows it
 * builds, where the source links open, and that it empties once permission is gone. setUp grants
 * the grade right only on org East. It saves grade records meant to be left out by org, by enable
 * flag, by bill status, by age or by report status, beside the ones that must show. The single
 * test opens srm_supplier on a srm_supplierchg record whose supplier is master, walks the tab and
 * its links, clears permissions, and closes.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The grade tab of the supplier (SrmSupGradeTabEdit). */
class SupGradeTabTest {
    private DynamicObject org, category, gradeBill, report, supplier;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        org = Records.save("bos_org", "name", "East");
        DynamicObject hidden = Records.save("bos_org", "name", "West");
        // Only org gets the right, so the grade C record created under hidden must not appear.
        PermissionServiceHelper.grant(1L, "bd_suppliergrade", "47150e89000000ac", (Long) org.getPkValue());
        DynamicObject master = Records.save("bd_supplier", "name", "Acme", "masterid", 7001L);
        category = Records.save("bd_materialgroup", "name", "Steel");
        Date now = new Date();
        Date lastYear = KDDateUtils.addYears(now, -1);
        // This is the only grade that shows as current. Its source GE-1 is the billno of
        // gradeBill, which the hyperlink later opens.
        Records.save("bd_suppliergrade", "bdsupplier", master, "createorg", org, "enable", "1", "category", category,
                "evagrade", "A", "sourcetype", "A", "source", "GE-1");
        Records.save("bd_suppliergrade", "bdsupplier", master, "createorg", hidden, "enable", "1", "evagrade", "C");
        Records.save("bd_suppliergrade", "bdsupplier", master, "createorg", org, "enable", "0", "evagrade", "D");
        // GE-1 is last year's bill at status C and appears in history; GE-0 is three years old and
        // GE-2 is at status A, and neither appears.
        gradeBill = grades("GE-1", lastYear, "C", "A");
        grades("GE-0", KDDateUtils.addYears(now, -3), "C", "B");
        grades("GE-2", lastYear, "A", "B");
        DynamicObject scheme = Records.save("srm_scheme", "synsupgrade", true);
        // SR-1 is at bizstatus G, points to master through supplier_id and shows in history with
        // grade B. SR-2 is at bizstatus C and is never listed.
        report = Records.save("srm_scorerpt", "billno", "SR-1", "org", org, "supplier_id", master.getPkValue(), "bizstatus", "G", "scheme", scheme,
                "createtime", lastYear, "auditgrade", "B", "category", category);
        // Pairs SR-1 with a srm_score of the same id and billno.
        Records.save("srm_score", "id", report.getPkValue(), "billno", "SR-1");
        Records.save("srm_scorerpt", "billno", "SR-2", "org", org, "supplier", master, "bizstatus", "C", "scheme", scheme,
                "createtime", lastYear, "auditgrade", "D");
        supplier = Records.save("srm_supplierchg", "name", "Acme", "supplier", master);
    }

    private DynamicObject grades(String billno, Date created, String status, String grade) {
        DynamicObject bill = Records.make("bd_suppliergrade_enter", "billno", billno, "org", org, "billstatus", status,
                "createtime", created, "bdsupplier", Store.all("bd_supplier").get(0));
        Records.row(bill, "entryentity", "category", category, "evagrade", grade);
        return Store.save(bill);
    }

    @Test
    void gradeTabShowsCurrentAndRecentGradesAndOpensTheirSources() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_supplier");
        p.setPkId(supplier.getPkValue());
        FormView form = Host.open(p);
        form.selectTab("tabap", "supgradeinfo");
        // The tab is selected twice, yet the entries below hold one current row and two history
        // rows, not duplicates.
        form.selectTab("tabap", "supgradeinfo");

        DynamicObjectCollection current = form.getModel().getEntryEntity("supgradeentry");
        assertEquals(1, current.size());
        assertEquals("A", current.get(0).getString("grade_evagrade"));
        assertEquals("Steel", current.get(0).getDynamicObject("grade_category").getString("name"));
        DynamicObjectCollection history = form.getModel().getEntryEntity("historysupgradeentry");
        assertEquals(2, history.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject row = history.get(i);
            // Each history row is packed as source/sourcetype/grade/seq: GE-1 comes first with
            // type A, grade A and seq 1, then SR-1 with type B, grade B and seq 2.
            assertEquals(i == 0 ? "GE-1/A/A/1" : "SR-1/B/B/2", row.getString("hgrade_source") + "/" + row.getString("hgrade_sourcetype")
                    + "/" + row.getString("hgrade_evagrade") + "/" + row.get("seq"));
        }

        form.clickHyperlink("supgradeentry", "grade_source", 0);
        assertEquals("bd_suppliergrade_enter", form.lastShownForm().getFormId());
        assertEquals(gradeBill.getPkValue(), form.lastShownForm().getModel().getPKValue());
        form.clickHyperlink("historysupgradeentry", "hgrade_source", 1);
        assertEquals("srm_scorerpt", form.lastShownForm().getFormId());
        assertEquals(report.getPkValue(), form.lastShownForm().getModel().getPKValue());

        // Once permissions are cleared, reselecting the tab empties both entries; current is the
        // same collection object, so it empties in place.
        PermissionServiceHelper.clear();
        form.selectTab("tabap", "supgradeinfo");
        assertTrue(current.isEmpty());
        assertTrue(form.getModel().getEntryEntity("historysupgradeentry").isEmpty());

        // An edited name does not stop a user close: the form closes and raises no confirm.
        form.setFieldValue("name", "Acme Co");
        form.userClose();
        assertTrue(form.isClosed());
        assertTrue(form.getConfirms().isEmpty());
    }
}
