/*
 * Opens the srm_scheme list through the host and drives its toolbar, evaluation type tree and row
 * selection. It checks the rows shown, the forms opened and the messages raised. setUp makes three
 * types: review (enabled) and old (disabled) in the group numbered evatype, and other (enabled) in
 * another group. Each type has one scheme: S1 audited, S2 in status A, S3 audited.
 */
package kd.scm.srm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.srm.formplugin.Records;

/** The scheme tree list (SrmSchemeList). */
class SrmSchemeListTest {
    private DynamicObject review;
    private DynamicObject audited;
    private DynamicObject draft;
    private ListView list;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        DynamicObject evaGroup = Records.save("srm_evagroup", "number", "evatype");
        review = Records.save("srm_evatype", "name", "review", "enable", true, "group", evaGroup);
        DynamicObject old = Records.save("srm_evatype", "name", "old", "enable", false, "group", evaGroup);
        DynamicObject other = Records.save("srm_evatype", "name", "other", "enable", true,
                "group", Records.save("srm_evagroup", "number", "other"));
        audited = Records.save("srm_scheme", "name", "S1", "status", "C", "evatype", review);
        draft = Records.save("srm_scheme", "name", "S2", "status", "A", "evatype", other);
        Records.save("srm_scheme", "name", "S3", "status", "C", "evatype", old);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_scheme");
        list = (ListView) Host.open(p);
    }

    private String names() {
        return list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.joining(","));
    }

    @Test
    void listsSchemesOfEnabledTypesUnderTheEvatypeTree() {
        // S3 is hidden because its type, old, is disabled, yet old still appears in the tree.
        // other has no tree node because only the evatype group's types hang under the root.
        assertEquals("S1,S2", names());
        TreeNode root = list.<TreeView>getControl("treeview").getNodes().get(0);
        assertEquals(Arrays.asList("review", "old"), root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertFalse(list.isVisible("flexpanel_treebtn"));
    }

    @Test
    void newNeedsATreeNode() {
        list.clickItem("toolbarap", "tblnew");
        assertEquals("请先在左侧树中选择一个分类节点。", list.getNotifications().get(0));
        assertNull(list.lastShownForm());
        // Clicking the review node filters the list to S1. New then opens an add-new scheme form
        // without a further tip.
        list.clickTreeNode(String.valueOf(review.getPkValue()));
        assertEquals("S1", names());
        list.clickItem("toolbarap", "tblnew");
        assertEquals(1, list.getNotifications().size());
        assertEquals("srm_scheme", list.lastShownForm().getFormId());
        assertEquals(OperationStatus.ADDNEW, list.lastShownForm().getFormShowParameter().getStatus());
    }

    @Test
    void indexAndGradeOpenTheirLists() {
        list.clickItem("toolbarap", "tblindex");
        assertEquals("srm_index", list.lastShownForm().getFormId());
        list.clickItem("toolbarap", "tblgrade");
        assertEquals("srm_grade", list.lastShownForm().getFormId());
        assertEquals(ShowType.MainNewTabPage, list.lastShownForm().getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void changeScorerIsRefusedForSavedSchemesElseOpensTheDialogAndRefreshes() {
        // S2 is in status A, and one such row refuses the whole selection with a message rather
        // than a tip.
        list.selectRows(audited.getPkValue(), draft.getPkValue());
        list.clickItem("toolbarap", "changescorer");
        assertEquals("所选择的的数据中有保存状态的数据，不能进行变更，请重新选择。", list.getMessages().get(0));
        assertNull(list.lastShownForm());

        list.selectRows(audited.getPkValue());
        list.clickItem("toolbarap", "changescorer");
        FormView dialog = list.lastShownForm();
        assertEquals("srm_changeusers", dialog.getFormId());
        // The dialog gets the selected ids as an Object array under selectids.
        assertArrayEquals(new Object[]{audited.getPkValue()}, (Object[]) dialog.getFormShowParameter().getCustomParam("selectids"));
        Records.save("srm_scheme", "name", "S4", "status", "C", "evatype", review);
        // Closing the dialog reloads the list, so S4, saved in the meantime, shows up, while S3
        // stays hidden.
        dialog.close();
        assertEquals("S1,S2,S4", names());
    }
}
