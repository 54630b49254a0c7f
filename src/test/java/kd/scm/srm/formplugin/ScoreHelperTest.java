/*
 * Tests the scorer's scoring form against the ScoreTasks fixtures. setUp stores task t1 for acme,
 * with a range line scored by me and a grade line scored by me and bob, and task t2 for beta, with
 * one range line. Both tasks are in business status "B". Rows sort with grade before range, so in
 * t1 row 0 is the grade line and row 1 is the range line, while the first stored entry is the
 * range line. open() shows the form by pkId and first brings up srm_scorequery, which query()
 * answers. Tests enter values, click toolbar items, and check the rows, the stored subentries via
 * sub and the messages.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.ScoreTasks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/** The scorer's scoring form (SrmScoreHelper). Rows sort by index number: the grade line (G) before the range line (Q). */
class ScoreHelperTest {
    private DynamicObject t1;
    private DynamicObject t2;

    @BeforeEach
    void setUp() {
        ScoreTasks.setUp();
        t1 = task("T-1", acme, "B");
        line(t1, range, me);
        line(t1, grade, me, bob);
        Store.save(t1);
        t2 = task("T-2", beta, "B");
        line(t2, range, me);
        Store.save(t2);
    }

    /**
     * Counts the rows in the scoring entry, which holds one row per task line the form currently
     * shows.
     */
    private static int rows(FormView form) {
        return form.getModel().getEntryRowCount("score_entry");
    }

    private static FormView open(Object pkId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_scorehelper");
        p.setCustomParam("pkId", pkId);
        return Host.open(p);
    }

    private static Object value(FormView form, String key, int row) {
        return form.getModel().getValue(key, row);
    }

    /**
     * Answers the query dialog with a score status and returns the parent form, so calls can be
     * chained.
     */
    private static FormView query(FormView form, String status) {
        FormView query = form.lastShownForm();
        assertEquals("srm_scorequery", query.getFormId());
        query.returnDataToParent(Collections.singletonMap("scorestatus", status));
        query.close();
        return form;
    }

    @Test
    void opensWithTheWorkbenchTasks() {
        FormView form = helper(t1, t2);
        // Two tasks give three rows (2 + 1), and the tree root "0" has one child per supplier. The
        // header shows the first task, and no values have been entered yet.
        assertEquals(3, rows(form));
        assertEquals(2, form.<TreeView>getControl("treeviewap").getNode("0").getChildren().size());
        assertEquals("T-1", form.getModel().getValue("billno_h"));
        assertNull(value(form, "value_a", 0));
    }

    @Test
    void opensTheQueryFormFirstAndQueriesAgain() {
        // Status "B" finds all three rows. Querying again with "D" finds none and shows a message.
        FormView form = query(open(null), "B");
        assertEquals(3, rows(form));
        form.clickItem("tbmain", "tblquery");
        query(form, "D");
        assertEquals(0, rows(form));
        assertEquals("未查找到符合条件的数据，请重新设置查询条件。", form.getMessages().get(0));
    }

    @Test
    void clickingASupplierShowsItsRowsAndHistory() {
        // An earlier finished task for beta, with value 70, should appear as history.
        DynamicObject old = task("T-0", beta, "D");
        DynamicObject entry = line(old, range, me);
        entry.set("indexscored", true);
        entry.getDynamicObjectCollection("subentry").get(0).set("value", dec(70));
        Store.save(old);
        FormView form = helper(t1, t2);
        TreeView tree = form.getControl("treeviewap");
        // Clicking beta shows only T-2's row and lists T-0 in the history. Clicking the root
        // brings back all three rows.
        tree.clickNode(String.valueOf(beta.getPkValue()));
        assertEquals("T-2", value(form, "billno_a", 0));
        assertEquals(1, rows(form));
        assertEquals("T-0", value(form, "billno_c", 0));
        tree.clickNode("0");
        assertEquals(3, rows(form));
    }

    @Test
    void clickingARowShowsItsRules() {
        // An attachment stored on the plan should appear when a row is clicked.
        AttachmentServiceHelper.upload("srm_evaplan", plan.getPkValue(), "attachmentpanel", Collections.singletonMap("name", "spec.pdf"));
        FormView form = helper(t1);
        // The range row shows its two rules and the value-range field. The grade row shows the
        // grade field ("A") and hides the value range.
        form.clickRow("score_entry", 1);
        assertEquals(1, form.<AttachmentPanel>getControl("attachmentpanelap").getAttachmentData().size());
        assertEquals(2, form.getModel().getEntryRowCount("rule_entry"));
        assertTrue(form.isVisible("valuefrom_b"));
        assertFalse(form.isVisible("accordance_b"));
        form.clickRow("score_entry", 0);
        assertEquals("A", value(form, "accordance_b", 0));
        assertTrue(form.isVisible("accordance_b"));
        assertFalse(form.isVisible("valuefrom_b"));
    }

    @Test
    void enteringAValueScoresTheRow() {
        FormView form = helper(t1);
        // The text is cut to two decimals, not rounded: 75.456 becomes 75.45, and the text field
        // is rewritten to match. The range rules give a score of 90, and the scorer score is also
        // 90 with veto "0".
        form.setFieldValue("valuetext_a", "75.456", 1);
        assertDec("75.45", value(form, "value_a", 1));
        assertEquals("75.45", form.getModel().getEntryRowEntity("score_entry", 1).getString("valuetext_a"));
        assertDec(90, value(form, "score_a", 1));
        assertDec(90, value(form, "scorerscore_a", 1));
        assertEquals("0", value(form, "scorerveto_a", 1));
    }

    @Test
    void valuesOutsideTheRulesOrNotNumbersAreRefused() {
        FormView form = helper(t1);
        // 150 is outside every rule, so it is refused, the value stays empty and the veto becomes
        // "9". A negative number gets a different notification.
        form.setFieldValue("valuetext_a", "150", 1);
        assertEquals("评估值无效，请重新输入。", form.getNotifications().get(0));
        assertNull(value(form, "value_a", 1));
        assertEquals("9", value(form, "scorerveto_a", 1));
        form.setFieldValue("valuetext_a", "-5", 1);
        assertTrue(form.getNotifications().contains("请输入正确的数值。"));
    }

    @Test
    void formulaAndDirectIndexesScoreFromTheValue() {
        DynamicObject formula = Store.get("srm_index", range.getPkValue());
        formula.set("isformula", true);
        // The range index becomes formula-based with x * 0.5 + (10 - 2), so 80 gives 40 + 8 = 48.
        formula.getDynamicObjectCollection("entryentity1").get(0).getDynamicObjectCollection("subentryentity1").get(1).set("formula1", "x * 0.5 + (10 - 2)");
        // Property "2" makes the grade index take the value directly: 33 scores 33. The scorer
        // score is 16.5 because the line is shared with bob (33 × 0.5).
        Store.get("srm_index", grade.getPkValue()).set("property", "2");
        FormView form = helper(t1);
        form.setFieldValue("valuetext_a", "80", 1);
        assertDec(48, value(form, "score_a", 1));
        form.setFieldValue("valuetext_a", "33", 0);
        assertDec(33, value(form, "score_a", 0));
        assertDec("16.5", value(form, "scorerscore_a", 0));
    }

    @Test
    void theQueryNarrowsTasksByDateAndThePlanOpenedWith() {
        // t1's bill date is on the filter's end day, so the range includes it and only t1's two
        // rows remain.
        Store.get("srm_score", t1.getPkValue()).set("billdate", java.sql.Date.valueOf("2024-01-15"));
        FormView form = open(null);
        Map<String, Object> filter = new HashMap<>();
        filter.put("datefrom", "2024-01-01");
        filter.put("dateto", "2024-01-15");
        form.lastShownForm().returnDataToParent(filter);
        form.lastShownForm().close();
        assertEquals(2, rows(form));
        // Opening with the plan's pk finds three rows. After the stored plan is renamed, the same
        // pk finds none.
        assertEquals(3, rows(open(plan.getPkValue())));
        Store.get("srm_evaplan", plan.getPkValue()).set("name", "Plan B");
        assertEquals(0, rows(open(plan.getPkValue())));
    }

    @Test
    void pickingAGradeScoresTheRow() {
        FormView form = helper(t1);
        form.clickRow("score_entry", 0);
        // The grade picker receives the index number "G". Picking the first grade gives "A", a
        // score of 95 and a scorer score of 47.5 (half, shared with bob).
        form.clickButton("accordance");
        FormView pick = form.lastShownForm();
        assertEquals("srm_selectaccordance", pick.getFormId());
        assertEquals("G", pick.getFormShowParameter().getCustomParams().get("number"));
        pick.returnDataToParent("accordanceindex0");
        pick.close();
        assertEquals("A", value(form, "accordance", 0));
        assertDec(95, value(form, "score_a", 0));
        assertDec("47.5", value(form, "scorerscore_a", 0));
        assertTrue(form.getNotifications().isEmpty());
    }

    @Test
    void saveKeepsADraftUnlessTheTaskHasAReport() {
        FormView form = helper(t1);
        form.setFieldValue("valuetext_a", "75", 1);
        // Save stores the value as a draft: scorersave is true and scorerscored is false.
        // Reopening shows "75.00".
        form.clickItem("tbmain", "tblsave");
        assertEquals("保存成功。", form.getNotifications().get(0));
        assertDec(75, sub(t1, 0, 0).getBigDecimal("value"));
        assertTrue(sub(t1, 0, 0).getBoolean("scorersave"));
        assertFalse(sub(t1, 0, 0).getBoolean("scorerscored"));
        assertEquals("75.00", helper(t1).getModel().getEntryRowEntity("score_entry", 1).getString("valuetext_a"));

        // Once the task is at "D" (a report exists), save does not write. The form refreshes to
        // zero rows and the stored 75 is kept.
        Store.get("srm_score", t1.getPkValue()).set("bizstatus", "D");
        form.setFieldValue("valuetext_a", "30", 1);
        form.clickItem("tbmain", "tblsave");
        assertEquals("检测到当前界面中有任务已生成报告，已自动刷新。", form.getMessages().get(0));
        assertEquals(0, rows(form));
        assertDec(75, sub(t1, 0, 0).getBigDecimal("value"));
    }

    @Test
    void submitWritesTheScoresAndRollsTheTaskUp() {
        FormView form = helper(t1);
        // Submitting with no value gives a message and writes nothing.
        form.clickItem("tbmain", "tblsubmit");
        assertEquals("没有符合条件的评分记录，请录入评估值。", form.getMessages().get(0));
        form.setFieldValue("valuetext_a", "75", 1);
        // With 75 on the range line, the line is marked scored with final score 45 and the task
        // moves to "C". The grade line is still open, so no report is made.
        form.clickItem("tbmain", "tblsubmit");
        assertEquals("评分提交成功，共1条评分记录。", form.getMessages().get(1));
        DynamicObject stored = Store.get("srm_score", t1.getPkValue());
        DynamicObject rangeLine = stored.getDynamicObjectCollection("entry").get(0);
        assertTrue(sub(t1, 0, 0).getBoolean("scorerscored"));
        assertTrue(rangeLine.getBoolean("indexscored"));
        assertDec(45, rangeLine.getBigDecimal("finalscore"));
        assertEquals("C", stored.getString("bizstatus"));
        assertNull(Store.get("srm_scorerpt", t1.getPkValue()));
    }

    @Test
    void submittingTheLastScoreMakesTheReport() {
        FormView form = helper(t2);
        // This is t2's only line. Submitting 50 finishes the task: the task and the report move to
        // "D", the report's sum is 25, and the finished task leaves the form.
        form.setFieldValue("valuetext_a", "50", 0);
        form.clickItem("tbmain", "tblsubmit");
        assertEquals("D", Store.get("srm_score", t2.getPkValue()).getString("bizstatus"));
        DynamicObject report = Store.get("srm_scorerpt", t2.getPkValue());
        assertEquals("D", report.getString("bizstatus"));
        assertDec(25, report.getBigDecimal("sumscore"));
        assertEquals(0, rows(form));
    }

    @Test
    void abstainHandsTheWeightToTheOtherScorers() {
        FormView form = helper(t1, t2);
        form.<TreeView>getControl("treeviewap").clickNode(String.valueOf(acme.getPkValue()));
        form.selectEntryRows("score_entry", 1);
        form.clickItem("tbmain", "bar_abstain");
        // Row 2 is the range line, where me is the only scorer, so abstaining is refused.
        assertEquals("第2行：您作为评估指标的唯一评委，无法放弃评分。", form.getNotifications().get(0));
        form.selectEntryRows("score_entry", 0);
        form.clickItem("tbmain", "bar_abstain");
        assertTrue(sub(t1, 1, 0).getBoolean("abstain"));
        assertEquals(0, sub(t1, 1, 0).getBigDecimal("scorerweight").signum());
        assertDec(100, sub(t1, 1, 1).getBigDecimal("scorerweight"));
        assertEquals(2, form.<TreeView>getControl("treeviewap").getNode("0").getChildren().size());
        assertTrue(form.getModel().getEntryRowEntity("score_entry", 0).getBoolean("abstain_a"));
    }

    @Test
    void transferHandsRowsToAnotherScorer() {
        FormView form = helper(t1);
        form.selectEntryRows("score_entry", 1);
        form.clickItem("tbmain", "bar_transfer");
        FormView dialog = form.lastShownForm();
        // transferinfo is the selected row's task pk and subentry pk joined by "-", the format the
        // transfer dialog reads.
        assertEquals(t1.getPkValue() + "-" + sub(t1, 0, 0).getPkValue(), dialog.getFormShowParameter().getCustomParams().get("transferinfo"));
        dialog.setFieldValue("newvalue", bob.getPkValue());
        dialog.clickButton("accept");
        assertEquals("评委转交成功。", form.getNotifications().get(0));
        // A successful transfer fires the transfer message event with the plan name in it and
        // removes the row from my form.
        String[] event = EventServiceHelper.fired().get(0);
        assertEquals("srm_scorertransfer_msg", event[0]);
        assertTrue(event[1].contains("Plan A"));
        assertEquals(1, rows(form));
    }

    @Test
    void overallEvaluationOpensOncePerTask() {
        FormView form = helper(t1);
        form.selectEntryRows("score_entry", 0);
        form.clickItem("tbmain", "tblsupeva");
        // The overall evaluation opens with the task number. Once an evaluation row by me exists
        // on the task, a second one is refused.
        assertEquals("T-1", form.lastShownForm().getFormShowParameter().getCustomParams().get("taskno"));
        Records.row(Store.get("srm_score", t1.getPkValue()), "entryentity", "evascorer", me);
        form.clickItem("tbmain", "tblsupeva");
        assertEquals("当前评估任务单号下已提交过供应商整体评价，请重新选择。", form.getNotifications().get(0));
    }

    @Test
    void myScoredRecordsOpenTheReport() {
        FormView form = helper(t1);
        form.clickItem("tbmain", "bar_scoredquery");
        assertEquals("srm_scoredquery_report", form.lastShownForm().getFormId());
        // The report is opened for the signed-in user's id.
        assertEquals(ME, (long) form.lastShownForm().getFormShowParameter().getCustomParams().get("userid"));
    }

    /**
     * Writes the CSV to the attachment file service and then starts the toolbar upload on that
     * path.
     */
    private static void upload(FormView form, String content) {
        FileServiceFactory.getAttachmentFileService().upload("/import.csv", content.getBytes(StandardCharsets.UTF_8));
        form.<Toolbar>getControl("tbmain").upload("/import.csv");
    }

    @Test
    void importLoadsAndSavesTheFileValues() {
        FormView form = helper(t1, t2);
        // Each CSV line is "subentryPk,value". The import narrows the form to the matching row,
        // scores 75 as 90 and saves it as a draft.
        upload(form, sub(t1, 0, 0).getPkValue() + ",75\n");
        assertEquals(1, rows(form));
        assertDec(90, value(form, "score_a", 0));
        assertDec(75, sub(t1, 0, 0).getBigDecimal("value"));
        assertTrue(sub(t1, 0, 0).getBoolean("scorersave"));
    }

    @Test
    void importOfUnknownRowsReopensTheQuery() {
        FormView form = query(open(null), "B");
        // An id that matches no subentry is rejected. Answering Yes opens the query form again,
        // which makes two shown forms.
        upload(form, "1,75\n");
        assertEquals("评分数据无效", form.getMessages().get(0));
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, form.getShownForms().size());
        assertEquals("srm_scorequery", form.lastShownForm().getFormId());
    }
}
