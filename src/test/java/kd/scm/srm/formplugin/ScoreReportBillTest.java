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
    private ScoreReports data;

    @BeforeEach
    void setUp() {
        kd.bos.host.Host.signIn(1L, 100L);
        data = new ScoreReports();
    }

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    @Test
    void openingBuildsScoreLinesTotalsAndState() {
        FormView view = bill("srm_scorerpt", data.report("R-1", "D").getPkValue());

        DynamicObjectCollection lines = rows(view, "entryentity");
        assertEquals(3, lines.size(), "bob abstains on the deduct index");
        assertEquals("20", num(lines.get(0), "finalscore"));
        assertNull(lines.get(1).get("value"), "-1 shows blank");
        assertEquals("-5", num(lines.get(2), "finalscore"));
        assertEquals("-10", num(lines.get(2), "scorerscore"));
        DynamicObject cls = rows(view, "indexclassentry").get(0);
        assertEquals("30", num(cls, "indexclass_sumscore"));
        assertEquals(1, rows(view, "indextypeentry").size());
        assertEquals("30", num(rows(view, "indextypeentry").get(0), "indextype_sumscore"));

        assertEquals("dtab", view.<Tab>getControl("status_tabap").getCurrentTab());
        assertTrue(view.<SplitContainer>getControl("splitcontainerap").isHidden(SplitDirection.right));
        assertTrue(view.isVisible("quickupdate"));
        assertFalse(view.isVisible("barsave"));
        assertFalse(view.isEnabled("sumscore"));
    }

    @Test
    void vetoAndFloorZeroTheTotals() {
        DynamicObject rpt = data.report("R-1", "D");
        DynamicObject score = Store.load("srm_score", rpt.getPkValue());
        score.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0).set("scorerveto", "2");
        Store.save(score);
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        assertEquals("0", num(rows(view, "indexclassentry").get(0), "indexclass_sumscore"), "class veto");
        assertEquals("30", num(rows(view, "indexclassentry").get(0), "indexclass_finalscore"));

        score.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0).set("scorerveto", "4");
        Store.save(score);
        view.invokeOperation("refresh");
        assertEquals("0", num(rows(view, "indextypeentry").get(0), "indextype_sumscore"), "veto of the whole bill");
        assertEquals("30", num(rows(view, "indexclassentry").get(0), "indexclass_sumscore"));
    }

    @Test
    void reviewOpensTheReviewFormUnderALockAndRefusesWrongStatusOrWorkflow() {
        DynamicObject rpt = data.report("R-1", "D");
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        view.clickItem("tbmain", "bar_review");
        assertEquals("srm_review", view.lastShownForm().getFormId());
        assertTrue(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "review"));
        answer(view, "agree");
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "review"));

        WorkflowServiceHelper.setInProcess(rpt.getPkValue(), true);
        view.clickItem("tbmain", "bar_review");
        assertEquals("单据已在流程中流转，不能初审。", view.getNotifications().get(0));
        WorkflowServiceHelper.setInProcess(rpt.getPkValue(), false);
        view.clickItem("tbmain", "bar_approve");
        assertEquals("只有初审通过的评估报告才能进行核准。", view.getNotifications().get(1));
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void approveOpensTheApproveFormAndRefusesAnUnreviewedReport() {
        DynamicObject rpt = data.report("R-1", "E");
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        view.clickItem("tbmain", "bar_review");
        assertEquals("只有已评分的评估报告才能进行初审。", view.getNotifications().get(0));
        view.clickItem("tbmain", "bar_approve");
        assertEquals("srm_approve", view.lastShownForm().getFormId());
        answer(view, "agree");
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "approve"));
    }

    @Test
    void directApproveAgreesOrRejectsAndRefusesAnApprovedReport() {
        DynamicObject rpt = data.report("R-1", "D");
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        view.clickItem("tbmain", "bardirectapprove");
        FormView dialog = view.lastShownForm();
        assertEquals("srm_directapprove", dialog.getFormId());
        assertEquals(data.evatype.getPkValue(), dialog.getFormShowParameter().getCustomParam("evatype"));
        answer(view, "agree");
        assertEquals("G", stored(rpt, "bizstatus"));
        assertEquals("G", view.getModel().getValue("bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", rpt.getPkValue(), "directapprove"));

        view.clickItem("tbmain", "bardirectapprove");
        assertEquals("以下内容不符合核准要求，请重选。\nR-1：只有已评分或初审通过的评估报告才能进行核准。\n", view.getMessages().get(0));

        DynamicObject other = data.report("R-2", "E");
        FormView second = bill("srm_scorerpt", other.getPkValue());
        second.clickItem("tbmain", "bardirectapprove");
        answer(second, "disagree");
        assertEquals("H", stored(other, "bizstatus"));
    }

    @Test
    void rescoreResetsTheScorersLinesOnceAndNotForSceneReportsRejected() {
        DynamicObject rpt = data.report("R-1", "D");
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        view.selectEntryRows("entryentity", 0);
        view.clickItem("tbmain", "bar_rescore");

        assertEquals("第1行指标退回重评成功。", view.getNotifications().get(0));
        DynamicObject score = Store.get("srm_score", rpt.getPkValue());
        DynamicObject line = score.getDynamicObjectCollection("entry").get(0);
        assertFalse(line.getDynamicObjectCollection("subentry").get(0).getBoolean("scorerscored"));
        assertTrue(line.getDynamicObjectCollection("subentry").get(1).getBoolean("scorerscored"));
        assertEquals("9", line.getString("veto"));
        assertEquals("C", score.getString("bizstatus"));
        assertEquals("C", stored(data.plan, "bizstatus"));
        List<String[]> fired = EventServiceHelper.fired();
        assertEquals("srm_scorerpt_msg_rescore", fired.get(0)[0]);
        assertTrue(fired.get(0)[1].contains("\"rptparam\":\"" + data.alice.getPkValue() + "\""));

        view.selectEntryRows("entryentity", 0);
        view.clickItem("tbmain", "bar_rescore");
        assertEquals("第1行指标已退回给对应评委重新评分，无需退回重评。", view.getNotifications().get(1));
        assertEquals(1, fired.size());

        DynamicObject scene = Records.make("srm_evatype", "name", "scene");
        scene.setPkValue(725996484436451328L);
        Store.save(scene);
        DynamicObject rejected = data.report("R-2", "H");
        Store.get("srm_scorerpt", rejected.getPkValue()).set("evatype", scene);
        FormView other = bill("srm_scorerpt", rejected.getPkValue());
        other.selectEntryRows("entryentity", 1);
        other.clickItem("tbmain", "bar_rescore");
        assertEquals("此报告关联现场评审单，不允许退回重评。请到源单重新下达评审任务。", other.getNotifications().get(0));
    }

    @Test
    void quickEditSavesUntilASummaryReferencesTheReport() {
        DynamicObject rpt = data.report("R-1", "D");
        FormView view = bill("srm_scorerpt", rpt.getPkValue());
        view.clickItem("tbmain", "quickupdate");
        assertTrue(view.isVisible("barsave"));
        assertTrue(view.isEnabled("sumscore"));
        view.setFieldValue("sumscore", ScoreReports.dec(88));
        view.clickItem("tbmain", "barsave");
        assertEquals("88", stored(rpt, "sumscore"));
        assertFalse(view.isVisible("barsave"));
        view.invokeOperation("refresh");
        assertEquals(3, rows(view, "entryentity").size(), "display lines are not saved");

        view.clickItem("tbmain", "quickupdate");
        DynamicObject sum = Records.make("srm_scorerptsum", "billno", "SUM-1");
        Records.row(sum, "entryentity", "rptid", rpt.getPkValue(), "rptbillno", "R-1");
        Store.save(sum);
        view.setFieldValue("sumscore", ScoreReports.dec(99));
        view.clickItem("tbmain", "barsave");
        assertEquals("R-1：已生成评估报告汇总单。", view.getNotifications().get(0));
        assertEquals("88", stored(rpt, "sumscore"));
        view.clickItem("tbmain", "quickupdate");
        assertEquals(2, view.getNotifications().size());
    }

    @Test
    void tabsDriveRescoreButtonAndRadarChartAndGradeLookupFollowsEvaluationType() {
        FormView view = bill("srm_scorerpt", data.report("R-1", "D").getPkValue());
        view.selectTab("tabap", "chartap");
        assertFalse(view.isEnabled("bar_rescore"));
        RadarChart chart = view.getControl("radarchartap");
        List<RadarIndicator> axes = chart.getRadarAxes().get(0).getIndicator();
        assertEquals("Quality", axes.get(0).getName());
        assertEquals("55", ScoreReports.dec(axes.get(0).getMax()).stripTrailingZeros().toPlainString());
        assertEquals("35", ScoreReports.dec(chart.getRadarSeries().get(0).getData().get(0).getValue()[0]).stripTrailingZeros().toPlainString());
        view.selectTab("tabap", "indextab");
        assertTrue(view.isEnabled("bar_rescore"));

        Records.save("srm_grade", "name", "A", "evatype", data.evatype);
        Records.save("srm_grade", "name", "B", "evatype", Records.save("srm_evatype", "name", "yearly"));
        QFilter filter = ((ListShowParameter) view.openF7("calgrade").getFormShowParameter()).getListFilterParameter().getFilter();
        assertEquals("A", Query.heads("srm_grade", new QFilter[]{filter}).get(0).getString("name"));
        assertEquals(1, Query.heads("srm_grade", new QFilter[]{filter}).size());
    }
}
