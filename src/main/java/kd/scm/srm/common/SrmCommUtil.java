/*
 * Form helpers: a check of the current user's modify permission on the portal component, and a
 * listener that keeps a base-data picker closed until another field is filled.
 */
package kd.scm.srm.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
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
        // The user comes from the current request context, so the answer depends on who is
        // calling.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), null, "XV1IC150UR4",
                "srm_portal_component", "modify");
    }

    /**
     * 选择field前须先填写preField,否则提示并取消选择
     */
    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin plugin, String field, String preField) {
        BasedataEdit edit = plugin.getControl(field);
        // preField is read each time the picker opens, not when the listener is added, so a value
        // filled in later is seen.
        edit.addBeforeF7SelectListener(e -> {
            if (ObjectUtils.isEmpty(plugin.getModel().getValue(preField))) {
                // The tip names the missing field by its display name, taken from the model's
                // property.
                String name = plugin.getModel().getProperty(preField).getDisplayName().toString();
                plugin.getView().showTipNotification(ResManager.loadKDString("请先填写“%1”。", "SrmCommUtil_0", "scm-srm-common", name));
                // Cancelling the event keeps the picker from opening.
                e.setCancel(true);
            }
        });
    }
}
