/*
 * Reads the issupplierversion app parameter; only text that parses as true turns it on, and null
 * or unset gives false.
 */
package kd.scm.common.util;

/**
 * 供应商SRM版本
 */
public class SrmSupplierVersionUtil {

    /**
     * 是否启用供应商版本(应用参数 issupplierversion)
     */
    public static boolean isEnableSupplieSrmVersion() {
        Object value = ParamUtil.getParamObj("XV1IC150UR4", "issupplierversion");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
