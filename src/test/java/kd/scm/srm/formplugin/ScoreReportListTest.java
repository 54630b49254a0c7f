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

    private ListView select(DynamicObject... rpts) {
        ListView view = (ListView) list();
        Object[] pks = new Object[rpts.length];
        for (int i = 0; i < rpts.length; i++) {
            pks[i] = rpts[i].getPkValue();
        }
        view.selectRows(pks);
        return view;
    }

    private void summarise(DynamicObject rpt) {
        DynamicObject sum = Records.make("srm_scorerptsum", "billno", "SUM-" + rpt.getString("billno"));
        Records.row(sum, "entryentity", "rptid", rpt.getPkValue(), "rptbillno", rpt.getString("billno"));
        Store.save(sum);
    }

    @Test
    void listShowsAuditedReportsFromScoredOn() {
        data.report("R-3", "B");
        Store.get("srm_scorerpt", r2.getPkValue()).set("billstatus", "A");
        ListView view = (ListView) list();
        assertEquals(1, view.getRows().size());
        assertEquals("R-1", view.getRows().get(0).getString("billno"));
    }

    @Test
    void batchReviewSetsTheResultOnEverySelectedReport() {
        ListView view = select(r1, r2);
        view.clickItem("toolbarap", "tblreview");
        assertEquals("srm_reviewdy", view.lastShownForm().getFormId());
        assertTrue(MutexHelper.isLocked("srm_scorerpt", r2.getPkValue(), "review"));
        answer(view, "agree");
        assertEquals("E", stored(r1, "bizstatus"));
        assertEquals("E", stored(r2, "bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", r2.getPkValue(), "review"));

        DynamicObject r3 = data.report("R-3", "D");
        view = select(r3);
        view.clickItem("toolbarap", "tblreview");
        answer(view, "disagree");
        assertEquals("F", stored(r3, "bizstatus"));
    }

    @Test
    void reviewIsRefusedForWrongStatusOrSummarisedReports() {
        Store.get("srm_scorerpt", r2.getPkValue()).set("bizstatus", "E");
        ListView view = select(r1, r2);
        view.clickItem("toolbarap", "tblreview");
        assertEquals("以下内容不符合初审要求，请重选。\nR-2：只有已评分的评估报告才能进行初审。\n", view.getMessages().get(0));

        summarise(r1);
        view = select(r1);
        view.clickItem("toolbarap", "tblreview");
        assertEquals("R-1：已被评估报告汇总单引用，不允许直接初审。\n", view.getNotifications().get(0));
        view.clickItem("toolbarap", "tbldirectapprove");
        assertEquals("R-1：已被评估报告汇总单引用，不允许直接一键核准。\n", view.getNotifications().get(1));
        assertNull(view.lastShownForm());
    }

    @Test
    void batchApproveAgreedApprovesAndLetsTheGroupCalculate() {
        Store.get("srm_scorerpt", r1.getPkValue()).set("bizstatus", "E");
        Store.get("srm_scorerpt", r2.getPkValue()).set("bizstatus", "E");
        ListView view = select(r1, r2);
        view.clickItem("toolbarap", "tblapprove");
        assertEquals("srm_approvedy", view.lastShownForm().getFormId());
        answer(view, "agree");
        assertEquals("G", stored(r1, "bizstatus"));
        assertEquals("G", stored(r2, "bizstatus"));
        assertEquals("1", stored(data.group, "cansumcalculate"));

        view = select(data.report("R-3", "D"));
        view.clickItem("toolbarap", "tblapprove");
        assertEquals("以下内容不符合核准要求，请重选。\nR-3：只有初审通过的评估报告才能进行核准。\n", view.getMessages().get(0));
    }

    @Test
    void batchApproveRejectedMarksUnapproved() {
        Store.get("srm_scorerpt", r1.getPkValue()).set("bizstatus", "E");
        ListView view = select(r1);
        view.clickItem("toolbarap", "tblapprove");
        answer(view, "disagree");
        assertEquals("H", stored(r1, "bizstatus"));
        assertEquals("0", stored(data.group, "cansumcalculate"));
    }

    @Test
    void oneClickApproveRunsTheApproveExecution() {
        ListView view = select(r1, r2);
        view.clickItem("toolbarap", "tbldirectapprove");
        assertEquals("srm_directapprove", view.lastShownForm().getFormId());
        answer(view, "agree");
        assertEquals("G", stored(r1, "bizstatus"));
        assertEquals("G", stored(r2, "bizstatus"));
        assertFalse(MutexHelper.isLocked("srm_scorerpt", r1.getPkValue(), "directapprove"));
    }

    @Test
    void summaryApproveNeedsOnePlanScoredOrReviewedAndUnsummarisedReports() {
        ListView view = select(r1, r2);
        view.clickItem("toolbarap", "sumapprove");
        assertTrue(view.getNotifications().isEmpty());

        Store.get("srm_scorerpt", r2.getPkValue()).set("taskbillno", "P-2");
        view.clickItem("toolbarap", "sumapprove");
        assertEquals("只能对来源于同一绩效评估计划的报告进行汇总审批。", view.getNotifications().get(0));

        Store.get("srm_scorerpt", r2.getPkValue()).set("taskbillno", "P-1");
        Store.get("srm_scorerpt", r2.getPkValue()).set("bizstatus", "G");
        view.clickItem("toolbarap", "sumapprove");
        assertEquals("R-2：只有评估状态为“已评分”或“初审通过”的报告才能汇总审批。", view.getNotifications().get(1));

        summarise(r1);
        view = select(r1);
        view.clickItem("toolbarap", "sumapprove");
        assertEquals("R-1：已生成评估报告汇总单。", view.getNotifications().get(0));
    }
}
