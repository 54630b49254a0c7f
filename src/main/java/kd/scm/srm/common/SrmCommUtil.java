package kd.scm.srm.common;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * SRM公共方法
 */
public class SrmCommUtil {

    /**
     * 当前用户是否有门户组件的修改权限
     */
    public static boolean isModifyPermission() {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), null, "XV1IC150UR4",
                "srm_portal_component", "modify");
    }

    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin plugin, String field, String preField) {
        throw new UnsupportedOperationException("issue 10");
    }
}
