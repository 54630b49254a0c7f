/*
 * Checks which score tasks the list shows to user ME and what each toolbar button does with the
 * selected rows. setUp gives the four tasks distinct states: toScore (B, me and bob both open),
 * toModify (C, me's line already scored), scored (D, me alone) and others (B, bob only). The tests
 * open the list, select rows and click items, then read the notifications, the last shown form and
 * its custom parameters. rows and ids reduce both sides to sets of primary keys, so comparisons
 * ignore order.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.ScoreTasks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/** The scorer's workbench, a list of score tasks (SrmScorerWorkBenchList). */
class ScorerWorkBenchListTest {
    private DynamicObject toScore;
    private DynamicObject toModify;
    private DynamicObject scored;
    private DynamicObject others;

    @BeforeEach
    void setUp() {
        ScoreTasks.setUp();
        toScore = task("T-1", acme, "B");
        line(toScore, range, me, bob);
        Store.save(toScore);
        toModify = task("T-2", acme, "C");
        // Only subrow 0, the one for me, is flagged, so bob still has an open line on this task.
        line(toModify, range, me, bob).getDynamicObjectCollection("subentry").get(0).set("scorerscored", true);
        Store.save(toModify);
        scored = task("T-3", beta, "D");
        line(scored, range, me);
        Store.save(scored);
        others = task("T-4", beta, "B");
        // others has no line for me; it never appears in any listing, which shows the list keeps
        // only the current user's tasks.
        line(others, range, bob);
        Store.save(others);
    }

    private static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_score");
        return (ListView) Host.open(p);
    }

    private static Set<Object> rows(ListView list) {
        Set<Object> ids = new HashSet<>();
        list.getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    private static Set<Object> ids(DynamicObject... tasks) {
        Set<Object> ids = new HashSet<>();
        Arrays.stream(tasks).forEach(t -> ids.add(t.getPkValue()));
        return ids;
    }

    @Test
    void listsMyTasksByMyStatus() {
        ListView list = list();
        assertEquals(ids(toScore, toModify, scored), rows(list));
        assertTrue(list.isEnabled("transfer") && list.isEnabled("tbltoscore") && list.isEnabled("tblqueryreport"));
        // Each mytaskstatus value keeps the tasks whose bizstatus matches: B gives toScore, C
        // gives toModify and D gives scored.
        list.setFilterValues("mytaskstatus", "B");
        assertEquals(ids(toScore), rows(list));
        // Button states follow the filter: B alone disables tblqueryscorerpt, D alone disables
        // tbltoscore, and B with D disables transfer.
        assertFalse(list.isEnabled("tblqueryscorerpt"));
        list.setFilterValues("mytaskstatus", "C");
        assertEquals(ids(toModify), rows(list));
        list.setFilterValues("mytaskstatus", "D");
        assertEquals(ids(scored), rows(list));
        assertFalse(list.isEnabled("tbltoscore"));
        list.setFilterValues("mytaskstatus", "B", "D");
        assertEquals(ids(toScore, scored), rows(list));
        assertFalse(list.isEnabled("transfer"));
    }

    @Test
    void toScoreOpensTheScoringFormWithTheTasks() {
        ListView list = list();
        list.selectRows(scored.getPkValue());
        list.clickItem("toolbarap", "tbltoscore");
        assertEquals("您选择的任务已全部评分，请重新选择。", list.getNotifications().get(0));
        // A mixed selection opens the form, and taskbillnos carries both ids in selection order.
        // score_entry still gets a single row, because only toScore has an open line for me.
        list.selectRows(toScore.getPkValue(), scored.getPkValue());
        list.clickItem("toolbarap", "tbltoscore");
        FormView form = list.lastShownForm();
        assertEquals("srm_scorehelper_inh", form.getFormId());
        assertEquals(toScore.getPkValue() + "," + scored.getPkValue(), form.getFormShowParameter().getCustomParams().get("taskbillnos"));
        assertEquals(1, form.getModel().getEntryRowCount("score_entry"));
    }

    @Test
    void overallEvaluationOpensForATaskStillToScore() {
        ListView list = list();
        list.selectRows(scored.getPkValue());
        list.clickItem("toolbarap", "tblsupeva");
        assertEquals("任务已结束，无法进行整体评价。", list.getNotifications().get(0));
        // The parameter is the task's billno, T-1, not its primary key.
        list.selectRows(toScore.getPkValue());
        list.clickItem("toolbarap", "tblsupeva");
        assertEquals("srm_supoveralleva", list.lastShownForm().getFormId());
        assertEquals("T-1", list.lastShownForm().getFormShowParameter().getCustomParams().get("taskno"));
    }

    @Test
    void planReportOpensOnceThePlanIsDone() {
        ListView list = list();
        list.selectRows(scored.getPkValue());
        list.clickItem("toolbarap", "tblqueryreport");
        assertEquals("任务对应的评估计划尚未达成“已核准”状态，无法查看报表。", list.getNotifications().get(0));
        // This changes the stored plan, which setUp saved at E, to F without reopening the list.
        // The same selection then opens the report with the plan id as a string.
        Store.get("srm_evaplan", plan.getPkValue()).set("bizstatus", "F");
        list.clickItem("toolbarap", "tblqueryreport");
        assertEquals("srm_evaplanreport", list.lastShownForm().getFormId());
        assertEquals(String.valueOf(plan.getPkValue()), list.lastShownForm().getFormShowParameter().getCustomParams().get("evplanIdStr"));
    }

    @Test
    void myScoredTasksOpenTheReport() {
        ListView list = list();
        list.clickItem("toolbarap", "tblquerymyscored");
        assertEquals("srm_scoredquery_report", list.lastShownForm().getFormId());
        assertEquals(ME, (long) list.lastShownForm().getFormShowParameter().getCustomParams().get("userid"));
    }

    @Test
    void scoreReportNeedsTheQueryRightAndAScoredTask() {
        Records.save("bos_org", "id", 100L, "number", "100", "fispurchase", "1");
        // The report is saved under the same id as the scored task, and it points to the plan
        // through taskbillid.
        Records.save("srm_scorerpt", "id", scored.getPkValue(), "billno", "T-3", "bizstatus", "D", "taskbillid", plan.getPkValue());
        ListView list = list();
        list.selectRows(scored.getPkValue());
        list.clickItem("toolbarap", "tblqueryscorerpt");
        assertEquals("没有该评估组织的评估报告查询权限。", list.getNotifications().get(0));
        PermissionServiceHelper.grant(ME, "srm_scorerpt", "47150e89000000ac", 100L);
        // After the grant, toScore has no report, so a second notification appears at index 1,
        // while scored opens its report.
        list.selectRows(toScore.getPkValue());
        list.clickItem("toolbarap", "tblqueryscorerpt");
        assertEquals("此任务尚未出报告，请等待该任务中的所有评委完成评分后再试。", list.getNotifications().get(1));
        list.selectRows(scored.getPkValue());
        list.clickItem("toolbarap", "tblqueryscorerpt");
        assertEquals("srm_scorerpt", list.lastShownForm().getFormId());
        assertEquals("T-3", list.lastShownForm().getModel().getValue("billno"));
    }

    @Test
    void transferHandsMyOpenLinesToAnotherScorer() {
        ListView list = list();
        list.selectRows(toModify.getPkValue());
        list.clickItem("toolbarap", "transfer");
        assertEquals("您选择的任务已全部评分，请重新选择。", list.getNotifications().get(0));
        list.selectRows(toScore.getPkValue());
        list.clickItem("toolbarap", "transfer");
        FormView dialog = list.lastShownForm();
        // transferinfo is the task key, a dash and the key of me's open subrow. On toScore that is
        // subrow 0, because line listed me first.
        assertEquals(toScore.getPkValue() + "-" + sub(toScore, 0, 0).getPkValue(), dialog.getFormShowParameter().getCustomParams().get("transferinfo"));
        dialog.setFieldValue("newvalue", bob.getPkValue());
        dialog.clickButton("accept");
        assertEquals("评委转交成功。", list.getNotifications().get(1));
        assertEquals("srm_scorertransfer_msg", EventServiceHelper.fired().get(0)[0]);
        // Once me's only line on toScore goes to bob, the task drops out of the list.
        assertEquals(ids(toModify, scored), rows(list));
    }
}
