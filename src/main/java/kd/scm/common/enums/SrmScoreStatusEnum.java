/*
 * Maps score task and score report states to the letters stored in bizstatus, from TOBESCORE as B
 * through ENDED as Z.
 */
package kd.scm.common.enums;

/**
 * 评分任务及评分报告的业务状态(bizstatus)
 */
public enum SrmScoreStatusEnum {
    TOBESCORE("B"),
    PARTSCORED("C"),
    SCORED("D"),
    TRIALED("E"),
    UNTRIALED("F"),
    APPROVED("G"),
    UNAPPROVED("H"),
    ENDED("Z");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
