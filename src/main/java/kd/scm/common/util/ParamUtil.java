/*
 * Reads one application parameter from the cached parameters of the root organization, using the
 * fixed view type 15; returns null when the key is absent.
 */
package kd.scm.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class ParamUtil {

    /**
     * 取应用参数值(根组织),未设置时为null
     */
    public static Object getParamObj(String appId, String paramKey) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(appId);
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam).get(paramKey);
    }
}
