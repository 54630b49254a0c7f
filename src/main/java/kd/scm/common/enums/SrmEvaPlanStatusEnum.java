/*
 * Maps evaluation plan state names to stored letters: APPROVED is stored as G and ENDED as Z;
 * getValue returns the letter.
 */
package kd.scm.common.enums;

/**
 * 评估计划的业务状态(A:未启动;B:已启动;C:供应商参评中;D:供应反馈完毕;E:供应商评估中;F:供应商评估完毕;G:已结束;Z:已终止)
 */
public enum SrmEvaPlanStatusEnum {
    APPROVED("G"),
    ENDED("Z");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
