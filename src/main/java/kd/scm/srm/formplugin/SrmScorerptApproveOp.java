/*
 * Handles the audit and reject operations on score reports by setting each report's status and
 * then updating the evaluation plans, group plans and related records that depend on it.
 * onPreparePropertys loads the task bill id and status fields so the later hooks can use them.
 * beginOperationTransaction sets the report's bizstatus for the operation key.
 * endOperationTransaction then, in order, updates the statuses of the linked evaluation plans,
 * runs synsupgrade after an audit, and may mark a group plan as ready to calculate. Last, for
 * every operation key, it reloads the processed reports and runs writebackscene on them.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 绩效评分审核
*/
public class SrmScorerptApproveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the fields that the transaction hooks below read and write, so that the entities passed
     * to them carry taskbillid and bizstatus.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taskbillid");
        fieldKeys.add("bizstatus");
        fieldKeys.add("taskbillid");
    }

    /**
     * [beginOperationTransaction 校验的操作之后]
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs before the transaction work, so the new status is already on the entities when the
        // operation saves them. Keys other than auditacc and reject leave bizstatus unchanged.
        DynamicObject[] validExtDataEntities = e.getDataEntities();
        String key = e.getOperationKey();
        for (DynamicObject obj : validExtDataEntities) {
            if (StringUtils.equals(key, "auditacc")) {
                obj.set("bizstatus", SrmScoreStatusEnum.APPROVED.getValue());
            }
            if (StringUtils.equals(key, "reject")) {
                obj.set("bizstatus", SrmScoreStatusEnum.UNAPPROVED.getValue());
            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        // 更新绩效计划单据状态
        Set<Long> taskbillIds = new HashSet<>();
        // Audit and reject both collect the plan ids. The HashSet keeps one copy of each when
        // several reports share a plan, and the ids go to SrmCommonUtil.setEvaPlanStatus together
        // with the approved plan status and the approved and unapproved report statuses.
        if (StringUtils.equals(key, "auditacc") || StringUtils.equals(key, "reject")) {
            DynamicObject[] objs = e.getDataEntities();
            for (DynamicObject obj : objs) {
                taskbillIds.add((obj.getLong("taskbillid")));
            }
            SrmCommonUtil.setEvaPlanStatus(taskbillIds, SrmEvaPlanStatusEnum.APPROVED.getValue(), SrmScoreStatusEnum.APPROVED.getValue(), SrmScoreStatusEnum.UNAPPROVED.getValue());
        }

        // 审核通过后执行同步升级操作
        if (StringUtils.equals(key, "auditacc")) {
            // The option sets ishasright to "true", and a copy of it is passed with the ids of the
            // same reports to the synsupgrade operation on srm_scorerpt. The capacity of 12 is
            // only a sizing hint.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            List<Object> pkvalues = new ArrayList<>(12);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                pkvalues.add(dataEntity.getPkValue());
            }
            OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", pkvalues.toArray(), option.copy());
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(key, "auditacc")) {
            // Each audited report's plan is looked up first in srm_evaplan and then in
            // srm_evaplan_batch. A groupevaplanno of null or 0 means there is no group plan and
            // nothing is written back. Reports that share one group plan repeat the same check.
            for (DynamicObject obj : dataEntities) {
                long taskbillid = obj.getLong("taskbillid");
                DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
                if (srm_evaplan == null) {
                    srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
                }
                Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
                if (groupevaplanno != null && groupevaplanno != 0) {
                    // 如果所有绩效类单据审核完成，需要将集团考核单据中的可计算标识改为可计算（即1）
                    writeBackGroupEvaPlanCalStatus(groupevaplanno);
                }
            }
        }
        // Runs for every operation key. It reloads the processed reports by id with the fields
        // that writebackscene works on, then runs that operation with no option.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject data : e.getDataEntities()) {
            long id = data.getLong("id");
            idSet.add(id);
        }
        DynamicObject[] srm_scorerpts = BusinessDataServiceHelper.load("srm_scorerpt", "id,bizstatus,taskbillno,sumscore", new QFilter[]{new QFilter("id", "in", idSet)});
        OperationServiceHelper.executeOperate("writebackscene", "srm_scorerpt", srm_scorerpts, null);

    }

    /**
     * Sets cansumcalculate to "1" on the group plan only when no plan in the group has status A or
     * B and every report of those plans has status G or Z. For example, plans with status C and
     * reports with statuses G, Z, G leave wb true, so the group plan is saved. A single report
     * with status B clears wb.
     */
    private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            // Plans are looked up in srm_evaplan first and in srm_evaplan_batch only when
            // srm_evaplan returns none. The two sources are never merged.
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        }
        Set<Long> evaplanIds = new HashSet<>(16);
        boolean wb = true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
                wb = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }

        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            // One unfinished report is enough to block the write-back, so the loop stops at the
            // first one.
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                wb = false;
                break;
            }
        }

        if (wb) {
            // Only the group plan whose id equals groupevaplanno is loaded, changed and saved.
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }
}
