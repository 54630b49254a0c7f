/*
 * Maps bill status names to the single-letter codes stored in billstatus; getVal returns the
 * stored code.
 */
package kd.scm.common.enums;

/**
 * 单据状态(billstatus)
 */
public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C"),
    CLOSED("D"),
    CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
