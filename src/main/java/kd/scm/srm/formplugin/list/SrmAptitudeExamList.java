/*
 * Customizes the supplier access list in three ways: its columns, its hyperlinks and the
 * end-progress action. When the new access flow is enabled, the has* columns are removed and
 * entertype.name becomes a hyperlink. Clicks on the has* fields open the related exam bills.
 * Clicks on the entertype_name field open a node-progress dialog, which refreshes the list when it
 * closes. Ending a progress runs in order: beforeDoOperation cancels the operation when more than
 * one row is selected, a successful doendprogress opens a confirmation dialog, and closing that
 * dialog with a reason runs endprogress on srm_aptitudeexam for the selected rows and refreshes
 * the list.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillListUtil;

/**
 * @Description 供应商准入列表插件
 */
public class SrmAptitudeExamList extends AbstractListPlugin implements ListHyperLinkClickListener {

    /**
     * Maps hyperlink field names to target form ids; for these keys the clicked row's own id is
     * used to find related bills.
     */
    private static final Map<String, String> billMap = new HashMap();
    /**
     * Same targets as billMap, but for the aptitudeno_ fields; the id used is the row's aptitudeno
     * value, which is queried before opening.
     */
    private static final Map<String, String> aptitudenoBillMap = new HashMap();

    static {
        billMap.put("hasscene", "srm_sceneexam");
        billMap.put("hassample", "srm_sampleexam");
        billMap.put("hasmaterial", "srm_materialexam");
        billMap.put("hasapprove", "srm_supapprove");
        aptitudenoBillMap.put("aptitudeno_hasscene", "srm_sceneexam");
        aptitudenoBillMap.put("aptitudeno_hassample", "srm_sampleexam");
        aptitudenoBillMap.put("aptitudeno_hasmaterial", "srm_materialexam");
        aptitudenoBillMap.put("aptitudeno_hasapprove", "srm_supapprove");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The billlistap control key must match the list control on the form, or no click listener
        // is attached.
        BillList list = this.getView().getControl("billlistap");
        list.addListHyperLinkClickListener(this);
    }

    /**
     * Intentionally empty; hyperlink handling happens in billListHyperLinkClick.
     */
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    // 新的准入流程隐藏字段
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // When the new access flow is disabled, the column list is left untouched.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            List<IListColumn> columns = args.getListColumns();
            List<String> deleteColumns = getColumnList();
            // Kept columns are collected into a copy and then written back into the same list
            // object from args, so the framework sees the filtered result.
            List<IListColumn> listColumns = new ArrayList<>(columns.size());
            for (IListColumn column : columns) {
                String fieldKey = column.getListFieldKey();
                if (!deleteColumns.contains(fieldKey)) {
                    listColumns.add(column);
                }
                if ("entertype.name".equals(fieldKey)) {
                    column.setHyperlink(true);
                }
            }
            columns.clear();
            columns.addAll(listColumns);
        }
    }

    /**
     * Column keys use dot form (aptitudeno.hasscene), while hyperlink field names in
     * billListHyperLinkClick use underscore form (aptitudeno_hasscene).
     */
    private List<String> getColumnList() {
        List<String> columnList = new ArrayList<>(4);
        columnList.add("aptitudeno.hasscene");
        columnList.add("aptitudeno.hassample");
        columnList.add("aptitudeno.hasmaterial");
        columnList.add("aptitudeno.hasapprove");
        columnList.add("hasscene");
        columnList.add("hassample");
        columnList.add("hasmaterial");
        columnList.add("hasapprove");
        return columnList;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = this.getView().getControl("billlistap");
        // 当前业务单据标识
        Object billId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (billMap.containsKey(fieldName)) {// 单据为准入申请单
            // 阻止系统默认打开单据
            args.setCancel(true);
            openBill(String.valueOf(billId), billMap.get(args.getFieldName()));
        } else if (aptitudenoBillMap.containsKey(fieldName)) {// 当前单据为准入业务单据
            // 阻止系统默认打开字段
            args.setCancel(true);
            // Looks up the clicked row in this list's own bill to read its aptitudeno reference;
            // that value is what gets opened.
            QFilter aptitudenoFilter = new QFilter("id", "=", billId);
            // 单据主表
            String name = ((IListView) this.getView()).getBillFormId();
            // 单据主表查询准入业务单据字段
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(name, "id,aptitudeno",
                    new QFilter[]{aptitudenoFilter});
            // 准入业务单
            long aptitudeno = dynamicObject.getLong("aptitudeno");
            openBill(String.valueOf(aptitudeno), aptitudenoBillMap.get(args.getFieldName()));
        } else if (SrmCommonUtil.enableNewAccessFlow() && fieldName.equals("entertype_name")) {
            // 是否是新准入流程超链接 且 字段是当前准入流程
            args.setCancel(true);
            FormShowParameter fsp = new FormShowParameter();
            // The closeRefresh action id makes closedCallBack refresh the list after the progress
            // dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeRefresh");
            fsp.setCloseCallBack(closeCallBack);
            fsp.setCustomParam("billId", billId);
            // This list's custom parameters are copied in after billId, so a list parameter named
            // billId would replace the row id.
            fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            fsp.setShowClose(false);
            fsp.setFormId("srm_nodeprogress");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Finds the bills of type pageKey related to billId. Exactly one match opens that bill in view
     * mode in a new tab. Any other count opens a list page filtered to the matched ids; zero
     * matches gives a list filtered by an empty id set. A null result opens nothing.
     */
    private void openBill(String billId, String pageKey) {
        // 可查看所有类型的对应单据
        DynamicObjectCollection dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");
        if (dyn != null) {
            if (dyn.size() == 1) {
                Long id = dyn.get(0).getLong("id");
                OpenFormUtil.openBillPage(this.getView(), pageKey, id, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,
                        null);
            } else {
                List<Long> idList = new ArrayList<>(16);
                for (DynamicObject billData : dyn) {
                    // Ids are read as strings and parsed to long for the in filter.
                    idList.add(Long.parseLong(billData.getString("id")));
                }
                QFilter qf = new QFilter("id", "in", idList);
                OpenFormUtil.openListPage(this.getView(), pageKey, ShowType.MainNewTabPage, null, qf, null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The confirmation dialog opens only when the operation reports success.
        if (operateKey.equals("doendprogress") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            doEndProgress();// 流程终止
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("doendprogress".equals(operateKey)) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Only a selection larger than one is blocked here.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据进行流程终止。", "SrmAptitudeExamList_0", "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    private void doEndProgress() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_endprogresscomf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "endprogress"));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("closeRefresh", actionId)) {
            getView().invokeOperation("refresh");
        }
        // A null return means the dialog closed without confirming, so nothing is ended.
        if (StringUtils.equals("endprogress", actionId) && null != closedCallBackEvent.getReturnData()) {
            // The dialog's return value becomes the endreason passed to the operation.
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            // Ids are read when the dialog closes, so the selection at that moment is the one
            // used.
            Object[] pkArray = getSelectedIds();
            OperateOption option = OperateOption.create();
            //是否严格执行操作服务事务,false否
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            // 流程终止
            option.setVariableValue("endreason", data);
            // Runs the endprogress operation on srm_aptitudeexam for every selected id, with
            // non-strict transactions and the rights flag set as above.
            OperationResult operationResult = OperationServiceHelper.executeOperate("endprogress", "srm_aptitudeexam",
                    pkArray, option);
            CommonUtil.check(operationResult);
            //手动刷新
            getView().invokeOperation("refresh");
        }
    }


    /**
     * Returns the primary keys of the selected rows in the order of the selection; an empty
     * selection gives an empty array.
     */
    private Object[] getSelectedIds() {

        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        Object[] pkArray = new Object[rows.size()];

        for (int i = 0; i < rows.size(); i++) {
            pkArray[i] = rows.get(i).getPrimaryKeyValue();
        }
        return pkArray;
    }
}
