package kd.scm.srm.common.constant;

/**
 * SRM常量
 */
public class SrmConstant {
    /** 准入节点分录 */
    public static final String ENTRY_NODE = "entry_node";
}
