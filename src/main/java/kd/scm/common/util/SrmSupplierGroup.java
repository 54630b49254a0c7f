/*
 * Prepares a supplier classification selection list: groups it by the supplier classification
 * standard and, when an org is given, sets that org as the use org.
 */
package kd.scm.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

/**
 * 供应商分类
 */
public class SrmSupplierGroup {

    /**
     * 供应商分类选择列表:按供应商分类标准,组织不为空时取该组织可用的分类
     */
    public static void beforeF7Select(BeforeF7SelectEvent event, Long orgId) {
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        GroupStandardUtil.getSupplierGroupStandard(parameter);
        if (orgId != null) {
            parameter.setUseOrgId(orgId);
        }
    }
}
