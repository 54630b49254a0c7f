/*
 * Asks the license service whether a user may use an entity's feature of a given version, keyed as
 * entity@version, for example E@V.
 */
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseService;

/**
 * 许可检查
 */
public class FeatureCheckUtil {

    /**
     * 按版本检查应用的许可,由许可服务回答
     */
    public static LicenseCheckResult checkSRMFeatureByVersion(String appId, String entity, long userId, String version) {
        return LicenseService.checkFeature(appId, entity + "@" + version, userId);
    }
}
