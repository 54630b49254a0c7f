/*
 * Maps supplier registration audit states to the letters C through F stored in auditstatus;
 * getValue returns the letter.
 */
package kd.scm.common.enums;

/**
 * 供应商注册审批状态(auditstatus)
 */
public enum SrmSupplierStatusEnum {
    SUCCESS("C"),
    UNAUDIT("D"),
    APTITUDE("E"),
    UNAPROVE("F");

    private final String value;

    SrmSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
