/*
 * Opens the scene exam bill through the host, either new or saved, and drives it as a user would
 * by setting fields, opening lookups, clicking toolbar items and invoking operations. It then
 * checks the resulting rows, tips and stored records. setUp builds one scheme that every test can
 * load: a scored index (scoretype 1), an info index (scoretype 9), and scorer rows, one with no
 * index class and two sharing the class incoming with weights 60 and 40. Tips are read from the
 * newest notification, so each check sees the outcome of the step just taken.
 */
package kd.scm.srm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.srm.formplugin.Records;

/** The scene exam bill (SrmSceneExamOnlineEvaScoreEdit). */
class SrmSceneExamOnlineEvaScoreEditTest {
    private DynamicObject alice;
    private DynamicObject bob;
    private DynamicObject type;
    private DynamicObject cls;
    private DynamicObject index;
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        alice = Records.save("bos_user", "name", "alice");
        bob = Records.save("bos_user", "name", "bob");
        type = Records.save("srm_indexclass", "name", "quality");
        cls = Records.save("srm_indexclass", "name", "incoming");
        DynamicObject docs = Records.save("srm_indexclass", "name", "docs");
        index = Records.save("srm_index", "scoretype", "1", "indextype", type, "indexclass", cls);
        DynamicObject info = Records.save("srm_index", "scoretype", "9", "indextype", docs, "indexclass", docs);
        scheme = Records.make("srm_scheme", "istypescorer", false);
        Records.row(scheme, "entryentity", "index", index, "weight", new BigDecimal(60));
        Records.row(scheme, "entryentity", "index", info, "weight", new BigDecimal(40));
        Records.row(scheme, "entry_scorer", "indexclass", cls, "scorer", alice, "scorerweight", new BigDecimal(60));
        // A scorer row without an index class; loading the scheme is expected to leave it out, so
        // only two scorer rows appear.
        Records.row(scheme, "entry_scorer", "indexclass", null, "scorer", bob, "scorerweight", new BigDecimal(50));
        Records.row(scheme, "entry_scorer", "indexclass", cls, "scorer", bob, "scorerweight", new BigDecimal(40));
        Store.save(scheme);
    }

    /**
     * A null pk opens an empty new bill; any other value loads that saved record.
     */
    private static FormView bill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_sceneexam");
        p.setPkId(pk);
        return Host.open(p);
    }

    private static DynamicObjectCollection rows(FormView bill, String entry) {
        return bill.getModel().getEntryEntity(entry);
    }

    /**
     * Fills the scheme, finish date and supplier that the push checks for. SE-1 is later expected
     * back in evaplanbatchbillno.
     */
    private FormView filledBill() {
        FormView bill = bill(null);
        bill.setFieldValue("billno", "SE-1");
        bill.setFieldValue("scheme", scheme.getPkValue());
        bill.setFieldValue("finishdate", new Date());
        bill.setFieldValue("supplier", Records.save("srm_supplier", "name", "acme").getPkValue());
        return bill;
    }

    /**
     * Throws IndexOutOfBoundsException if the bill has shown no notification yet.
     */
    private static String lastTip(FormView bill) {
        return bill.getNotifications().get(bill.getNotifications().size() - 1);
    }

    @Test
    void pickingASchemeReplacesTheIndexAndScorerRows() {
        FormView bill = bill(null);
        bill.setFieldValue("scheme", scheme.getPkValue());
        assertEquals(2, rows(bill, "indexentryentity").size());
        DynamicObjectCollection scorers = rows(bill, "scorerentryentity");
        assertEquals(2, scorers.size());
        assertEquals("bob", scorers.get(1).getString("scorer.name"));
        // seq is counted over the kept rows: bob's row was third in the scheme.
        assertEquals(2, scorers.get(1).getInt("seq"));
        bill.setFieldValue("scheme", null);
        assertTrue(rows(bill, "indexentryentity").isEmpty());
        assertTrue(rows(bill, "scorerentryentity").isEmpty());
    }

    @Test
    void indexClassLookupOffersTheClassesOrTypesOfScoredIndices() {
        FormView bill = bill(null);
        BeforeF7SelectEvent e = bill.openF7("indexclass", 0);
        // With no scheme there are no indices to draw classes from, so the lookup is cancelled
        // with a tip.
        assertTrue(e.isCancel());
        assertEquals("请填写评估指标。", lastTip(bill));

        bill.setFieldValue("scheme", scheme.getPkValue());
        e = bill.openF7("indexclass", 0);
        assertFalse(e.isCancel());
        // Only the incoming class of the scoretype 1 index is offered; the info index's docs class
        // is left out.
        assertEquals(Collections.singletonList(cls.getPkValue()), filterIds(e));

        scheme.set("istypescorer", true);
        Store.save(scheme);
        // Cleared and then set again, so the bill reloads from the re-saved scheme. That scheme
        // now scores by type and offers the quality type instead.
        bill.setFieldValue("scheme", null);
        bill.setFieldValue("scheme", scheme.getPkValue());
        assertEquals(Collections.singletonList(type.getPkValue()), filterIds(bill.openF7("indexclass", 0)));
    }

    private static List<?> filterIds(BeforeF7SelectEvent e) {
        return (List<?>) ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getFilter().getValue();
    }

    @Test
    void pushIssuesAnEvaluationPlanForTheSavedBill() {
        FormView bill = filledBill();
        bill.clickItem("tbmain", "bar_pushevaplan");
        assertEquals("请先保存单据。", lastTip(bill));
        assertTrue(Store.all("srm_evaplan_batch").isEmpty());

        bill.clickItem("tbmain", "bar_save");
        bill.clickItem("tbmain", "bar_pushevaplan");
        DynamicObject plan = Store.all("srm_evaplan_batch").get(0);
        assertEquals("B", plan.getString("bizstatus"));
        assertEquals("C", plan.getString("billstatus"));
        assertEquals(2, plan.getDynamicObjectCollection("entry_scorer").size());
        DynamicObject saved = Store.get("srm_sceneexam", bill.getModel().getPKValue());
        assertEquals("B", saved.getString("evastatus"));
        assertEquals(plan.getPkValue(), saved.get("evaplanbatchid"));
        assertEquals("SE-1", saved.getString("evaplanbatchbillno"));
    }

    @Test
    void pushIsRefusedUntilTheBillAndItsScorersAreComplete() {
        FormView bill = bill(null);
        bill.invokeOperation("pushevaplan");
        assertEquals("请按要求填写“评审方案”、“计划完成日期”、“供应商”。", lastTip(bill));

        bill = filledBill();
        bill.invokeOperation("save");
        // Row index 1 is shown as row 2 in the tip. A zero weight fails the per-row check before
        // any total is formed.
        bill.setFieldValue("scorerweight", BigDecimal.ZERO, 1);
        bill.invokeOperation("pushevaplan");
        assertEquals("请正确填写评委信息分录第2行的指标分类、评委、评委权重。", lastTip(bill));

        // The checks run in order: with 30 the row passes, but incoming's weights sum to 60 + 30 =
        // 90, not 100.
        bill.setFieldValue("scorerweight", new BigDecimal(30), 1);
        bill.invokeOperation("pushevaplan");
        assertEquals("指标分类“incoming”的评委权重合计应为100。", lastTip(bill));

        // 60 + 40 = 100 now, so the next check, one entry per scorer within a class, is reached.
        bill.setFieldValue("scorer", alice.getPkValue(), 1);
        bill.setFieldValue("scorerweight", new BigDecimal(40), 1);
        bill.invokeOperation("pushevaplan");
        assertEquals("指标分类“incoming”的评委“alice”重复。", lastTip(bill));

        // Moving both rows to the quality type leaves incoming, the scored index's class, with no
        // scorer.
        bill.setFieldValue("indexclass", type.getPkValue(), 0);
        bill.setFieldValue("indexclass", type.getPkValue(), 1);
        bill.invokeOperation("pushevaplan");
        assertEquals("指标“incoming”未设置评委。", lastTip(bill));
        // None of the refused pushes created a plan.
        assertTrue(Store.all("srm_evaplan_batch").isEmpty());
    }

    @Test
    void undoIsRefusedOnceApprovedElseResetsTheAuditStatus() {
        // Status G is the approved state here; the undo is refused and the stored status is kept.
        FormView approved = bill(Records.save("srm_sceneexam", "evastatus", "G", "auditstatus", "C").getPkValue());
        approved.invokeOperation("unpushevaplan");
        assertEquals("评审任务已核准，不允许撤销评审任务。", lastTip(approved));
        assertEquals("G", Store.get("srm_sceneexam", approved.getModel().getPKValue()).getString("evastatus"));

        FormView pushed = bill(Records.save("srm_sceneexam", "evastatus", "B", "auditstatus", "C").getPkValue());
        // From the pushed state B, the undo sets auditstatus back to A in the form and stores
        // evastatus A.
        pushed.clickItem("tbmain", "bar_unpushevaplan");
        assertEquals("A", pushed.getModel().getValue("auditstatus"));
        assertEquals("A", Store.get("srm_sceneexam", pushed.getModel().getPKValue()).getString("evastatus"));
    }

    @Test
    void approvedBillShowsTheWeightedScoresOfItsPlan() {
        DynamicObject plan = Records.save("srm_evaplan_batch", "billno", "P-1");
        DynamicObject deduct = Records.save("srm_index", "isdeduct", true);
        // Score sheet for the plan, found through taskbillid. bob's abstaining sub-row carries no
        // score and yields no detail row.
        DynamicObject score = Records.make("srm_score", "taskbillid", plan.getPkValue(), "bizstatus", "G");
        DynamicObject entry = Records.row(score, "entry", "index", index, "indexweight", new BigDecimal(60));
        Records.row(entry, "subentry", "scorer", alice, "score", new BigDecimal(80), "scorerweight", new BigDecimal(50),
                "scorerscore", new BigDecimal(80));
        Records.row(entry, "subentry", "scorer", bob, "abstain", true);
        entry = Records.row(score, "entry", "index", deduct, "indexweight", new BigDecimal(10));
        Records.row(entry, "subentry", "scorer", alice, "score", new BigDecimal(5), "scorerweight", new BigDecimal(100),
                "scorerscore", new BigDecimal(5));
        Store.save(score);

        FormView bill = bill(Records.save("srm_sceneexam", "evastatus", "H", "evaplanbatchid", plan.getPkValue()).getPkValue());
        DynamicObjectCollection details = rows(bill, "scoredetailentryentity");
        assertEquals(2, details.size());
        // The final score is scorerscore × scorerweight% × indexweight%: 80 × 0.5 × 0.6 = 24.
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(24).compareTo(details.get(0).getBigDecimal("detail_finalscore")));
        // The deduct index turns its score negative: 5 becomes -5, and -5 × 1.00 × 0.10 = -0.5.
        assertEquals(0, new BigDecimal("-0.5").compareTo(details.get(1).getBigDecimal("detail_finalscore")));
        assertEquals(0, new BigDecimal(-5).compareTo(details.get(1).getBigDecimal("detail_scorerscore")));
    }

    @Test
    void approvedBillClosesWithoutTheUnsavedChangesPrompt() {
        // An approved bill (G) closes at once with no unsaved-changes confirmation. A pushed bill
        // (B) with the same edit asks first and stays open.
        for (String status : Arrays.asList("G", "B")) {
            FormView bill = bill(Records.save("srm_sceneexam", "evastatus", status).getPkValue());
            bill.setFieldValue("finishdate", new Date());
            bill.userClose();
            assertEquals("G".equals(status), bill.isClosed());
            assertEquals("G".equals(status), bill.getConfirms().isEmpty());
        }
    }
}
