/*
 * Holds the stored bizstatus letter of a recruiting recruitment bill, returned by getValue.
 */
package kd.scm.common.enums;

/**
 * 招募单的招募状态(bizstatus)
 */
public enum SrmRecruitStatusEnum {
    RECRUITING("B");

    private final String value;

    SrmRecruitStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
