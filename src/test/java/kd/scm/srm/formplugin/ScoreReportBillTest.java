/*
 * Drives the score report bill form as a user would: it opens a report built by ScoreReports,
 * clicks toolbar items, answers dialogs and refreshes. It then checks model rows, control states,
 * notifications, mutex locks, fired events and stored records. setUp signs in, builds report R-1
 * in status D and opens it. Tests change the task or report behind the open view through Store and
 * then refresh or click to see how the form reacts. Every number asserted traces back to the
 * scorer rows that ScoreReports.report saves.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.ScoreReports.answer;
import static kd.scm.srm.formplugin.ScoreReports.bill;
import static kd.scm.srm.formplugin.ScoreReports.num;
import static kd.scm.srm.formplugin.ScoreReports.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.radar.RadarChart;
import kd.bos.form.chart.radar.RadarIndicator;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/** The score report bill (SrmScorerptEdit). */
class ScoreReportBillTest {
    /**
     * Fixture holding the users, indexes, plan and group behind the reports.
     */
    private ScoreReports data;
    private DynamicObject rpt;
    /**
     * Bill form opened on R-1; tests read and click through it.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        kd.bos.host.Host.signIn(1L, 100L);
        data = new ScoreReports();
        rpt = data.report("R-1", "D");
        view = bill("srm_scorerpt", rpt.getPkValue());
    }

    /**
     * Reads a row of any entry in the view's model, used for the class and type total entries.
     */
    private DynamicObject row(String entry, int row) {
        return view.getModel().getEntryEntity(entry).get(row);
    }

    @Test
    void openingBuildsScoreLinesTotalsAndState() {
        DynamicObjectCollection lines = view.getModel().getEntryEntity("entryentity");
        // Three lines: alice and bob on quality, and alice on the deduct index; bob's abstention
        // yields no line.
        assertEquals(3, lines.size(), "bob abstains on the deduct index");
        // 20 = alice's 80 × scorer weight 50% × index weight 50%.
        assertEquals("20", num(lines.get(0), "finalscore"));
        assertNull(lines.get(1).get("value"), "-1 shows blank");
        // The deduct index turns alice's 10 into a scorer score of -10, and -10 × 100% × 50% gives
        // -5.
        assertEquals("-5", num(lines.get(2), "finalscore"));
        assertEquals("-10", num(lines.get(2), "scorerscore"));
        // 30 = 20 + bob's 60 × 50% × 50% = 15, then - 5; bob's line counts toward the total
        // although its value shows blank.
        assertEquals("30", num(row("indexclassentry", 0), "indexclass_sumscore"));
        // Only one class sits under the type, so the type total equals the class total.
        assertEquals("30", num(row("indextypeentry", 0), "indextype_sumscore"));
        assertEquals("dtab", view.<Tab>getControl("status_tabap").getCurrentTab());
        assertTrue(view.<SplitContainer>getControl("splitcontainerap").isHidden(SplitDirection.right));
        assertTrue(view.isVisible("quickupdate"));
        // The read-only state: save is hidden and sumscore is locked until quick edit turns them
        // on.
        assertFalse(view.isVisible("barsave") || view.isEnabled("sumscore"));
    }

    @Test
    void vetoesZeroTheClassOrTheWholeType() {
        DynamicObject score = Store.get("srm_score", rpt.getPkValue());
        DynamicObject line = score.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0);
        // The task line is changed in place without saving it again; the refresh that follows
        // rebuilds the entries from it.
        line.set("scorerveto", "2");
        view.invokeOperation("refresh");
        // Veto "2" zeroes the class total.
        assertEquals("0", num(row("indexclassentry", 0), "indexclass_sumscore"));
        line.set("scorerveto", "4");
        view.invokeOperation("refresh");
        // Veto "4" leaves the class at 30 and zeroes the type total instead.
        assertEquals("30", num(row("indexclassentry", 0), "indexclass_sumscore"));
        assertEquals("0", num(row("indextypeentry", 0), "indextype_sumscore"));
    }

    @Test
    void reviewAndApproveOpenTheirFormsUnderALock() {
        view.clickItem("tbmain", "bar_review");
        assertEquals("srm_review", view.lastShownForm().getFormId());
        // Review holds a "review" lock on the report while its dialog is open, and answering
        // releases it.
        assertTrue(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "review"));
        answer(view, "agree");
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "review"));
        view.clickItem("tbmain", "bar_approve");
        // Approve is refused while the report is still in D, the status review has not passed yet.
        assertEquals("只有初审通过的评估报告才能进行核准。", view.getNotifications().get(0));

        // Moving the stored report to E is what lets approve open its dialog.
        Store.get("srm_scorerpt", rpt.getPkValue()).set("bizstatus", "E");
        view.clickItem("tbmain", "bar_approve");
        assertEquals("srm_approve", view.lastShownForm().getFormId());
        answer(view, "agree");
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "approve"));
        view.clickItem("tbmain", "bar_review");
        // Once out of D, review is refused.
        assertEquals("只有已评分的评估报告才能进行初审。", view.getNotifications().get(1));
        WorkflowServiceHelper.setInProcess(rpt.getPkValue(), true);
        view.clickItem("tbmain", "bar_review");
        // A report in workflow is refused review even before its status is checked.
        assertEquals("单据已在流程中流转，不能初审。", view.getNotifications().get(2));
    }

    @Test
    void directApproveAgreesOrRejects() {
        view.clickItem("tbmain", "bardirectapprove");
        // The report's evatype is handed to the dialog as a custom parameter.
        assertEquals(data.evatype.getPkValue(), view.lastShownForm().getFormShowParameter().getCustomParam("evatype"));
        answer(view, "agree");
        assertEquals("G", stored(rpt, "bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "directapprove"));
        view.clickItem("tbmain", "bardirectapprove");
        // A report already in G fails the check for D or E and is listed in the refusal message.
        assertEquals("以下内容不符合核准要求，请重选。\nR-1：只有已评分或初审通过的评估报告才能进行核准。\n", view.getMessages().get(0));

        DynamicObject other = data.report("R-2", "E");
        FormView second = bill("srm_scorerpt", other.getPkValue());
        second.clickItem("tbmain", "bardirectapprove");
        answer(second, "disagree");
        // Disagreeing in direct approve stores H, the same as a rejection.
        assertEquals("H", stored(other, "bizstatus"));
    }

    @Test
    void rescoreResetsTheScorersLinesOnce() {
        // Row 0 is alice's quality line.
        view.selectEntryRows("entryentity", 0);
        view.clickItem("tbmain", "bar_rescore");
        assertEquals("第1行指标退回重评成功。", view.getNotifications().get(0));
        DynamicObject score = Store.get("srm_score", rpt.getPkValue());
        DynamicObjectCollection subs = score.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry");
        // Only the selected scorer's line is reset; bob's line on the same index keeps its scored
        // flag.
        assertFalse(subs.get(0).getBoolean("scorerscored"));
        assertTrue(subs.get(1).getBoolean("scorerscored"));
        // The task and its plan both fall back to C when a line is sent back.
        assertEquals("C", score.getString("bizstatus"));
        assertEquals("C", stored(data.plan, "bizstatus"));
        List<String[]> fired = EventServiceHelper.fired();
        assertEquals("srm_scorerpt_msg_rescore", fired.get(0)[0]);
        // The rescore event carries the pk of the scorer whose line was sent back.
        assertTrue(fired.get(0)[1].contains("\"rptparam\":\"" + data.alice.getPkValue() + "\""));
        view.selectEntryRows("entryentity", 0);
        view.clickItem("tbmain", "bar_rescore");
        assertEquals("第1行指标已退回给对应评委重新评分，无需退回重评。", view.getNotifications().get(1));
        // A line that is already back with its scorer is refused, and no second event fires.
        assertEquals(1, fired.size());

        DynamicObject scene = Records.make("srm_evatype");
        // Giving the scene type this fixed pk makes the form refuse any rescoring with the on-site
        // review notice below.
        scene.setPkValue(725996484436451328L);
        DynamicObject stored = Store.get("srm_scorerpt", rpt.getPkValue());
        stored.set("evatype", Store.save(scene));
        stored.set("bizstatus", "H");
        view.invokeOperation("refresh");
        view.selectEntryRows("entryentity", 1);
        view.clickItem("tbmain", "bar_rescore");
        assertEquals("此报告关联现场评审单，不允许退回重评。请到源单重新下达评审任务。", view.getNotifications().get(2));
    }

    @Test
    void quickEditSavesUntilASummaryReferencesTheReport() {
        view.clickItem("tbmain", "quickupdate");
        // Quick edit shows the save button and unlocks sumscore.
        assertTrue(view.isVisible("barsave") && view.isEnabled("sumscore"));
        view.setFieldValue("sumscore", ScoreReports.dec(88));
        view.clickItem("tbmain", "barsave");
        // The stored sumscore comes back carrying ten decimal places.
        assertEquals("88.0000000000", stored(rpt, "sumscore"));
        assertFalse(view.isVisible("barsave"));
        view.invokeOperation("refresh");
        // The entry lines are built for display and are not saved, so refresh rebuilds the same
        // three.
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size(), "display lines are not saved");

        view.clickItem("tbmain", "quickupdate");
        DynamicObject sum = Records.make("srm_scorerptsum");
        Records.row(sum, "entryentity", "rptid", rpt.getPkValue());
        // Once a summary bill points at the report through rptid, quick save is refused and the
        // stored 88 stays.
        Store.save(sum);
        view.setFieldValue("sumscore", ScoreReports.dec(99));
        view.clickItem("tbmain", "barsave");
        assertEquals("R-1：已生成评估报告汇总单。", view.getNotifications().get(0));
        assertEquals("88.0000000000", stored(rpt, "sumscore"));
    }

    @Test
    void tabsRadarChartAndGradeLookup() {
        view.selectTab("tabap", "chartap");
        // The rescore button is disabled on the chart tab and enabled again on the index tab.
        assertFalse(view.isEnabled("bar_rescore"));
        RadarChart chart = view.getControl("radarchartap");
        RadarIndicator axis = chart.getRadarAxes().get(0).getIndicator().get(0);
        assertEquals("Quality", axis.getName());
        // 55.00 equals 100 × 50% + 10 × 50% for the two index scores.
        assertEquals("55.00", axis.getMax().toString());
        assertEquals("35.0000000000", chart.getRadarSeries().get(0).getData().get(0).getValue()[0].toString());
        view.selectTab("tabap", "indextab");
        assertTrue(view.isEnabled("bar_rescore"));

        Records.save("srm_grade", "name", "A", "evatype", data.evatype);
        Records.save("srm_grade", "name", "B", "evatype", Records.save("srm_evatype"));
        // Grade B belongs to another evaluation type, so the F7 filter leaves only grade A, the
        // one on the report's type.
        QFilter filter = ((ListShowParameter) view.openF7("calgrade").getFormShowParameter()).getListFilterParameter().getFilter();
        List<DynamicObject> grades = Query.heads("srm_grade", new QFilter[]{filter});
        assertEquals(1, grades.size());
        assertEquals("A", grades.get(0).getString("name"));
    }
}
