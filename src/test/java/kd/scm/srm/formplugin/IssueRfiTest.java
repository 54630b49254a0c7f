/*
 * Exercises the request-for-information list and the mail template form through the host. setUp
 * saves one default template whose body carries {suppliername}, {mailvalidity} and {org.name}
 * placeholders, and three requests that share it: Acme and Beta with status C, Beta already
 * confirmed, and a third with status A. List tests select rows, press toolbar items and answer
 * confirms, then read the notices, the store and the mails recorded by MailServiceHelper; form
 * tests set rich text, save, and check the stored body and which template is default.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.message.MailServiceHelper;
import kd.scm.common.util.DateUtil;

/** Mail templates (SrmRfiMsgConfigEdit) and the list of requests for information (SrmIssueRfiList). */
class IssueRfiTest {
    private DynamicObject template;
    private DynamicObject acme;
    private DynamicObject beta;
    private DynamicObject draft;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        template = Records.save("srm_rfimsgconfig", "name", "邀约", "default", true,
                "richbigtext_tag", "<p>{suppliername}，请于{mailvalidity}前在{org.name}注册</p>");
        acme = rfi("Acme", "a@acme.com", "C", "N");
        beta = rfi("Beta", "b@beta.com", "C", "Y");
        draft = rfi("Acme Two", "c@acme.com", "A", "N");
    }

    private DynamicObject rfi(String supplier, String email, String status, String confirmed) {
        // Each request gets its own new org with the same name and a mailvalidity at epoch zero,
        // which the refusal test uses to show the date was not touched.
        return Records.save("srm_issuerfi", "billno", "RFI-" + email, "suppliername", supplier, "email", email, "billstatus", status,
                "haveconfirm", confirmed, "rfimsgconfig", template, "org", Records.save("bos_org", "name", "总部"), "mailvalidity", new Date(0));
    }

    /**
     * Turns alternating key, value arguments into custom parameters; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static ListView list(Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_issuerfi");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) Host.open(p);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        list.getRows().forEach(r -> names.add(r.getString("suppliername")));
        return names;
    }

    @Test
    void fromTheAdmittancePanelTheFilterDefaultsApplyOnce() {
        assertEquals(3, list().getRows().size());
        // Only Acme comes back, not Acme Two, although its name contains the search text as well.
        ListView list = list("fromAdmitancePanelFlag", true, "searchText", "Acme", "searchField", "supname");
        assertEquals(Arrays.asList("Acme"), names(list));
        assertEquals("1", list.getPageCache().get("needClearFilter"));
        // Searching the supplier name as an org name finds nothing; searching all fields by the
        // org name still returns just Acme, although all three requests carry that org name.
        assertTrue(names(list("fromAdmitancePanelFlag", true, "searchText", "Acme", "searchField", "orgname")).isEmpty());
        assertEquals(Arrays.asList("Acme"), names(list("fromAdmitancePanelFlag", true, "searchText", "总部", "searchField", "all")));
    }

    @Test
    void templatesOpenFromTheList() {
        ListView list = list();
        // The template button opens the template list, not a bill, in a new main tab.
        list.clickItem("toolbarap", "rfimsgconfig");
        FormView templates = list.lastShownForm();
        assertTrue(templates instanceof ListView);
        assertEquals("srm_rfimsgconfig", templates.getFormId());
        assertEquals(ShowType.MainNewTabPage, templates.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void resendExtendsTheValidityAndMailsTheTemplate() {
        // A srm_user, a srm_supplierreg and an adm_supplierreg all matching Acme are saved; the
        // refusal test shows that without all of them the resend is refused.
        Records.save("srm_user", "number", "a@acme.com");
        Records.save("srm_supplierreg", "phone", "a@acme.com");
        Records.save("adm_supplierreg", "name", "Acme");
        ListView list = list();
        list.selectRows(acme.getPkValue());
        list.clickItem("toolbarap", "resendemail");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("重发成功。"), list.getNotifications());
        // Expected validity: the end of today as formatEndDate gives it, plus seven days; the
        // stored value and the mailed text must both use it.
        Date validity = DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7);
        assertEquals(validity, Store.load("srm_issuerfi", acme.getPkValue()).getDate("mailvalidity"));
        MailServiceHelper.Mail mail = MailServiceHelper.sent().get(0);
        assertEquals("a@acme.com", mail.to);
        assertEquals("邀约", mail.subject);
        // The placeholders are filled from the request: supplier name, the new validity formatted
        // as yyyy-MM-dd HH:mm:ss, and the org name.
        assertEquals("<p>Acme，请于" + DateUtil.date2str(validity, "yyyy-MM-dd HH:mm:ss") + "前在总部注册</p>", mail.body);
    }

    @Test
    void resendIsRefusedWithATip() {
        ListView list = list();
        // Beta is refused because it is already confirmed and the status A request because it is
        // not audited; neither refusal asks for confirmation first.
        for (DynamicObject r : new DynamicObject[]{beta, draft}) {
            list.selectRows(r.getPkValue());
            list.clickItem("toolbarap", "resendemail");
        }
        assertTrue(list.getConfirms().isEmpty());
        assertEquals(Arrays.asList("供应商已确认，无需重发邮件。", "只有已审核的询价函才能重发邮件。"), list.getNotifications());
        list.getNotifications().clear();
        Records.save("srm_user", "number", "a@acme.com");
        list.selectRows(acme.getPkValue());
        // Cancel on the confirm adds no notice and changes nothing; the second press is answered
        // Yes.
        list.clickItem("toolbarap", "resendemail");
        list.answerConfirm(MessageBoxResult.Cancel);
        list.clickItem("toolbarap", "resendemail");
        list.answerConfirm(MessageBoxResult.Yes);
        // With only the srm_user record present the resend is refused, the validity keeps its
        // epoch-zero value and no mail goes out.
        assertEquals(Arrays.asList("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。"), list.getNotifications());
        assertEquals(new Date(0), Store.load("srm_issuerfi", acme.getPkValue()).getDate("mailvalidity"));
        assertTrue(MailServiceHelper.sent().isEmpty());

        // Adding the srm_supplierreg record is still not enough without an adm_supplierreg, so the
        // same refusal is added as a second notice.
        Records.save("srm_supplierreg", "phone", "a@acme.com");
        list.clickItem("toolbarap", "resendemail");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, list.getNotifications().size());
        assertEquals("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", list.getNotifications().get(1));
        assertTrue(MailServiceHelper.sent().isEmpty());
    }

    @Test
    void templateOffersTheRequestFieldsAndAppendsThePick() {
        FormShowParameter p = new BillShowParameter();
        p.setFormId("srm_rfimsgconfig");
        FormView form = Host.open(p);
        List<String> values = new ArrayList<>();
        for (ComboItem item : form.<ComboEdit>getControl("insertfield").getComboItems()) {
            values.add(item.getValue());
        }
        assertEquals(Arrays.asList("billno", "org.name", "suppliername", "email", "mailvalidity", "createtime", "rfimsgconfig.name"), values);
        // Each pick appends its field in braces to the editor text and the combo is then cleared,
        // so picks accumulate.
        form.setFieldValue("insertfield", "suppliername");
        form.setFieldValue("insertfield", "org.name");
        assertEquals("{suppliername}{org.name}", form.<RichTextEditor>getControl("richtexteditorap").getText());
        assertNull(form.getModel().getValue("insertfield"));
    }

    @Test
    void aBrokenImageStopsTheSaveWithAMessage() {
        FileServiceFactory.getImageFileService().upload("a/bad.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        FormShowParameter p = new BillShowParameter();
        p.setFormId("srm_rfimsgconfig");
        FormView form = Host.open(p);
        form.setFieldValue("default", true);
        // The src reaches the uploaded file through its downloadImage path followed by a query
        // string.
        form.<RichTextEditor>getControl("richtexteditorap").setText("<img src=\"http://h/downloadImage/a/bad.png?t=1\">");
        form.clickItem("tbmain", "bar_save");
        // The failed save shows a message, stores no new template and leaves the old one default,
        // so default moves only on a save that succeeds.
        assertEquals(Arrays.asList("图片保存失败，请重新上传。"), form.getMessages());
        assertEquals(1, Store.all("srm_rfimsgconfig").size());
        assertTrue(Store.load("srm_rfimsgconfig", template.getPkValue()).getBoolean("default"));
    }

    @Test
    void savingInlinesImagesAndTakesTheDefault() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2 by 2 image written as PNG, so this upload can be read back.
        ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        FileServiceFactory.getImageFileService().upload("a/b.png", png.toByteArray());
        FormShowParameter p = new BillShowParameter();
        p.setFormId("srm_rfimsgconfig");
        FormView form = Host.open(p);
        form.setFieldValue("name", "新模板");
        form.setFieldValue("default", true);
        form.<RichTextEditor>getControl("richtexteditorap").setText("<img src=\"http://h/downloadImage/a/b.png?t=1\"><img src=\"http://h/x.png\">");
        form.clickItem("tbmain", "bar_save");
        String body = form.getModel().getDataEntity().getString("richbigtext_tag");
        // The downloadImage source is replaced by a base64 JPEG data URI, while a source outside
        // downloadImage is kept as written.
        assertTrue(body.startsWith("<img src=\"data:image/jpeg;base64,/9j/") && body.endsWith("<img src=\"http://h/x.png\">"), body);
        // Saving a new default takes the flag away from the template saved in setUp.
        assertFalse(Store.load("srm_rfimsgconfig", template.getPkValue()).getBoolean("default"));

        BillShowParameter again = new BillShowParameter();
        again.setFormId("srm_rfimsgconfig");
        again.setPkId(form.getModel().getDataEntity().getPkValue());
        // Reopening the saved template by key shows the inlined body unchanged in the editor.
        assertEquals(body, Host.open(again).<RichTextEditor>getControl("richtexteditorap").getText());
    }
}
