/*
 * Runs the terminate, audit-accept ("auditacc") and reject operations on score reports through
 * OperationServiceHelper, then reads the stored bills back to see what each operation wrote. Each
 * test saves a group plan whose cansumcalculate flag starts at "0", hangs plans under it and saves
 * reports under those plans, each report sharing its pk with a score task left in status D. The
 * assertions cover three levels: the report's own status fields, its plan's bizstatus, and whether
 * the group's flag turned to "1".
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The terminate and approve operations of score reports (SrmScoreEndOp, SrmScorerptApproveOp). */
class ScoreOperationsTest {
    /**
     * Group every plan of a test points at through groupevaplanno; only its cansumcalculate flag
     * is asserted.
     */
    private DynamicObject group;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        // Saved fresh for each test with the flag at "0", so a "1" afterwards can only have come
        // from the operation under test.
        group = Records.save("srm_groupevaplan", "billno", "G-1", "cansumcalculate", "0");
    }

    private DynamicObject plan(String status) {
        // The plan refers to the group by its id value rather than by the object.
        return Records.save("srm_evaplan", "bizstatus", status, "groupevaplanno", Records.id(group));
    }

    /** A report and, under its pk, its score task left in D as scoring leaves it. */
    private DynamicObject report(DynamicObject plan, String status) {
        // The task is saved first so the report below can be stored under the very same pk.
        Object pk = Records.save("srm_score", "bizstatus", "D", "taskbillid", Records.id(plan)).getPkValue();
        return Records.save("srm_scorerpt", "id", pk, "billno", "R", "billstatus", "B", "bizstatus", status, "taskbillid", Records.id(plan));
    }

    /**
     * Reads the stored record again rather than the object in hand, so the assertion sees what the
     * operation persisted.
     */
    private String stored(DynamicObject obj, String field) {
        return Store.get(obj.getDataEntityType().getName(), obj.getPkValue()).getString(field);
    }

    @Test
    void terminateEndsReportsAndPlanAndLetsTheGroupCalculate() {
        // A plan already in G with a report in G gives the group one approved report, which the
        // group flag needs before it can turn to "1".
        DynamicObject done = plan("G");
        report(done, "G");
        DynamicObject running = plan("E");
        // The only report of the running plan, so terminating it leaves that plan with nothing
        // still open.
        DynamicObject rpt = report(running, "D");

        OperationResult result = OperationServiceHelper.executeOperate("terminate", "srm_scorerpt", new Object[]{rpt.getPkValue()}, null);

        assertTrue(result.isSuccess());
        assertEquals("Z", stored(rpt, "cfmstatus"));
        assertEquals("Z", stored(rpt, "bizstatus"));
        assertEquals("Z", stored(running, "bizstatus"));
        // With one plan in G and the other now in Z, no plan is left in progress, so the group may
        // calculate.
        assertEquals("1", stored(group, "cansumcalculate"));
    }

    @Test
    void terminateApprovesThePlanWhenItsOtherReportIsApproved() {
        DynamicObject p = plan("E");
        // The plan's other report is already approved, so after the terminate the plan ends as G
        // rather than Z.
        report(p, "G");
        DynamicObject rpt = report(p, "D");
        OperationServiceHelper.executeOperate("terminate", "srm_scorerpt", new Object[]{rpt.getPkValue()}, null);
        assertEquals("G", stored(p, "bizstatus"));
    }

    @Test
    void terminateLeavesTheGroupWhileAPlanIsNotStartedOrNoReportIsApproved() {
        // A plan still in B keeps the group flag at "0" even after the other plan's report is
        // terminated.
        DynamicObject waiting = plan("B");
        DynamicObject rpt = report(plan("E"), "D");
        OperationServiceHelper.executeOperate("terminate", "srm_scorerpt", new Object[]{rpt.getPkValue()}, null);
        assertEquals("0", stored(group, "cansumcalculate"));

        // Once the waiting plan is gone, every plan holds only terminated reports and none
        // approved, so the flag still stays "0".
        Store.delete("srm_evaplan", waiting.getPkValue());
        DynamicObject other = report(plan("E"), "D");
        OperationServiceHelper.executeOperate("terminate", "srm_scorerpt", new Object[]{other.getPkValue()}, null);
        assertEquals("0", stored(group, "cansumcalculate"), "all reports Z, none G");
    }

    @Test
    void approveSetsReportAndPlanAndGroup() {
        DynamicObject p = plan("F");
        // Status E is what review passes a report to; auditacc moves it to G and carries the plan
        // and group with it.
        DynamicObject rpt = report(p, "E");

        OperationResult result = OperationServiceHelper.executeOperate("auditacc", "srm_scorerpt", new Object[]{rpt.getPkValue()}, null);

        assertTrue(result.isSuccess());
        assertEquals("G", stored(rpt, "bizstatus"));
        assertEquals("G", stored(p, "bizstatus"));
        assertEquals("1", stored(group, "cansumcalculate"));
    }

    @Test
    void rejectSetsUnapprovedAndWaitsForEveryReport() {
        DynamicObject p = plan("F");
        DynamicObject rpt = report(p, "E");
        // A second pending report in E under the same plan is why the plan stays in F after the
        // first report is rejected.
        report(p, "E");

        OperationServiceHelper.executeOperate("reject", "srm_scorerpt", new Object[]{rpt.getPkValue()}, null);

        assertEquals("H", stored(rpt, "bizstatus"));
        assertEquals("F", stored(p, "bizstatus"));
        assertFalse("1".equals(stored(group, "cansumcalculate")));
    }
}
