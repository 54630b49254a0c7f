/*
 * Points a selection list's grouping at a fixed classification standard by setting the
 * groupstandard custom parameter; both methods set the same value.
 */
package kd.scm.common.sdk.sdkutil;

import kd.bos.list.ListShowParameter;

/**
 * 分类标准
 */
public class GroupStandardUtil {

    /**
     * 供应商选择列表按供应商分类标准(JBFLBZ)分组
     */
    public static void getSupplierGroupStandard(ListShowParameter parameter) {
        parameter.setCustomParam("groupstandard", "JBFLBZ");
    }

    /**
     * 物料选择列表按应用的物料分类标准(JBFLBZ)分组
     */
    public static void getMaterialGroupStandard(ListShowParameter parameter, String appNumber) {
        parameter.setCustomParam("groupstandard", "JBFLBZ");
    }
}
