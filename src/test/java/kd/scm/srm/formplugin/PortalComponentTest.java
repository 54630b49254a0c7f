package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;

/** The portal component configuration (SrmComponentConfigEdit) and one component (SrmComponentEdit). */
class PortalComponentTest {
    private DynamicObject swipes;
    private DynamicObject filter;
    private DynamicObject todo;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        RequestContext.get().setAccountId("acct1");
        swipes = component("swipesgroup", "srm_portal_component");
        filter = component("filtergroup", "srm_portal_component");
        todo = component("todogroup", "srm_portal_component");
    }

    /**
     * A null form saves a group without an object type, which viewDetail reports as a missing
     * component type.
     */
    private static DynamicObject component(String group, String form) {
        DynamicObject type = form == null ? null : Records.save("bos_objecttype", "number", form);
        return Records.save("srm_portal_component", "group", Records.save("srm_portal_group", "number", group, "compobject", type));
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return Host.open(p);
    }

    private static FormView config(DynamicObject... components) {
        FormView config = open("srm_portal_config");
        for (DynamicObject c : components) {
            // createNewEntryRow returns the new row's index, which is then used as the row the
            // component is set on.
            config.setFieldValue("component", c.getPkValue(), config.getModel().createNewEntryRow("entryentity"));
        }
        return config;
    }

    @Test
    void configShowsThePortalAddressesAndTheVersionButtons() {
        FormView config = config();
        String domain = UrlService.getDomainContextUrl();
        String portal = (String) config.getModel().getValue("portaladdress");
        // Only the start and end of the desktop address are checked: it begins with the domain and
        // ends with the srmportal.html query for a guest user in acct1.
        assertTrue(portal.startsWith(domain) && portal.endsWith("/srmportal.html?userId=guest&accountId=acct1&needReset=true"), portal);
        assertEquals(domain + "/mobile.html?form=mobsp_apphomepage_new&accountId=acct1", config.getModel().getValue("mobportaladdress"));
        assertTrue(((String) config.getModel().getValue("urltips")).startsWith("该门户网址"));
        // The srmregtpl and categoryset buttons stay hidden until the issupplierversion system
        // parameter is true, and it is read when the form opens, so a new configuration is opened
        // after setting it.
        assertFalse(config.isVisible("srmregtpl") || config.isVisible("categoryset"));
        assertTrue(config.isVisible("srmhelp") && config.isVisible("auditorg"));

        SystemParamServiceHelper.setParameter("XV1IC150UR4", "issupplierversion", true);
        config = config();
        assertTrue(config.isVisible("srmregtpl") && config.isVisible("categoryset"));
    }

    @Test
    void viewDetailOpensTheComponentsOwnFormReadOnly() {
        FormView config = config(swipes);
        // Viewing the detail of row 0 cancels the default detail view and opens the component's
        // own form read-only instead.
        assertTrue(config.<BasedataEdit>getControl("component").viewDetail(0).isCancel());
        FormView detail = config.lastShownForm();
        assertEquals("srm_portal_component", detail.getFormId());
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
        assertEquals(swipes.getPkValue(), detail.getModel().getPKValue());

        // A component whose group has no object type: the detail view shows a message and opens
        // nothing, so the last shown form is still the earlier one.
        config.setFieldValue("topcomp", component("bannergroup", null).getPkValue());
        config.<BasedataEdit>getControl("topcomp").viewDetail(-1);
        assertEquals("组件类型不存在。", config.getMessages().get(0));
        assertEquals(detail, config.lastShownForm());

        // Even with the configuration itself in view status, the detail still opens read-only.
        config.getFormShowParameter().setStatus(OperationStatus.VIEW);
        config.setFieldValue("bottomcomp", todo.getPkValue());
        config.<BasedataEdit>getControl("bottomcomp").viewDetail(-1);
        assertEquals(todo.getPkValue(), config.lastShownForm().getModel().getPKValue());
        assertEquals(OperationStatus.VIEW, config.lastShownForm().getFormShowParameter().getStatus());
    }

    @Test
    void saveNeedsTheCarouselFirstAndOneFilterAndOneGuide() {
        // A filter row ahead of the carousel is refused with one notice and nothing is stored.
        FormView config = config(filter, swipes);
        config.clickItem("tbmain", "bar_save");
        assertEquals("[排序组件中，轮播图组件需要排在第一位。]", config.getNotifications().toString());
        assertTrue(Store.all("srm_portal_config").isEmpty());

        // Duplicates are all reported by one save: a second filter and a second guide each add a
        // notice and nothing is stored; invoking the operation directly runs the same checks as
        // the toolbar.
        config = config(swipes, filter, todo, filter, todo);
        config.invokeOperation("save");
        assertEquals("[排序组件中，筛选栏类型组件只可以配置一个。, 排序组件中，流程引导图类型组件只可以配置一个。]", config.getNotifications().toString());
        assertTrue(Store.all("srm_portal_config").isEmpty());

        // Carousel first with one filter and one guide passes and stores a single configuration.
        config = config(swipes, filter, todo);
        config.clickItem("tbmain", "bar_save");
        assertEquals(1, Store.all("srm_portal_config").size());
    }

    @Test
    void buttonsOpenTheHelpAndTheSettingLists() {
        FormView config = config();
        config.clickButton("srmhelp");
        assertEquals("srm_srmhelp", config.lastShownForm().getFormId());
        // The help form opens with biztype "2"; each of the other three buttons opens a list of
        // its paired bill form.
        assertEquals("2", config.lastShownForm().getFormShowParameter().getCustomParam("biztype"));
        String[][] lists = {{"srmregtpl", "pbd_supplierregconfig"}, {"auditorg", "srm_audit_org"}, {"categoryset", "srm_materialgroupqua"}};
        for (String[] button : lists) {
            config.clickButton(button[0]);
            assertEquals(button[1], ((ListShowParameter) config.lastShownForm().getFormShowParameter()).getBillFormId());
        }
    }

    @Test
    void componentTakesOrgGroupAndButtonNamesFromItsRows() {
        DynamicObject org = Records.save("bos_org", "name", "org");
        // The new component takes its org from the request context's org id and its group from the
        // group_id custom parameter; without that parameter the group stays empty.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject group = Records.save("srm_portal_group", "number", "logingroup");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_portal_component");
        p.setCustomParam("group_id", group.getPkValue());
        FormView component = Host.open(p);
        assertEquals(org.getPkValue(), ((DynamicObject) component.getModel().getValue("org")).getPkValue());
        assertEquals("logingroup", ((DynamicObject) component.getModel().getValue("group")).getString("number"));
        assertNull(open("srm_portal_component").getModel().getValue("group"));

        // Each entry type with its header field and default name: setting the type fills the row's
        // name with the default and copies it to the header field, and renaming the row updates
        // that field.
        String[][] types = {{"2", "regbuttonname", "注册"}, {"3", "regquerybutton", "注册查询"}, {"5", "loginbutton", "登录"}};
        for (String[] type : types) {
            int row = component.getModel().createNewEntryRow("entryentity");
            component.setFieldValue("entrytype", type[0], row);
            assertEquals(type[2], component.getModel().getValue("entryname", row));
            assertEquals(type[2], component.getModel().getValue(type[1]));
            component.setFieldValue("entryname", "新" + type[2], row);
            assertEquals("新" + type[2], component.getModel().getValue(type[1]));
        }
        int row = component.getModel().createNewEntryRow("entryentity");
        // A type 4 row renamed to another text does not touch loginbutton, which keeps the name
        // the type 5 row was renamed to.
        component.setFieldValue("entrytype", "4", row);
        component.setFieldValue("entryname", "其他", row);
        assertEquals("新登录", component.getModel().getValue("loginbutton"));
    }
}
