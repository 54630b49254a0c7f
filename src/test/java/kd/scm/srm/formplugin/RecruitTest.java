/*
 * Checks the recruitment bill: its default org, the status tab, the rich-text notice content, the
 * publish and terminate rules, and the end dialog. setUp signs in user 1 with org 100 and stores
 * org 100. recruit() stores a bill with the given bill and business status and fixed content.
 * bill() opens a bill, new or by pk, and the helpers read the editor and the current status tab.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The recruitment bill (SrmRecruitEdit). */
class RecruitTest {
    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        // The org record must exist so that a new bill's org resolves to the signed-in org 100.
        Records.save("bos_org", "id", 100L);
    }

    private static FormView bill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("srm_recruit");
        p.setPkId(pk);
        return Host.open(p);
    }

    private static RichTextEditor editor(FormView v) {
        return v.getControl("richtexteditorap");
    }

    private static String tab(FormView v) {
        return v.<Tab>getControl("status_tabap").getCurrentTab();
    }

    private static DynamicObject recruit(String billstatus, String bizstatus) {
        // The fixed content lets tests check that the editor shows the stored text unchanged.
        return Records.save("srm_recruit", "billstatus", billstatus, "bizstatus", bizstatus, "content", "<p>j</p>");
    }

    @Test
    void noticeText() {
        FormView v = bill(null);
        assertEquals(100L, v.getModel().getDataEntity().getLong("org.id"));
        // A new bill starts on "atab". Text entered in the editor is saved and shown again when
        // the bill is reopened by pk.
        assertEquals("atab", tab(v));
        editor(v).setText("<p>we</p>");
        v.clickItem("tbmain", "bar_save");
        FormView again = bill(v.getModel().getPKValue());
        assertEquals("<p>we</p>", editor(again).getText());
    }

    @Test
    void publishGates() {
        // A bill in status "A" refuses both publishing and ending, with one notification each, and
        // opens no form.
        FormView draft = bill(recruit("A", "B").getPkValue());
        draft.clickItem("tbmain", "bar_push");
        draft.clickItem("tbmain", "bar_terminate");
        assertEquals("[只有项目状态为招募中，未发布过公告的招募单才能发布公告。, 项目状态为招募中的招募单才能结束。]", draft.getNotifications().toString());
        assertEquals(null, draft.lastShownForm());

        // For an audited bill ("C") in business status "B", the two publish buttons together leave
        // the stored pushnotice at 1 and give no notifications.
        FormView v = bill(recruit("C", "B").getPkValue());
        v.clickItem("tbmain", "bar_push");
        v.clickItem("tbmain", "bar_push1688");
        assertEquals(1, Store.get("srm_recruit", v.getModel().getPKValue()).getInt("pushnotice"));
        assertTrue(v.getNotifications().isEmpty());
        // Publishing again is refused because the notice has already been sent, which gives two
        // notifications. The content stays as it was.
        v.clickItem("tbmain", "bar_push");
        v.clickItem("tbmain", "bar_push1688");
        assertEquals(2, v.getNotifications().size());
        assertEquals("<p>j</p>", editor(v).getText());
    }

    @Test
    void previewAndEnd() {
        DynamicObject r = recruit("C", "B");
        FormView v = bill(r.getPkValue());
        // Business status "B" selects "btab".
        assertEquals("btab", tab(v));
        v.clickItem("tbmain", "preview");
        assertEquals("<p>j</p>", v.lastShownForm().getModel().getValue("content"));
        v.clickItem("tbmain", "bar_terminate");
        FormView end = v.lastShownForm();
        assertEquals("srm_recruitend", end.getFormId());
        assertEquals(r.getPkValue(), end.getFormShowParameter().getCustomParam("billid"));
        // The end dialog changes the stored status. When the dialog closes, the bill reloads and
        // shows bizstatus "C" on "ctab".
        Store.get("srm_recruit", r.getPkValue()).set("bizstatus", "C");
        end.close();
        assertEquals("C", v.getModel().getValue("bizstatus"));
        assertEquals("ctab", tab(v));
    }
}
