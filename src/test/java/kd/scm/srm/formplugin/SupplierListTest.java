/*
 * Drives the supplier library list through the host: setUp signs in and seeds an org, user 1 named
 * "me" and two enabled supplier statuses, Records and Store create and read entities, and each
 * test opens the list, selects rows and clicks toolbar items. Results are read back from the
 * list's notifications, messages, confirms and last shown form, and from stored records. Sync
 * tests first create master-data suppliers with bd(), let the click open a picker, return rows
 * from it with pick(), answer the confirm, then find the pushed library record with syncedFrom().
 * Messages and notifications accumulate per list, so later assertions read higher indexes.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

/** The supplier library list (SrmSupplierList): licence, filter, lifecycle bills, change and synchronisation. */
class SupplierListTest {
    /**
     * Key of the status row saved in setUp; supplier() assigns it by default and synced suppliers
     * are expected to carry it.
     */
    private static final long QUALIFIED = 880835238786237440L;
    private DynamicObject org;
    private DynamicObject qualified;

    @BeforeEach
    void setUp() {
        // User id 1 is the bos_user saved below, and sync tests expect that user, "me", as auditor
        // and 1 as auditor_id.
        Host.signIn(1L, 100L);
        org = Records.save("bos_org", "name", "Org A");
        Records.save("bos_user", "id", 1L, "name", "me");
        qualified = Records.save("bd_supplierstatus", "id", QUALIFIED, "enable", true);
        // The register status is enabled too, so the filter test shows it is excluded for being
        // the register status and not for being disabled.
        Records.save("bd_supplierstatus", "id", SupplierLifeCycleConstant.SUPSTATUS_REGISTER, "enable", true);
    }

    private DynamicObject supplier(String name, Object... more) {
        // Defaults give an audited supplier (status and auditstatus C) in QUALIFIED under the org;
        // the pairs in more are set afterwards, so they override any default.
        DynamicObject s = Records.make("srm_supplier", "name", name, "status", "C", "auditstatus", "C", "supplier_status", qualified, "createorg", org);
        // more is read as key, value pairs: an odd length throws ArrayIndexOutOfBoundsException on
        // the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < more.length; i += 2) {
            s.set((String) more[i], more[i + 1]);
        }
        return Store.save(s);
    }

    /** A master-data supplier (its own master) that may be synced. */
    private DynamicObject bd(String name, String code, Object... more) {
        // number equals name, so confirm text shows such a supplier as "B(B)"; enable true and a
        // society credit code are what the sync tests rely on to make it pickable.
        DynamicObject s = Records.make("bd_supplier", "name", name, "number", name, "societycreditcode", code, "enable", true, "status", "C",
                "createorg", org, "country", 1000001L);
        for (int i = 0; i < more.length; i += 2) {
            s.set((String) more[i], more[i + 1]);
        }
        // The first save comes before masterid reads getPkValue, and the second save persists the
        // copied key.
        Store.save(s);
        s.set("masterid", s.getPkValue());
        return Store.save(s);
    }

    /** The list opens shut (no licence); its plug-in is then driven on that view, as the host would. */
    private ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_supplier");
        ListView list = (ListView) Host.open(p);
        // refresh still loads rows on the shut list, which the filter and sync tests then read
        // with getRows.
        assertTrue(list.isShut());
        list.refresh();
        return list;
    }

    private static List<Object> ids(List<DynamicObject> objs) {
        // Keeps stream order, so comparisons against these lists also check row order.
        return objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void pick(ListView list, Object... bdIds) {
        // Assumes the last click opened the picker as the list's latest shown form; returning the
        // selected rows hands them to the list, whose confirm or message the tests then read.
        ListView f7 = (ListView) list.lastShownForm();
        f7.selectRows(bdIds);
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();
    }

    private static DynamicObject syncedFrom(DynamicObject bd) {
        // Matches on the supplier reference's id and returns null when nothing was pushed, so a
        // failed sync surfaces as a NullPointerException in the caller.
        return Store.all("srm_supplier").stream().filter(s -> s.getLong("supplier") == bd.getLong("id")).findFirst().orElse(null);
    }

    @Test
    void theListStaysShutWithoutLicence() {
        ListView list = list();
        // The licence message comes first, which is why tests that expect a result message read
        // index 1.
        assertTrue(list.getMessages().get(0).contains("XV1IC150UR4"));
        assertEquals("bos_licensetip", list.lastShownForm().getFormId());
    }

    @Test
    void filterShowsAuditedSuppliersInAnEnabledStatusOtherThanRegister() {
        // This status has no fixed id; it only has to be a disabled one.
        DynamicObject disabled = Records.save("bd_supplierstatus", "enable", false);
        DynamicObject shown = supplier("shown");
        // Each excluded supplier breaks one rule: register status, disabled status, or saved
        // (status A) rather than audited.
        supplier("registered", "supplier_status", Store.get("bd_supplierstatus", SupplierLifeCycleConstant.SUPSTATUS_REGISTER));
        supplier("disabled", "supplier_status", disabled);
        supplier("saved", "status", "A");
        // A single row proves all three exclusions at once.
        assertEquals(Collections.singletonList(shown.getPkValue()), ids(list().getRows()));
    }

    @Test
    void buttonsFollowTheManagementModeAndColumnsTheVersion() {
        ListView list = list();
        // The plug-in is run by hand, from initialize through afterBindData, because the host
        // leaves the list shut.
        AbstractFormPlugin plugin = list.getPlugins().get(0);
        plugin.initialize();
        plugin.beforeBindData(new EventObject(list));
        plugin.afterBindData(new EventObject(list));
        // With default parameters the assign and bd-sync buttons and the old phone column show,
        // while synsupandqualify and newphone stay hidden.
        assertTrue(list.isVisible("tblassign") && list.isVisible("syncbdsupplier") && list.isVisible("phone"));
        assertFalse(list.isVisible("synsupandqualify") || list.isVisible("newphone"));

        // Both parameters are set before the plug-in events run again, since visibility is decided
        // inside those events.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "B");
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "issupplierversion", true);
        plugin.initialize();
        plugin.beforeBindData(new EventObject(list));
        plugin.afterBindData(new EventObject(list));
        // Mode B swaps the assign and sync buttons for synsupandqualify, and the version flag
        // swaps the phone column for the new contact columns.
        assertFalse(list.isVisible("tblassign") || list.isVisible("tblsyncsupplier") || list.isVisible("phone"));
        assertTrue(list.isVisible("synsupandqualify") && list.isVisible("newemail"));
    }

    @Test
    void lifecycleButtonPushesABillAndOpensTheNewestOne() {
        DynamicObject s = supplier("s1");
        ListView list = list();
        list.selectRows(s.getPkValue());
        // The first click pushes one quit bill for the selected supplier and opens it by its pk.
        list.clickItem("toolbarap", "tbl_change_quit");
        DynamicObject quit = Store.load("srm_supquit", Store.all("srm_supquit").get(0).getPkValue());
        assertEquals(Records.id(s), quit.getLong("supplier"));
        assertEquals("srm_supquit", list.lastShownForm().getFormId());
        assertEquals(quit.getPkValue(), ((BillShowParameter) list.lastShownForm().getFormShowParameter()).getPkId());

        // A second click while that bill is unaudited is refused and creates nothing.
        list.clickItem("toolbarap", "tbl_change_quit");
        assertEquals("该供应商已有未审核的同类单据，请先处理该单据。", list.getNotifications().get(0));
        assertEquals(1, Store.all("srm_supquit").size());

        // Auditing the old bill (billstatus C) lifts the refusal, and backdating its createtime to
        // the epoch keeps it older, so the test expects the newer bill, index 1, to be the one
        // opened.
        quit.set("billstatus", "C");
        quit.set("createtime", new Date(0));
        Store.save(quit);
        list.clickItem("toolbarap", "tbl_change_quit");
        Object newest = Store.all("srm_supquit").get(1).getPkValue();
        assertEquals(newest, ((BillShowParameter) list.lastShownForm().getFormShowParameter()).getPkId());

        // Another lifecycle button pushes its own bill type for the same supplier.
        list.clickItem("toolbarap", "tbl_change_temp");
        assertEquals(Records.id(s), Store.all("srm_supapprovetemp").get(0).getLong("supplier"));

        // A two-row selection is refused; its notification sits at index 1 after the earlier
        // refusal.
        list.selectRows(s.getPkValue(), supplier("s2").getPkValue());
        list.clickItem("toolbarap", "tbl_change_black");
        assertEquals("只能选择一条数据。", list.getNotifications().get(1));
    }

    @Test
    void changeOpensTheSupplierChangePage() {
        DynamicObject s = supplier("s1");
        ListView list = list();
        list.selectRows(s.getPkValue());
        list.clickItem("toolbarap", "tblchange");
        FormView chg = list.lastShownForm();
        // The change page opens prefilled from the selected supplier, here its name.
        assertEquals("srm_supplierchg", chg.getFormId());
        assertEquals("s1", chg.getModel().getValue("name"));
    }

    @Test
    void changeIsRefusedForRejectedSuppliersSavedChangesOrAnExtension() {
        // auditstatus D is the rejected case; pending is refused because of the saved change bill
        // (billstatus A) below, whose number appears in the refusal.
        DynamicObject rejected = supplier("rejected", "auditstatus", "D");
        DynamicObject pending = supplier("pending");
        Records.save("srm_supchange", "billno", "CHG-1", "origin", "2", "billstatus", "A", "supplier", pending);
        ListView list = list();
        list.selectRows(rejected.getPkValue());
        list.clickItem("toolbarap", "tblchange");
        list.selectRows(pending.getPkValue());
        list.clickItem("toolbarap", "tblchange");
        assertEquals("注册驳回状态的供应商不能进行资料变更。", list.getNotifications().get(0));
        assertTrue(list.getNotifications().get(1).contains("“CHG-1”"));

        // With this parameter at Y the saved change bill no longer produces the refusal, so the
        // third click reaches the registered extension service.
        Records.save("pur_updateparamconfig", "paramkey", "enableExistSaveChgBill", "paramvalue", "Y");
        // Refuses every id and echoes it in the message, so the notification proves the selected
        // pk reached the service.
        ISupChgFilterService refuse = id -> {
            Map<String, Object> r = new java.util.HashMap<>();
            r.put("success", false);
            r.put("message", "refused " + id);
            return r;
        };
        PluginProxy.register("SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", refuse);
        list.clickItem("toolbarap", "tblchange");
        assertEquals("refused " + pending.getPkValue(), list.getNotifications().get(2));
        // The licence tip is still the last shown form, so no change page opened after the
        // refusal.
        assertEquals("bos_licensetip", list.lastShownForm().getFormId());
    }

    @Test
    void syncSupplierPushesEveryMasterSupplierNotYetInTheLibrary() {
        // A is pushable, B already has a library supplier and C is disabled, so only A is pushed.
        DynamicObject a = bd("A", "91A");
        DynamicObject linked = bd("B", "91B");
        supplier("B", "supplier", linked);
        bd("C", "91C", "enable", false);
        ListView list = list();
        list.clickItem("toolbarap", "tblsyncsupplier");
        // The library then holds the existing B plus the pushed A.
        assertEquals(2, Store.all("srm_supplier").size());
        DynamicObject synced = syncedFrom(a);
        // The pushed supplier arrives audited in QUALIFIED, with an audit date and the signed-in
        // user as auditor.
        assertEquals("C", synced.getString("status"));
        assertEquals(QUALIFIED, synced.getLong("supplier_status"));
        assertNotNull(synced.getDate("auditdate"));
        assertEquals("me", synced.getDynamicObject("auditor").getString("name"));
        assertEquals("已完成 1 条供应商主数据同步。", list.getNotifications().get(0));

        // Nothing is left to push, so the second click only reports that.
        list.clickItem("toolbarap", "tblsyncsupplier");
        assertEquals("暂无可同步供应商主数据。", list.getNotifications().get(1));
    }

    @Test
    void syncBdSupplierPushesThePickedOnesAfterConfirming() {
        DynamicObject a = bd("A", "91A");
        DynamicObject synced = bd("B", "91B");
        supplier("B", "supplier", synced);
        // With no credit code this supplier is left out of the picker, which lists only A and B.
        bd("noCode", null);
        ListView list = list();
        list.clickItem("toolbarap", "syncbdsupplier");
        ListView f7 = (ListView) list.lastShownForm();
        assertEquals(2, f7.getRows().size());
        // B is already synced, so the confirm names it as name(number) before anything is pushed.
        pick(list, a.getPkValue(), synced.getPkValue());
        assertTrue(list.getConfirms().get(0).message.contains("B(B)"));
        list.answerConfirm(MessageBoxResult.Yes);
        DynamicObject pushed = syncedFrom(a);
        // Only A is pushed; index 0 now holds the result, and the refreshed list shows the new
        // row.
        assertEquals(1L, pushed.getLong("auditor_id"));
        assertEquals("共1条数据，同步成功1条。", list.getConfirms().get(0).message);
        assertTrue(ids(list.getRows()).contains(pushed.getPkValue()));
    }

    @Test
    void syncBdSupplierCreatesSupplierUsersWhenAsked() {
        // With autosupuser at Y the sync also creates a user per pushed supplier from its linkman
        // and phone.
        Records.save("pur_updateparamconfig", "paramkey", "autosupuser", "paramvalue", "Y");
        // This user already owns phone 139, so creating B's user fails while Ann's succeeds.
        Records.save("bos_user", "name", "taken", "phone", "139");
        DynamicObject a = bd("A", "91A", "linkman", "Ann", "phone", "138");
        DynamicObject b = bd("B", "91B", "linkman", "Bob", "phone", "139");
        ListView list = list();
        list.clickItem("toolbarap", "syncbdsupplier");
        pick(list, a.getPkValue(), b.getPkValue());
        list.answerConfirm(MessageBoxResult.Yes);
        // Index 1 follows the licence message; the summary counts two tries, one success, and
        // names B.
        assertTrue(list.getMessages().get(1).contains("自动生成供应商用户2条，成功1条，失败1条。\n生成供应商用户失败的供应商：B(B)"));
        assertEquals(1, Store.all("bos_user").stream().filter(u -> "Ann".equals(u.getString("name"))).count());
    }

    @Test
    void syncBdSupplierStopsOnRepeatedIdentifiers() {
        // With the version flag on, a shared society credit code among the picked suppliers stops
        // the sync.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "issupplierversion", true);
        DynamicObject a = bd("A", "91X");
        DynamicObject b = bd("B", "91X");
        ListView list = list();
        list.clickItem("toolbarap", "syncbdsupplier");
        pick(list, a.getPkValue(), b.getPkValue());
        // The refusal is a message, not a confirm, so nothing waits to be answered.
        assertTrue(list.getMessages().get(1).startsWith("所选供应商存在统一社会信用代码或邓白氏编码或身份证号重复"));
        assertTrue(list.getMessages().get(1).contains("存在相同的统一社会信用代码91X。"));
        assertTrue(list.getConfirms().isEmpty());
    }

    @Test
    void synSupAndQualifyRunsTheBackgroundJob() {
        // Mode B routes the picked rows through synsupandqualify.
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "B");
        DynamicObject a = bd("A", "91A");
        // Same name, different code, same org: the pair draws a warning that names the org once
        // per record.
        DynamicObject twin = bd("A", "91T");
        ListView list = list();
        list.clickItem("toolbarap", "synsupandqualify");
        pick(list, a.getPkValue(), twin.getPkValue());
        // The warning is removed so later reads see only the confirm from the second pick.
        assertTrue(list.getConfirms().remove(0).message.startsWith("所选数据中，同一企业名称“A”存在于不同组织“Org A、Org A”中"));

        list.clickItem("toolbarap", "synsupandqualify");
        pick(list, a.getPkValue());
        list.answerConfirm(MessageBoxResult.Yes);
        // After Yes the form shown last for the job is closed, and the pushed supplier is audited
        // by "me" and listed.
        assertTrue(list.lastShownForm().isClosed());
        DynamicObject pushed = syncedFrom(a);
        assertEquals("me", pushed.getDynamicObject("auditor").getString("name"));
        assertTrue(ids(list.getRows()).contains(pushed.getPkValue()));
    }

    @Test
    void synSupAndQualifyDoesNotPushAMasterAlreadyInTheLibrary() {
        SystemParamServiceHelper.setParameter("XV1IC150UR4", "supmanagerparam", "B");
        DynamicObject linked = bd("B", "91B");
        // B already has a library supplier, so picking its master must not add another.
        supplier("B", "supplier", linked);
        ListView list = list();
        list.clickItem("toolbarap", "synsupandqualify");
        pick(list, linked.getPkValue());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, Store.all("srm_supplier").size());
    }
}
