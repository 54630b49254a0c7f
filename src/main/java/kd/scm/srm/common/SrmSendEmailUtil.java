/*
 * Fills a mail template with values from an inquiry letter and sends it to the letter's own email
 * address, using the template name as the subject.
 */
package kd.scm.srm.common;

import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MailServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 邮件发送
 */
public class SrmSendEmailUtil {

    /**
     * Matches placeholders made of word characters and dots inside braces, such as {billno} or
     * {supplier.name}, capturing the inner name.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)\\}");

    /**
     * 按询价函的邮件模板(无则用缺省模板)向询价函邮箱发送邀约邮件：模板名称为主题，正文中的{字段}取询价函的值
     */
    public static void sendRfiMessage(DynamicObject issuerfi, Long admSupplierRegId, long rfimsgconfigId) {
        String fields = "name,richbigtext_tag";
        // If the given template id finds nothing, the default template is tried; with neither, no
        // mail is sent.
        DynamicObject config = QueryServiceHelper.queryOne("srm_rfimsgconfig", fields, new QFilter[]{new QFilter("id", "=", rfimsgconfigId)});
        if (config == null) {
            config = QueryServiceHelper.queryOne("srm_rfimsgconfig", fields, new QFilter[]{new QFilter("default", "=", true)});
        }
        if (config == null) {
            return;
        }
        // A template with no body text becomes an empty string, so a mail with an empty body is
        // still sent.
        Matcher matcher = FIELD.matcher(Objects.toString(config.getString("richbigtext_tag"), ""));
        StringBuffer body = new StringBuffer();
        while (matcher.find()) {
            Object value = issuerfi.get(matcher.group(1));
            // Dates are written as yyyy-MM-dd HH:mm:ss, null becomes empty text, and any other
            // value uses its toString.
            String text = value instanceof Date ? DateUtil.date2str((Date) value, "yyyy-MM-dd HH:mm:ss") : value == null ? "" : value.toString();
            // quoteReplacement keeps $ and \ in values literal; otherwise appendReplacement would
            // read them as group references.
            matcher.appendReplacement(body, Matcher.quoteReplacement(text));
        }
        // Copies the text after the last placeholder, which the loop alone would drop.
        matcher.appendTail(body);
        MailServiceHelper.send(issuerfi.getString("email"), config.getString("name"), body.toString());
    }
}
