/*
 * Maps supplier category admission states to their stored digit codes; for example, ONGOING is
 * stored as 0.
 */
package kd.scm.common.enums;

/**
 * 供应商品类准入状态(0:准入中;2:已退出;3:已失效)
 */
public enum SrmCategoryEnum {
    ONGOING("0"),
    QUITED("2"),
    INVALID("3");

    private final String val;

    SrmCategoryEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
