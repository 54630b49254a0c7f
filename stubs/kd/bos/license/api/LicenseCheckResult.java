/* Stand-in for the host platform (kd.bos): the answer of the licence service (refused, with a message and a form to show). */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
