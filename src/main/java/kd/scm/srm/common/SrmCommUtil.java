package kd.scm.srm.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * SRM公共方法
 */
public class SrmCommUtil {

    public static boolean isModifyPermission() {
        throw new UnsupportedOperationException("issue 7");
    }

    /**
     * 选择field前须先填写preField,否则提示并取消选择
     */
    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin plugin, String field, String preField) {
        BasedataEdit edit = plugin.getControl(field);
        edit.addBeforeF7SelectListener(e -> {
            if (ObjectUtils.isEmpty(plugin.getModel().getValue(preField))) {
                String name = plugin.getModel().getProperty(preField).getDisplayName().toString();
                plugin.getView().showTipNotification(ResManager.loadKDString("请先填写“%1”。", "SrmCommUtil_0", "scm-srm-common", name));
                e.setCancel(true);
            }
        });
    }
}
