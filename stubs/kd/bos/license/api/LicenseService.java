/*
 * Stand-in for the host platform's licence server: it always refuses. No setting, date or call
 * makes it grant a licence.
 */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public final class LicenseService {
    private LicenseService() {
    }

    /** Checks a feature of an app for a user: always refused, naming the licence form to show instead. */
    public static LicenseCheckResult checkFeature(String appId, String feature, long userId) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("bos_licensetip");
        return new LicenseCheckResult(false, "当前用户没有应用 " + appId + " 的许可（" + feature + "），请联系管理员。", form);
    }
}
