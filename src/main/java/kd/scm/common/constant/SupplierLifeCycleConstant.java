package kd.scm.common.constant;

/**
 * 供应商生命周期
 */
public class SupplierLifeCycleConstant {

    /**
     * 供应商状态(bd_supplierstatus)：注册
     */
    public static final Long SUPSTATUS_REGISTER = 880835127960227840L;
}
