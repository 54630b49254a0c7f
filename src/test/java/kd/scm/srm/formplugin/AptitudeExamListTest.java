/*
 * Tests the admission review list: its columns under the old and new access flow, hyperlinks to
 * sample reviews and to node progress, and ending the flow of a single selected bill. Lists are
 * opened with the custom parameter from set to m and read back through the test host's list view.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.AptitudeExamTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The admission review list (SrmAptitudeExamList). */
class AptitudeExamListTest {
    /**
     * Two admission review bills, saved fresh before each test.
     */
    private DynamicObject a1;
    private DynamicObject a2;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        a1 = Records.save("srm_aptitudeexam");
        a2 = Records.save("srm_aptitudeexam");
    }

    private static ListView list(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        // The from value is expected to reach the node progress form unchanged.
        p.setCustomParam("from", "m");
        return (ListView) Host.open(p);
    }

    private static String columns(ListView v) {
        return v.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()).toString();
    }

    @Test
    void newFlowColumns() {
        assertTrue(columns(list("srm_aptitudeexam")).contains("hasscene"));
        param("enablenewaccessflow", true);
        ListView v = list("srm_aptitudeexam");
        // Under the new access flow only these three columns remain, and the third,
        // entertype.name, is a hyperlink.
        assertEquals("[billno, supplier.name, entertype.name]", columns(v));
        assertTrue(v.getListColumns().get(2).isHyperlink());
    }

    @Test
    void downstreamLinks() {
        DynamicObject s1 = Records.save("srm_sampleexam", "aptitudeno", a1);
        ListView v = list("srm_aptitudeexam");
        // With one sample review linked to a1, its hassample link opens that bill directly.
        v.clickListHyperlink("hassample", a1.getPkValue());
        assertEquals(s1.getPkValue(), AptitudeExamTest.shownPk(v));
        Records.save("srm_sampleexam", "aptitudeno", a1);
        Records.save("srm_sampleexam", "aptitudeno", a2);
        ListView samples = list("srm_sampleexam");
        samples.clickListHyperlink("aptitudeno_hassample", s1.getPkValue());
        // Clicking from a sample review opens a list of every sample linked to the same admission
        // review: the two for a1, not the one for a2.
        assertEquals(2, ((ListView) samples.lastShownForm()).getRows().size());
    }

    @Test
    void nodeProgressAndRefresh() {
        param("enablenewaccessflow", true);
        ListView v = list("srm_aptitudeexam");
        v.clickListHyperlink("entertype_name", a2.getPkValue());
        FormView progress = v.lastShownForm();
        assertEquals("srm_nodeprogress", progress.getFormId());
        assertEquals(a2.getPkValue(), progress.getFormShowParameter().getCustomParam("billId"));
        assertEquals("m", progress.getFormShowParameter().getCustomParam("from"));
        // The progress form has no close button; closing it from code must refresh the list, which
        // then shows one row because a1 was deleted from the store.
        assertFalse(progress.getFormShowParameter().isShowClose());
        Store.delete("srm_aptitudeexam", a1.getPkValue());
        progress.close();
        assertEquals(1, v.getRows().size());
    }

    @Test
    void endProgressOfOneRow() {
        ListView v = list("srm_aptitudeexam");
        v.selectRows(a1.getPkValue(), a2.getPkValue());
        v.clickItem("toolbarap", "bar_doendprogress");
        // With two rows selected the action is refused with a message, and no form opens.
        assertEquals("只能选择一条数据进行流程终止。", v.getNotifications().get(0));
        assertNull(v.lastShownForm());
        v.selectRows(a2.getPkValue());
        v.clickItem("toolbarap", "bar_doendprogress");
        FormView dialog = v.lastShownForm();
        dialog.setFieldValue("remark", "dup");
        dialog.clickButton("commit");
        // Committing the dialog stores auditstatus F and the remark as endreason on the selected
        // bill.
        assertEquals("F", Store.get("srm_aptitudeexam", a2.getPkValue()).getString("auditstatus"));
        assertEquals("dup", Store.get("srm_aptitudeexam", a2.getPkValue()).getString("endreason"));
    }
}
