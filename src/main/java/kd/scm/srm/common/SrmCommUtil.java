package kd.scm.srm.common;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * SRM公共方法
 */
public class SrmCommUtil {

    public static boolean isModifyPermission() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin plugin, String field, String preField) {
        throw new UnsupportedOperationException("issue 10");
    }
}
