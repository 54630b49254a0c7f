/*
 * Tests two small dialogs opened through the test host. The end-reason dialog returns its remark
 * when committed. The scorer-transfer dialog takes the current scorer and "scorePk-subentryPk"
 * transfer info, moves only the listed scoring lines to the new scorer and saves the score bill.
 * setUp stores users alice and bob, and form() builds a plain show parameter for a form id.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The end-reason dialog (SrmEndProgressCmfPlugin) and the scorer transfer dialog (SrmTransferScorerPlugin). */
class ScoreDialogsTest {
    private DynamicObject alice;
    private DynamicObject bob;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        alice = Records.save("bos_user", "name", "alice");
        bob = Records.save("bos_user", "name", "bob");
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    @Test
    void endReasonIsReturnedOnCommit() {
        // Commit closes the dialog and returns the remark text itself as the return data.
        FormView dialog = Host.open(form("srm_endprogresscomf"));
        dialog.setFieldValue("remark", "supplier withdrew");
        dialog.clickButton("commit");
        assertTrue(dialog.isClosed());
        assertEquals("supplier withdrew", dialog.getReturnData());
    }

    /**
     * curscorer is passed as the string form of alice's pk, and transferinfo is passed exactly as
     * given.
     */
    private FormView transferDialog(String transferinfo) {
        FormShowParameter p = form("srm_scorertasktransfer");
        p.setCustomParam("curscorer", String.valueOf(alice.getPkValue()));
        p.setCustomParam("transferinfo", transferinfo);
        return Host.open(p);
    }

    @Test
    void transferMovesTheListedLinesToTheNewScorer() {
        // One score bill, with one entry holding two subentries that are both scored by alice.
        // Only the first is named in transferinfo.
        DynamicObject score = Records.make("srm_score", "billno", "S-1");
        DynamicObject entry = Records.row(score, "entry", "index", null);
        DynamicObject moved = Records.row(entry, "subentry", "scorer", alice);
        DynamicObject kept = Records.row(entry, "subentry", "scorer", alice);
        Store.save(score);

        FormView dialog = transferDialog(score.getPkValue() + "-" + moved.getPkValue());
        // The old scorer is loaded from curscorer and shown as a user object.
        assertEquals("alice", ((DynamicObject) dialog.getModel().getValue("olduser")).getString("name"));
        dialog.setFieldValue("newvalue", bob.getPkValue());
        dialog.clickButton("accept");

        // Only the listed subentry changes to bob. The other keeps alice and its pk, so rows are
        // updated in place and not rebuilt.
        DynamicObject saved = Store.get("srm_score", score.getPkValue());
        DynamicObject subentry0 = saved.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0);
        DynamicObject subentry1 = saved.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(1);
        assertEquals(bob.getPkValue(), subentry0.getDynamicObject("scorer").getPkValue());
        assertEquals(alice.getPkValue(), subentry1.getDynamicObject("scorer").getPkValue());
        // The dialog returns the new scorer's pk as a string and closes.
        assertEquals(String.valueOf(bob.getPkValue()), dialog.getReturnData());
        assertTrue(dialog.isClosed());
        assertEquals(kept.getPkValue(), subentry1.getPkValue());
    }

    @Test
    void transferRefusesAMissingOrSameScorer() {
        // "1-2" matches no stored rows. The empty and same-scorer checks fail first, so no lookup
        // is needed.
        FormView dialog = transferDialog("1-2");
        dialog.clickButton("accept");
        assertEquals("原评委和新评委不能为空，请维护。", dialog.getNotifications().get(0));

        // Choosing the current scorer is refused with a second notification, and the dialog stays
        // open.
        dialog.setFieldValue("newvalue", alice.getPkValue());
        dialog.clickButton("accept");
        assertEquals("原评委和新评委一致，请重新录入新评委。", dialog.getNotifications().get(1));
        assertFalse(dialog.isClosed());
    }
}
