/*
 * Drives the portal page and the registration-navigation wizard through the test host, checking
 * which forms open, how they are shown and which custom parameters they carry. Every test first
 * signs in user 1 with org 100 under account "acct1". form() builds show parameters from key/value
 * pairs, and notice() stores the help notice that the registration flow looks up by biztype. A
 * child form's answer is simulated by calling returnDataToParent and then close on it, and the
 * assertions then read what the opener showed next.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** The portal page (SrmPortalPlugin) and the registration wizard (SrmRegisterNavEditPlugin). */
class PortalRegistrationTest {

    @BeforeEach
    void setUp() {
        // Each test starts from the same signed-in session, so results do not depend on test
        // order.
        Host.signIn(1L, 100L);
        // The portal's login link is expected to carry this account id.
        RequestContext.get().setAccountId("acct1");
    }

    /**
     * params are read as alternating key and value. Each key must be a String for the cast, and an
     * odd count would index past the end on params[i + 1].
     */
    private static FormShowParameter form(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return p;
    }

    private static void notice(String biztype) {
        // The notice is enabled ("status" "1"), in bill status "C" and marked necessaryreg. The
        // registration test shows that a notice with status "0" is not enough to put the notice
        // step first.
        Records.save("srm_srmhelp", "biztype", biztype, "status", "1", "billstatus", "C", "necessaryreg", true);
    }

    @Test
    void portalLinksToLoginAndOpensTheTemporaryLogin() {
        FormView portal = Host.open(form("srm_portal"));
        String url = portal.<Hyperlink>getControl("login").getUrl();
        // The URL must end with the login page plus the account id, and "//login" must not appear,
        // so the path separator before the page is not doubled.
        assertTrue(url.endsWith("/login.html?accountId=acct1") && !url.contains("//login"), url);
        portal.clickButton("login_tmp");
        // The temporary login is expected as a modal adm_login form rather than a link.
        assertEquals("adm_login", portal.lastShownForm().getFormId());
        assertEquals(ShowType.Modal, portal.lastShownForm().getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void registrationShowsTheNoticesFirstAndRegistersOnAgree() {
        // This notice has status "0", so the first click proves that such a notice is ignored and
        // registration opens at once.
        Records.save("srm_srmhelp", "biztype", "2", "status", "0", "billstatus", "C", "necessaryreg", true);
        FormView portal = Host.open(form("srm_portal"));
        portal.clickButton("regist");
        assertEquals("adm_register", portal.lastShownForm().getFormId());

        // With an enabled notice for biztype "2", the same click now opens the notice list
        // instead.
        notice("2");
        portal.clickButton("regist");
        FormView notices = portal.lastShownForm();
        assertEquals("srm_srmhelp_query_reg", notices.getFormId());
        assertEquals("oldsrm", notices.getFormShowParameter().getCustomParam("type"));
        // Disagreeing and closing opens nothing new, so the notice form is still the last one
        // shown.
        notices.returnDataToParent("disagree");
        notices.close();
        assertEquals(notices, portal.lastShownForm());

        portal.clickButton("regist");
        // Agreeing opens adm_register and passes the agreement on as the string "true".
        portal.lastShownForm().returnDataToParent("agree");
        portal.lastShownForm().close();
        assertEquals("adm_register", portal.lastShownForm().getFormId());
        assertEquals("true", portal.lastShownForm().getFormShowParameter().getCustomParam("agree"));
    }

    /**
     * Packs the values into a FormShowParameter with no form id, returns it as the step's result,
     * and then closes the step. This is the shape the wizard tests use to report a finished step.
     */
    private static void finish(FormView step, Object... params) {
        step.returnDataToParent(form(null, params));
        step.close();
    }

    /**
     * Collects the wizard's step titles in display order, using each title's locale value.
     */
    private static List<String> titles(FormView nav) {
        List<String> titles = new ArrayList<>();
        for (StepsOption o : nav.<Wizard>getControl("wizardap").getStepsOptions()) {
            titles.add(o.getTitle().getLocaleValue());
        }
        return titles;
    }

    @Test
    void supplierWizardWalksThroughItsSteps() {
        notice("2");
        FormView nav = Host.open(form("srm_register_navigation", "registerType", "2"));
        // For register type "2" with a matching notice, there are four steps and the protocol step
        // comes first.
        assertEquals("[注册协议, 用户创建, 注册信息填写, 注册审批]", titles(nav).toString());
        FormView step = nav.lastShownForm();
        assertEquals("srm_srmreg_query_layout", step.getFormId());
        // The step is embedded in the navigation form's "content" container, not opened as a
        // separate window, and it receives the register type.
        assertEquals(ShowType.InContainer, step.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("content", step.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("2", step.getFormShowParameter().getCustomParam("registerType"));

        // Finishing the protocol moves the wizard to step index 1 and opens adm_accessregister.
        // The "on" label for that step becomes visible and the "in" label is hidden.
        finish(step, "isfinish", true);
        assertEquals("adm_accessregister", nav.lastShownForm().getFormId());
        assertEquals(1, nav.<Wizard>getControl("wizardap").getWizardCurrentStep().get("currentStep"));
        assertTrue(nav.isVisible("labelapnum_accessreg_on"));
        assertFalse(nav.isVisible("labelapnum_accessreg_in"));

        // Returning a show parameter makes the wizard open that form again. That gives three shown
        // forms: the protocol step, the first access form and this one.
        FormShowParameter again = form("adm_accessregister");
        nav.lastShownForm().returnDataToParent(again);
        nav.lastShownForm().close();
        assertEquals("adm_accessregister", nav.lastShownForm().getFormId());
        assertEquals(3, nav.getShownForms().size());

        // A step result with close = true closes the whole wizard.
        finish(nav.lastShownForm(), "close", true);
        assertTrue(nav.isClosed());
    }

    @Test
    void expertWizardWithoutNoticeSkipsTheProtocolStep() {
        notice("2");
        // Type "A" has no step for the type-"2" notice, so there are three steps, the protocol
        // step is missing, and step numbering starts at "1".
        FormView nav = Host.open(form("srm_register_navigation", "registerType", "A"));
        assertEquals("[用户创建, 资料填写, 注册完成]", titles(nav).toString());
        assertEquals("tnd_expertreg", nav.lastShownForm().getFormId());
        assertFalse(nav.isVisible("regflex"));
        assertEquals("1", nav.<Label>getControl("labelapnum_accessreg_on").getText());
        assertEquals("3", nav.<Label>getControl("labelapnum_register_in").getText());

        // With operate = "laststep" the wizard opens the same step again rather than moving on,
        // which makes two shown forms. A plain finish then moves on to tnd_regexpert.
        finish(nav.lastShownForm(), "isfinish", true, "operate", "laststep");
        assertEquals("tnd_expertreg", nav.lastShownForm().getFormId());
        assertEquals(2, nav.getShownForms().size());
        finish(nav.lastShownForm(), "isfinish", true);
        assertEquals("tnd_regexpert", nav.lastShownForm().getFormId());
    }

    @Test
    void wizardOpensAGivenPageWithoutNavigationAndClosesOnUnknownReturn() {
        // A "page" parameter opens that page straight away. "isfinish" is not passed on to it, the
        // navbar is hidden, and the form's style height "h" is set to "0px".
        FormView nav = Host.open(form("srm_register_navigation", "registerType", "2", "page", "adm_supplierreg", "isfinish", true));
        FormView page = nav.lastShownForm();
        assertEquals("adm_supplierreg", page.getFormId());
        assertNull(page.getFormShowParameter().getCustomParam("isfinish"));
        assertFalse(nav.isVisible("navbar"));
        assertEquals("0px", ((Map<?, ?>) nav.getControlMetadata("srm_register_navigation").get("s")).get("h"));

        // A return value the wizard does not handle as a step result closes the wizard.
        page.returnDataToParent("done");
        page.close();
        assertTrue(nav.isClosed());
    }

    @Test
    void wizardToolbarReturnsToTheOpenerOrCloses() {
        FormView nav = Host.open(form("srm_register_navigation"));
        // "regviewdetail" closes the wizard with return data "1111", while "regclose" closes it
        // with no return data.
        nav.clickItem("toolbarap", "regviewdetail");
        assertEquals("1111", nav.getReturnData());
        assertTrue(nav.isClosed());

        nav = Host.open(form("srm_register_navigation"));
        nav.clickItem("toolbarap", "regclose");
        assertTrue(nav.isClosed());
        assertNull(nav.getReturnData());
    }
}
