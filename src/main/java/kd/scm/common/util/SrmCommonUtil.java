/*
 * Shared SRM helpers: updating evaluation plans once their score reports reach given states,
 * reading the single selected list row, switching a score report's status tab, checking tree
 * focus, defaulting the org and reading app switches. The switch readers share isParamOn, which
 * reads one parameter of a fixed app id through ParamUtil.
 */
package kd.scm.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * SRM公共方法
 */
public class SrmCommonUtil {

    /**
     * 计划下的评分报告全部处于给定状态时,更新评估计划(或批量评估计划)的业务状态
     */
    public static void setEvaPlanStatus(Set<Long> planIds, String planStatus, String... rptStatus) {
        // When no rptStatus is given, no report can match, so no plan changes.
        List<String> statuses = Arrays.asList(rptStatus);
        for (Long planId : planIds) {
            DynamicObjectCollection rpts = QueryServiceHelper.query("srm_scorerpt", "bizstatus",
                    new QFilter[]{new QFilter("taskbillid", "=", planId)});
            // A plan with no reports is skipped; otherwise every report must be in one of the
            // given states. With G and Z given, reports G and Z update the plan, but reports G and
            // D do not.
            if (rpts.isEmpty() || !rpts.stream().allMatch(r -> statuses.contains(r.getString("bizstatus")))) {
                continue;
            }
            QFilter byId = new QFilter("id", "=", planId);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "id,bizstatus", new QFilter[]{byId});
            // Ids not found as evaluation plans are tried as batch evaluation plans; if neither
            // exists, nothing happens.
            if (plan == null) {
                plan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch", "id,bizstatus", new QFilter[]{byId});
            }
            if (plan != null) {
                plan.set("bizstatus", planStatus);
                // Plans are saved one at a time inside the loop.
                SaveServiceHelper.save(new DynamicObject[]{plan});
            }
        }
    }

    /**
     * 列表中选中的唯一一行的id;未选或多选时提示并返回0
     */
    public static long getBillSelectedId(IFormView view, BillList billList) {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "SrmCommonUtil_0", "scm-common"));
            return 0L;
        }
        // The primary key must be numeric text, or Long.parseLong throws.
        return Long.parseLong(rows.get(0).getPrimaryKeyValue().toString());
    }

    /**
     * 评估报告的状态页签:激活与业务状态对应的页签(如 d -> dtab)
     */
    public static void setScoreRptTabStatus(IFormView view, IDataModel model) {
        String bizstatus = model.getDataEntity().getString("bizstatus");
        if (bizstatus != null && !bizstatus.isEmpty()) {
            // A blank status leaves the current tab; otherwise the page named from the letter must
            // exist in status_tabap.
            BillFormUtil.activeTab(view, "status_tabap", bizstatus.toLowerCase() + "tab");
        }
    }

    /**
     * 树形列表是否选中了有效的树节点(非根节点);否则提示并返回false
     */
    public static boolean verifycurrentNode(IListView listView) {
        TreeView tree = listView.getControl("treeview");
        String nodeId = tree.getTreeState().getFocusNodeId();
        // Only checks that some node has focus; which node it is does not matter.
        if (nodeId == null || nodeId.isEmpty()) {
            listView.showTipNotification(ResManager.loadKDString("请先在左侧树中选择一个分类节点。", "SrmCommonUtil_1", "scm-common"));
            return false;
        }
        return true;
    }

    /**
     * 组织默认为当前组织
     */
    public static void setOrgDefaultValue(IDataModel model) {
        // Overwrites any org already in the model with the request's current org.
        model.setValue("org", RequestContext.get().getOrgId());
    }

    /**
     * 准入相关的应用参数开关:按采购组织准入(ispurorg)、按品类准入(iscategory)
     */
    public static Map<String, Boolean> getSrmParameter() {
        Map<String, Boolean> params = new HashMap<>();
        // Both keys are always present; an unset parameter reads as false.
        for (String key : new String[]{"ispurorg", "iscategory"}) {
            params.put(key, isParamOn(key));
        }
        return params;
    }

    /**
     * 是否启用新准入流程(应用参数 enablenewaccessflow)
     */
    public static boolean enableNewAccessFlow() {
        return isParamOn("enablenewaccessflow");
    }

    private static boolean isParamOn(String key) {
        Object value = ParamUtil.getParamObj("XV1IC150UR4", key);
        // Only text that Boolean.parseBoolean accepts counts: true in any letter case is on, while
        // 1 is off.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 主键,对象为空时为0
     */
    public static long getPkValue(DynamicObject obj) {
        // Parses the key's text form, so the key must be numeric.
        return obj == null ? 0L : Long.parseLong(obj.getPkValue().toString());
    }
}
