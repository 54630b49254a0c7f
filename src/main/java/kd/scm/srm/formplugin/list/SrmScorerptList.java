/*
 * Restricts a list of score reports to audited ones in chosen business states, and checks toolbar
 * clicks for review, approve, direct approve and summary approve, cancelling a click when a check
 * fails. When a review, approve or direct approve operation succeeds, afterDoOperation calls
 * openDynamicPage. It locks each selected report, stores their ids in the page cache under the
 * operation key and opens a non-modal dialog. closedCallBack then reads those cached ids, releases
 * the locks and runs the follow-up operations for the dialog's result. For agreed approvals it may
 * also flag a group plan as ready for summary calculation.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.service.list.SrmScoreRptListService;
import kd.scm.srm.service.valid.SrmScoreRptListServiceValid;

public class SrmScorerptList extends AbstractListPlugin {

    /**
     * Created on first use by getServiceValid; read it through that getter, because the field
     * stays null until then.
     */
    private SrmScoreRptListServiceValid serviceValid;

    /**
     * Created on first use by getServiceRpt and then reused for every close callback of this
     * plugin instance.
     */
    private SrmScoreRptListService srmScoreRptListService;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter is appended to the event's own list, so it narrows the list together with
        // whatever filters are already there. A row must be audited and also in one of the six
        // listed business states.
        List<QFilter> qFilterList = e.getQFilters();
        List<String> bizStatusList = new ArrayList<>();
        bizStatusList.add(SrmScoreStatusEnum.SCORED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.TRIALED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.UNTRIALED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.APPROVED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.UNAPPROVED.getValue());
        bizStatusList.add(SrmScoreStatusEnum.ENDED.getValue());
        qFilterList.add(new QFilter(
                "billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(new QFilter(
                "bizstatus", "in", bizStatusList)));
    }

    /**
     * 工具栏单击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Each handler calls setCancel(true) to stop the clicked operation when its check fails.
        // Keys not listed here pass through untouched.
        String key = evt.getItemKey();
        switch (key) {
            case "tblreview":
                review(evt);
                break;
            case "tblapprove":
                approve(evt);
                break;
            // 一键审批
            case "tbldirectapprove":
                directapprove(evt);
                break;
            // 汇总审批
            case "sumapprove":
                doSumApprove(evt);
                break;
            default:
                break;
        }
    }

    // 汇总审批
    private void doSumApprove(BeforeItemClickEvent evt) {
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObjectCollection rpts = QueryServiceHelper.query("srm_scorerpt",
                "billno,id,taskbillno,bizstatus", qFilter.toArray());

        // Only non-empty task bill numbers are collected, so reports without one never cause a
        // conflict. For example, numbers T1, T1 and empty give a set of size 1 and pass, while T1
        // and T2 give size 2 and are refused.
        Set<String> taskBillnos = new HashSet<>(16);
        for (DynamicObject row : rpts) {
            if (StringUtils.isNotEmpty(row.getString("taskbillno")))
                taskBillnos.add(row.getString("taskbillno"));
        }
        if (taskBillnos.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("只能对来源于同一绩效评估计划的报告进行汇总审批。",
                    "SrmScorerptList_1", "scm-srm-formplugin"));
            evt.setCancel(true);
            return;
        }

        // Stops at the first report whose status is neither D nor E and names only that report's
        // bill number, so later bad reports are reported only after this one is fixed.
        if (rpts.size() > 0) {
            for (DynamicObject info : rpts) {
                String bizstatus = info.getString("bizstatus");
                String billno = info.getString("billno");
                if (!"D".equals(bizstatus) && !"E".equals(bizstatus)) {
                    getView().showErrorNotification(ResManager.loadKDString("{0}：只有评估状态为“已评分”或“初审通过”的报告才能汇总审批。","SrmScorerptList_8", "scm-srm-formplugin", billno));
                    evt.setCancel(true);
                    return;
                }
            }
        }

        // Any summary entry that already references a selected report blocks summary approval. The
        // query returns entry rows, so the count is the number of matching entries.
        qFilter = new QFilter("entryentity.rptid", "in", billIds);
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("srm_scorerptsum", "entryentity.rptid,entryentity.rptbillno", qFilter.toArray());
        if (dynamicObjects.size() > 0) {
            // Several hits are listed one per line in a dialog, while a single hit is shown as a
            // short notification. The click is cancelled in both cases.
            if (dynamicObjects.size() > 1) {
                StringBuilder strMsg = new StringBuilder();
                for (DynamicObject row : dynamicObjects) {
                    String msg = ResManager.loadKDString("{0}：已生成评估报告汇总单。", "SrmScorerptList_4", "scm-srm-formplugin",
                            row.getString("entryentity.rptbillno"));
                    strMsg.append(msg).append("\n");
                }
                // The loop has run at least twice here, so this test always holds.
                if (strMsg.length() > 0) {
                    String title = ResManager.loadKDString("操作失败", "SrmScorerptList_5", "scm-srm-formplugin");
                    getView().showMessage(title, strMsg.toString(), MessageTypes.Default);
                }
            } else {
                String msg = ResManager.loadKDString("{0}：已生成评估报告汇总单。", "SrmScorerptList_4", "scm-srm-formplugin",
                        dynamicObjects.get(0).getString("entryentity.rptbillno"));
                getView().showErrorNotification(msg);
            }
            evt.setCancel(true);
        }

    }

    /**
     * 窗体关闭回调入口方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("review".equals(actionId) || "approve".equals(actionId) || "directapprove".equals(actionId)) {
            // The reports the dialog was opened for, kept by openDynamicPage under the opId, so a
            // selection changed while the non-modal dialog was open does not count.
            Object[] primaryKeyValues = Arrays.stream(this.getPageCache().get(actionId).split(",")).map(Long::valueOf).toArray();
            Object returnData = closedCallBackEvent.getReturnData();

            // Releases the per-report locks taken in openDynamicPage, using the same entity, opId
            // and key. This runs even when the dialog returned no data, so closing it without a
            // result still unlocks the reports.
            for (Object primaryKeyValue : primaryKeyValues) {
                MutexHelper.release("srm_scorerpt", actionId, String.valueOf(primaryKeyValue));
            }

            // For review, the sendmsg operation runs on the cached reports before the service
            // processes the dialog's returned map.
            SrmScoreRptListService serviceRpt = getServiceRpt();
            if ("review".equals(actionId) && Objects.nonNull(returnData)) {
                OperateOption option = OperateOption.create();
                OperationServiceHelper.executeOperate("sendmsg", "srm_scorerpt", primaryKeyValues, option);
                serviceRpt.dealReviewReurnData((HashMap) returnData, primaryKeyValues, false);
            }

            if ("approve".equals(actionId) && Objects.nonNull(returnData)) {
                OperateOption option = OperateOption.create();
                // Each operation receives its own copy of the option, so all of them carry
                // ishasright set to true without sharing one instance.
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                OperationServiceHelper.executeOperate("sendapprovemsg", "srm_scorerpt", primaryKeyValues, option.copy());
                serviceRpt.dealApproveReurnData((HashMap) returnData, primaryKeyValues, false);
                Object result = ((HashMap) returnData).get("result");
                // The upgrade sync and the group plan write-back run only when the result text is
                // exactly "agree". Any other result still has its return data processed, but
                // triggers neither of them.
                if (Objects.nonNull(result) && "agree".equals(result.toString())) {
                    OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", primaryKeyValues, option.copy());
                    writeBackGroupEvaPlanCalStatus(primaryKeyValues);
                }
            }

            if ("directapprove".equals(actionId) && Objects.nonNull(returnData)) {
                String result = ((HashMap) returnData).get("result").toString();
                OperateOption option = OperateOption.create();
                option.setVariableValue("cfmOption", ((HashMap) returnData).get("cfmOption").toString());
                option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                // Any result other than "agree" runs the reject operation. The dialog's cfmOption
                // is passed along unchanged in both cases.
                if ("agree".equals(result)) {
                    OperationServiceHelper.executeOperate("directapprove_exec", "srm_scorerpt", primaryKeyValues, option.copy());
                } else {
                    OperationServiceHelper.executeOperate("directreject_exec", "srm_scorerpt", primaryKeyValues, option.copy());
                }
            }
            // The list is refreshed for all three action ids, even when the dialog returned no
            // data.
            this.getView().invokeOperation("refresh");
        }
    }

    private void writeBackGroupEvaPlanCalStatus(Object[] primaryKeyValues){
        // Only the first approved report decides which group plan is checked. A group plan number
        // of 0 or null means the plan has no group plan, so nothing is written back.
        long curId = Long.parseLong(primaryKeyValues[0].toString());
        // The report's taskbillid is looked up first as an ordinary plan and then as a batch plan,
        // so reports from either plan type reach the group check.
        DynamicObject curBill = QueryServiceHelper.queryOne("srm_scorerpt", "id,taskbillid", new QFilter[]{new QFilter("id", "=", curId)});
        long taskbillid = curBill.getLong("taskbillid");
        DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
        if (srm_evaplan == null) {
            srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno", new QFilter[]{new QFilter("id", "=", taskbillid)});
        }
        if (srm_evaplan != null) {
            Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
            if (groupevaplanno != null && groupevaplanno != 0) {
                writeBackGroupEvaPlanCalStatus(groupevaplanno);
            }
        }
    }

    private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
        // The batch plan entity is queried only when no ordinary plan carries this group number,
        // so the plans are never mixed from both entities.
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
        }
        Set<Long> evaplanIds = new HashSet<>(16);
        // wb stays true only if no plan in the group has status A or B and every report on those
        // plans has status G or Z. For example, plans in C and C with reports G, Z and G give
        // true, but a single report in D gives false.
        boolean wb = true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            // There is no break here, unlike the report loop below, because every plan id must
            // still be collected for the report query.
            if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
                wb = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                wb = false;
                break;
            }
        }
        // Only the true case is written. This code never resets cansumcalculate, so a group
        // already set to "1" stays that way.
        if (wb) {
            // loadSingle returns a full entity object, which SaveServiceHelper can persist, unlike
            // the plain rows returned by QueryServiceHelper.
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[]{new QFilter("id", "=", groupevaplanno)});
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
        }
    }

    private void review(BeforeItemClickEvent evt) {
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        // An empty selection cancels the click silently, with no message.
        if (billIds.length == 0) {
            evt.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("entryentity.rptid", "in", billIds);
        DynamicObjectCollection scoreRptSums = QueryServiceHelper.query("srm_scorerptsum",
                "entryentity.rptbillno rptbillno,entryentity.rptid rptid", qFilter.toArray());
        // Maps each report id to the bill number of the summary that references it, so each
        // selected report can be checked in the loop below.
        Map<Long, String> rptBillNoMap = new HashMap<>(16);
        for (DynamicObject row : scoreRptSums) {
            rptBillNoMap.put(row.getLong("rptid"), row.getString("rptbillno"));
        }

        // Service validation runs first. If it fails, the list is refreshed and the click
        // cancelled before the summary-reference check runs.
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        StringBuilder message = serviceValid.valid(billIds, "tblreview");
        if (message.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadResFormat(ResManager
                                    .loadKDString("以下内容不符合初审要求，请重选。", "SrmScorerptList_3", "scm-srm-formplugin"),
                            "SrmScorerptList_3", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            evt.setCancel(true);
            return;
        }
        StringBuilder strMessage = new StringBuilder();
        int errorCount = 0;
        for (Object id : billIds) {
            // Converts each id through its text to Long, so it matches the Long keys that getLong
            // put into the map.
            Long billId = Long.parseLong(String.valueOf(id));
            if (null != rptBillNoMap.get(billId)) {
                strMessage.append(ResManager.loadKDString("{0}：已被评估报告汇总单引用，不允许直接初审。",
                        "SrmScorerptList_2", "scm-srm-formplugin", rptBillNoMap.get(billId)));
                strMessage.append("\n");
                errorCount++;
            }
        }
        if (strMessage.length() > 0) {
            // Two or more referenced reports are shown in a titled dialog, while a single one is
            // shown as a notification.
            if (errorCount > 1) {
                String title = ResManager.loadKDString("以下内容不符合初审要求，请重选。", "SrmScorerptList_6", "scm-srm-formplugin");
                getView().showMessage(title, strMessage.toString(), MessageTypes.Default);
            } else {
                getView().showErrorNotification(strMessage.toString());
            }
            evt.setCancel(true);
        }
    }

    private void approve(BeforeItemClickEvent evt) {
        // Approve runs only the service validation. Unlike review and direct approve, it does not
        // check summary references here.
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        StringBuilder message = serviceValid.valid(billIds, "tblapprove");
        if (message.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadResFormat(ResManager
                                    .loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptList_7", "scm-srm-formplugin"),
                            "SrmScorerptList_7", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            evt.setCancel(true);
        }
    }


    private void directapprove(BeforeItemClickEvent evt) {
        Object[] billIds = this.getSelectedRows().getPrimaryKeyValues();
        SrmScoreRptListServiceValid serviceValid = getServiceValid();
        StringBuilder message = serviceValid.valid(billIds, "directapprove");
        if (message.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadResFormat(ResManager
                                    .loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptList_7", "scm-srm-formplugin"),
                            "SrmScorerptList_7", "scm-srm-formplugin"),
                    message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            evt.setCancel(true);
            return;
        }
        // The summary-reference check is skipped when nothing is selected. Only the service
        // validation above applies then.
        if (billIds.length > 0) {
            QFilter qFilter = new QFilter("entryentity.rptid", "in", billIds);
            DynamicObjectCollection scoreRptSums = QueryServiceHelper.query("srm_scorerptsum",
                    "entryentity.rptbillno rptbillno,entryentity.rptid rptid", qFilter.toArray());
            Map<Long, String> rptBillNoMap = new HashMap<>(16);
            for (DynamicObject row : scoreRptSums) {
                rptBillNoMap.put(row.getLong("rptid"), row.getString("rptbillno"));
            }
            StringBuilder strMessage = new StringBuilder();
            int errorCount = 0;
            for (Object id : billIds) {
                Long billId = Long.parseLong(String.valueOf(id));
                if (null != rptBillNoMap.get(billId)) {
                    strMessage.append(ResManager.loadKDString("{0}：已被评估报告汇总单引用，不允许直接一键核准。",
                            "SrmScorerptList_9", "scm-srm-formplugin", rptBillNoMap.get(billId)));
                    strMessage.append("\n");
                    errorCount++;
                }
            }
            if (strMessage.length() > 0) {
                if (errorCount > 1) {
                    String title = ResManager.loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptList_7", "scm-srm-formplugin");
                    getView().showMessage(title, strMessage.toString(), MessageTypes.Default);
                } else {
                    getView().showErrorNotification(strMessage.toString());
                }
                evt.setCancel(true);
            }
        }
    }

    /**
     * 列表操作的后事件的处理方法
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The dialog opens only after a successful operation. The operation key becomes the
        // callback action id that closedCallBack uses to choose its follow-up.
        if (Objects.nonNull(operationResult)) {
            if (operationResult.isSuccess()) {
                switch (operateKey) {
                    case "review":
                        openDynamicPage("srm_reviewdy", "review");
                        break;
                    case "approve":
                        openDynamicPage("srm_approvedy", "approve");
                        break;
                    case "directapprove":
                        openDynamicPage("srm_directapprove", "directapprove");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 打开单据动态表单
     *
     * @param openPageName 动态表单Id
     * @param opId         操作编码
     */
    protected void openDynamicPage(String openPageName, String opId) {
        Map<String, Object> mp = new HashMap<>();
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // Only the first selected report's evatype is passed to the dialog. If that report is not
        // found, the key is left out of the map.
        DynamicObject dyo = QueryServiceHelper.queryOne("srm_scorerpt", "evatype", new QFilter[]{new QFilter("id", "in", Long.parseLong(this.getSelectedRows().getPrimaryKeyValues()[0].toString()))});
        if(Objects.nonNull(dyo)){
            mp.put("evatype", dyo.get("evatype"));
        }
        mp.put("score_Id", primaryKeyValues);
        StringBuilder ids = new StringBuilder();
        for (Object primaryKeyValue : primaryKeyValues) {
            // Takes a lock per report with the operation key as the lock key. closedCallBack
            // releases the lock with the same entity, key and id.
            MutexHelper.require("srm_scorerpt", primaryKeyValue, opId, true, new StringBuilder(16));
            // Builds a comma-separated id list. For example, ids 101 and 102 give "101,102", which
            // closedCallBack splits and parses back with Long.valueOf.
            ids.append(ids.length() > 0 ? "," : "").append(primaryKeyValue);
        }
        // This must be stored before the dialog opens, because closedCallBack reads this cache
        // entry and has no other record of which reports were locked.
        this.getPageCache().put(opId, ids.toString());
        OpenFormUtil.openDynamicPage(this.getView(), openPageName, ShowType.NonModal, mp, new CloseCallBack(this, opId));
    }

    protected SrmScoreRptListServiceValid getServiceValid() {
        // Creates the validator once and then returns the same instance on every later call for
        // this plugin instance.
        if (Objects.isNull(serviceValid)) {
            serviceValid = new SrmScoreRptListServiceValid();
            return serviceValid;
        } else {
            return serviceValid;
        }
    }

    protected SrmScoreRptListService getServiceRpt() {
        // Creates the service once, like getServiceValid, and reuses it on later calls.
        if (Objects.isNull(srmScoreRptListService)) {
            srmScoreRptListService = new SrmScoreRptListService();
            return srmScoreRptListService;
        } else {
            return srmScoreRptListService;
        }
    }


}
