/*
 * Creates one administrator user for a supplier from its contact name, phone and email. It first
 * checks that no existing bos_user already has that phone or email, and reports the outcome in a
 * map with succed and message.
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商审批
 */
public class SrmApproveUtil {

    /**
     * 以供应商的联系人及手机(新手机优先)、邮箱生成供应商管理员用户；手机或邮箱已被用户使用时失败
     */
    public static Map<String, Object> createSupplierUser(Long srmSupplierId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject supplier = QueryServiceHelper.queryOne("srm_supplier", "linkman,phone,newphone,newemail",
                new QFilter[]{new QFilter("id", "=", srmSupplierId)});
        // newphone wins whenever it is non-empty; otherwise phone is used, so a supplier with only
        // phone set still gets a number.
        String phone = StringUtils.isNotEmpty(supplier.getString("newphone")) ? supplier.getString("newphone") : supplier.getString("phone");
        String email = supplier.getString("newemail");
        // The conflict filter ORs whichever of phone and email are present. With neither, used
        // stays null, no uniqueness check runs, and the user is created with both empty.
        QFilter used = StringUtils.isNotEmpty(phone) ? new QFilter("phone", "=", phone) : null;
        if (StringUtils.isNotEmpty(email)) {
            used = used == null ? new QFilter("email", "=", email) : used.or(new QFilter("email", "=", email));
        }
        // A single matching user fails the whole call with succed false, and nothing is saved.
        if (used != null && QueryServiceHelper.exists("bos_user", used.toArray())) {
            result.put("succed", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("手机号或邮箱已被其他用户使用。", "SrmApproveUtil_0", "scm-srm-common"));
            return result;
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", supplier.getString("linkman"));
        user.set("phone", phone);
        user.set("email", email);
        // The new user is bound to the supplier id and flagged as admin; the supplier's linkman
        // becomes the user's name.
        user.set("supplier", srmSupplierId);
        user.set("isadmin", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{user});
        result.put("succed", Boolean.TRUE);
        result.put("message", "");
        return result;
    }
}
