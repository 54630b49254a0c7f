/*
 * Holds the stored code of the unconfirmed change-bill effect status, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 变更单生效确认状态(cfmstatus)
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
