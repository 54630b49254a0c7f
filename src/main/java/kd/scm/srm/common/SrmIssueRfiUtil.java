/*
 * Decides whether the invitation mail for an inquiry letter may be sent again, and gives the
 * reason when it may not.
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 询价函工具
 */
public class SrmIssueRfiUtil {

    /**
     * 校验询价函能否重发邀约邮件：已审核、供应商未确认、有邮箱；返回 succed("true"/"false")、message
     */
    public static Map<String, Object> verifyResendEmail(DynamicObject issuerfi) {
        String message = null;
        // Checks run in a fixed order and only the first failure is reported. For example, an
        // unaudited letter with no email gets only the status message.
        if (!"C".equals(issuerfi.getString("billstatus"))) {
            message = ResManager.loadKDString("只有已审核的询价函才能重发邮件。", "SrmIssueRfiUtil_0", "scm-srm-common");
        } else if ("Y".equals(issuerfi.getString("haveconfirm"))) {
            message = ResManager.loadKDString("供应商已确认，无需重发邮件。", "SrmIssueRfiUtil_1", "scm-srm-common");
        } else if (StringUtils.isBlank(issuerfi.getString("email"))) {
            message = ResManager.loadKDString("邮箱为空，无法重发邮件。", "SrmIssueRfiUtil_2", "scm-srm-common");
        }
        Map<String, Object> result = new HashMap<>(2);
        // succed is stored as the text "true" or "false", unlike the Boolean used in the other
        // result maps, so callers compare strings. message is null on success.
        result.put("succed", String.valueOf(message == null));
        result.put("message", message);
        return result;
    }
}
