/*
 * Reads two application parameters for an organization from the parameter cache: whether admission
 * goes by category, and the category level.
 */
package kd.scm.srm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 品类准入配置(应用参数 iscategory、categorylevel)
 */
public class SrmCategoryConfigUtil {

    /**
     * 组织是否按品类准入;组织为空时取根组织的参数
     */
    public static boolean isCategory(DynamicObject org) {
        Object value = getParam(org, "iscategory");
        // Only text equal to "true", ignoring case, counts. A missing or any other value gives
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 品类准入的物料分类层级,未设置时为null
     */
    public static String getCategoryLeve(DynamicObject org) {
        Object value = getParam(org, "categorylevel");
        // Whatever type the cache holds is returned as its string form.
        return value == null ? null : value.toString();
    }

    private static Object getParam(DynamicObject org, String key) {
        AppParam appParam = new AppParam();
        // View type and app id are fixed, so only the organization varies between lookups.
        appParam.setViewType("15");
        appParam.setAppId("XV1IC150UR4");
        // A null organization falls back to the root organization's id, so callers without an org
        // still get a value.
        appParam.setOrgId(org == null ? OrgUnitServiceHelper.getRootOrgId() : Long.valueOf(org.getLong("id")));
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam).get(key);
    }
}
