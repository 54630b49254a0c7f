/*
 * Drives the score report list and its batch toolbar jobs: review, approve, direct approve,
 * terminate and summary approve. setUp builds two reports, R-1 and R-2, in status D under the same
 * plan. Each click goes through select, which opens a fresh list, ticks the given reports and
 * presses a toolbar item. Tests then answer the dialog that opened and check stored statuses,
 * mutex locks and refusal messages. A status change on a report is made in Store before the list
 * is opened, so the list's checks see it.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.ScoreReports.answer;
import static kd.scm.srm.formplugin.ScoreReports.list;
import static kd.scm.srm.formplugin.ScoreReports.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

/** The score report list (SrmScorerptList) and its batch jobs. */
class ScoreReportListTest {
    private ScoreReports data;
    private DynamicObject r1;
    private DynamicObject r2;

    @BeforeEach
    void setUp() {
        kd.bos.host.Host.signIn(1L, 100L);
        data = new ScoreReports();
        r1 = data.report("R-1", "D");
        r2 = data.report("R-2", "D");
    }

    /**
     * A new list each call means no earlier selection carries over; the view is returned so its
     * dialog can be answered.
     */
    private ListView select(String item, DynamicObject... rpts) {
        ListView view = (ListView) list();
        Object[] pks = new Object[rpts.length];
        for (int i = 0; i < rpts.length; i++) {
            pks[i] = rpts[i].getPkValue();
        }
        view.selectRows(pks);
        view.clickItem("toolbarap", item);
        return view;
    }

    /**
     * Changes the stored report in place, with no save or operation, so the list reads the new
     * value.
     */
    private void set(DynamicObject rpt, String field, String value) {
        Store.get("srm_scorerpt", rpt.getPkValue()).set(field, value);
    }

    @Test
    void listShowsAuditedReportsFromScoredOn() {
        // R-3 in B comes before scoring, and R-2 with billstatus A is not audited, so only R-1 is
        // listed.
        data.report("R-3", "B");
        set(r2, "billstatus", "A");
        ListView view = (ListView) list();
        assertEquals(1, view.getRows().size());
        assertEquals(r1.getPkValue(), view.getRows().get(0).getPkValue());
    }

    @Test
    void batchReviewSetsTheResultOnEverySelectedReport() {
        ListView view = select("tblreview", r1, r2);
        assertEquals("srm_reviewdy", view.lastShownForm().getFormId());
        // Every selected report is locked for review while the dialog is open, not just the first
        // one.
        assertTrue(MutexHelper.isLocked("srm_scorerpt", r2.getPkValue(), "review"));
        answer(view, "agree");
        assertEquals("E", stored(r2, "bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", r2.getPkValue(), "review"));

        DynamicObject r3 = data.report("R-3", "D");
        // Disagreeing in review stores F; agreeing stores E.
        answer(select("tblreview", r3), "disagree");
        assertEquals("F", stored(r3, "bizstatus"));
    }

    @Test
    void theDialogsResultGoesToTheReportsItOpenedForAfterTheSelectionChanges() {
        ListView view = select("tblreview", r1);
        // The selection changes after the dialog opened, but the answer still goes to R-1 only and
        // R-2 stays in D.
        view.selectRows(r2.getPkValue());
        answer(view, "agree");
        assertEquals("E", stored(r1, "bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", r1.getPkValue(), "review"));
        assertEquals("D", stored(r2, "bizstatus"));
    }

    @Test
    void refusedForWrongStatusOrSummarisedReports() {
        set(r2, "bizstatus", "E");
        ListView view = select("tblreview", r1, r2);
        // Only reports failing the status check are named; R-1 passes and is not listed.
        assertEquals("以下内容不符合初审要求，请重选。\nR-2：只有已评分的评估报告才能进行初审。\n", view.getMessages().get(0));

        DynamicObject sum = Records.make("srm_scorerptsum");
        // A summary bill row referencing R-1 blocks review, direct approve and summary approve
        // alike.
        Records.row(sum, "entryentity", "rptid", r1.getPkValue(), "rptbillno", "R-1");
        Store.save(sum);
        view = select("tblreview", r1);
        assertEquals("R-1：已被评估报告汇总单引用，不允许直接初审。\n", view.getNotifications().get(0));
        view.clickItem("toolbarap", "tbldirectapprove");
        assertEquals("R-1：已被评估报告汇总单引用，不允许直接一键核准。\n", view.getNotifications().get(1));
        view.clickItem("toolbarap", "sumapprove");
        assertEquals("R-1：已生成评估报告汇总单。", view.getNotifications().get(2));
        // With the summary refusal, no form is opened.
        assertNull(view.lastShownForm());
    }

    @Test
    void batchApproveApprovesOrRejects() {
        set(r1, "bizstatus", "E");
        set(r2, "bizstatus", "E");
        ListView view = select("tblapprove", r1, r2);
        answer(view, "agree");
        assertEquals("G", stored(r2, "bizstatus"));
        // Approving the plan's reports lets the group calculate, shown by its flag turning to "1".
        assertEquals("1", stored(data.group, "cansumcalculate"));

        DynamicObject r3 = data.report("R-3", "E");
        answer(select("tblapprove", r3), "disagree");
        assertEquals("H", stored(r3, "bizstatus"));
        view = select("tblapprove", data.report("R-4", "D"));
        // A report still in D is refused approve because it has not passed review.
        assertEquals("以下内容不符合核准要求，请重选。\nR-4：只有初审通过的评估报告才能进行核准。\n", view.getMessages().get(0));
    }

    @Test
    void terminateEndsTheTickedReports() {
        select("tblterminate", r1, r2);
        assertEquals("Z", stored(r1, "bizstatus"));
        assertEquals("Z", stored(r2, "cfmstatus"));
        // Both of the plan's reports are terminated, so the plan itself ends in Z.
        assertEquals("Z", stored(data.plan, "bizstatus"), "every report of the plan is terminated");
    }

    @Test
    void oneClickApproveRunsTheApproveExecution() {
        ListView view = select("tbldirectapprove", r1, r2);
        assertEquals("srm_directapprove", view.lastShownForm().getFormId());
        answer(view, "agree");
        assertEquals("G", stored(r2, "bizstatus"));
    }

    @Test
    void summaryApproveNeedsOnePlanAndStatusDOrE() {
        ListView view = select("sumapprove", r1, r2);
        // Two reports in D under plan P-1 pass the checks, so no notice appears.
        assertTrue(view.getNotifications().isEmpty());
        set(r2, "taskbillno", "P-2");
        view.clickItem("toolbarap", "sumapprove");
        // Reports are grouped by their taskbillno, so giving one a different plan number is
        // refused.
        assertEquals("只能对来源于同一绩效评估计划的报告进行汇总审批。", view.getNotifications().get(0));
        set(r2, "taskbillno", "P-1");
        set(r2, "bizstatus", "G");
        view.clickItem("toolbarap", "sumapprove");
        // After the plan number is restored, a report in G fails the D-or-E check.
        assertEquals("R-2：只有评估状态为“已评分”或“初审通过”的报告才能汇总审批。", view.getNotifications().get(1));
    }
}
