/*
 * Drives the score report summary bill, which lists several reports as rows and shows the score
 * lines of one report at a time. setUp builds a summary with rows R-1 and R-2, each pointing at
 * its own report, and opens it. Clicking a summary row swaps the lines to that report, and save
 * and refresh keep the clicked row. The improve button pushes reports into improve bills and opens
 * what it created.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.ScoreReports.bill;
import static kd.scm.srm.formplugin.ScoreReports.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The score report summary (SrmScoreRptSumEdit). */
class ScoreReportSumTest {
    private ScoreReports data;
    private FormView view;

    @BeforeEach
    void setUp() {
        kd.bos.host.Host.signIn(1L, 100L);
        data = new ScoreReports();
        // Order numbers follow the billno-PO form, so the shown lines reveal which report is
        // loaded.
        DynamicObject sum = Records.make("srm_scorerptsum", "billno", "SUM-1", "billstatus", "A");
        for (String billno : new String[]{"R-1", "R-2"}) {
            Records.row(sum, "entryentity", "rptid", data.report(billno, "D").getPkValue(), "rptbillno", billno, "bizbillno", billno + "-PO");
        }
        view = bill("srm_scorerptsum", Store.save(sum).getPkValue());
    }

    /**
     * The lines of the report for the clicked summary row, rebuilt whenever the clicked row
     * changes.
     */
    private DynamicObjectCollection lines() {
        return view.getModel().getEntryEntity("rwentryentity");
    }

    @Test
    void linesFollowTheClickedReportThroughSave() {
        // Same numbers as on the report bill, since both reports share the fixture's scorer rows.
        assertEquals(3, lines().size(), "bob abstains on the deduct index");
        assertEquals("R-1-PO", lines().get(0).getString("rwbizbillno"));
        assertEquals("20", num(lines().get(0), "finalscore"));
        assertEquals("-5", num(lines().get(2), "finalscore"));
        assertEquals("-10", num(lines().get(2), "scorerscore"));
        assertEquals("ACME", lines().get(0).getString("rwsupplier.name"));
        // The category field is hidden and the business bill number field is shown.
        assertFalse(view.isVisible("category"));
        assertTrue(view.isVisible("bizbillno"));

        view.clickRow("entryentity", 1);
        assertEquals("R-2-PO", lines().get(0).getString("rwbizbillno"));
        assertEquals(3, lines().size());
        view.clickItem("tbmain", "bar_save");
        view.invokeOperation("refresh");
        // The clicked row survives save and refresh, so the lines still belong to R-2.
        assertEquals("R-2-PO", lines().get(0).getString("rwbizbillno"));
        assertEquals(3, lines().size());
    }

    @Test
    void aClickedRowPastTheReloadedRowsFallsBackToTheFirst() {
        view.clickRow("entryentity", 1);
        DynamicObject sum = Store.load("srm_scorerptsum", view.getModel().getPKValue());
        // Row 1 is removed behind the view, so the remembered clicked row no longer exists after
        // the refresh.
        sum.getDynamicObjectCollection("entryentity").remove(1);
        Store.save(sum);
        view.invokeOperation("refresh");
        assertEquals("R-1-PO", lines().get(0).getString("rwbizbillno"));
    }

    @Test
    void improvePushesTheSelectedReportsAndOpensTheNewBills() {
        view.clickRow("entryentity", 1);
        view.clickItem("tbmain", "improve");
        FormView improve = view.lastShownForm();
        assertEquals("srm_improve", improve.getFormId());
        // Pushed from the clicked row, the improve bill takes R-2 as its source bill and its
        // supplier.
        assertEquals("R-2", improve.getModel().getDataEntity().getString("srcbillno"));
        assertEquals("ACME", improve.getModel().getDataEntity().getString("supplier.name"));

        // Passed no row indexes; the click that follows makes two more improve bills, three with
        // the first.
        view.selectEntryRows("entryentity");
        view.clickItem("tbmain", "improve");
        assertEquals(3, Store.all("srm_improve").size());
        // The two newly created bills open in a list.
        assertEquals(2, ((ListView) view.lastShownForm()).getRows().size());
    }
}
