/*
 * Serves the supplier library list page (srm_supplier) and moves master-data suppliers
 * (bd_supplier) into it. Opening the page needs a feature license, and the list shows only audited
 * suppliers whose status is enabled and is not the register status. Change buttons push a
 * lifecycle bill, and the "tblchange" operation is checked in beforeDoOperation; it then passes
 * the supplier id to afterDoOperation through the page cache key "billid". Sync runs one of three
 * ways: "syncsupplier" pushes every eligible master supplier at once, "syncbdsupplier" opens a
 * picker whose "syncback" callback checks the picked rows before pushBdSupplier-style pushing in
 * confirmCallBack, and "synsupandqualify" opens a narrower picker whose confirmation starts a
 * background job. The picked ids travel from each confirm dialog to confirmCallBack as a
 * List.toString custom value and are parsed back there.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.task.SupChgFilterDefService;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.scm.srm.common.SrmApproveUtil;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

import org.apache.commons.beanutils.ConversionException;

/**
 * The framework calls these overrides on list events. The only fields are the logger and a
 * callback id, so state moves between events through the page cache, close-callback action ids and
 * confirm-dialog custom values.
 */
public class SrmSupplierList extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(SrmSupplierList.class);
    /**
     * Callback id shared by both confirm dialogs in doSyncBackclosedCallBack; confirmCallBack
     * matches it to push the chosen master suppliers into the library.
     */
    private static final String CONFIRMCALLBACKID = "confirmBack";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs the license check before the form is built. When the check returns a result without
        // a license, the open is cancelled and the result's message and cancel-form parameter are
        // shown instead. A null result lets the page open.
        super.preOpenForm(e);
        LicenseCheckResult checkResult = FeatureCheckUtil.checkSRMFeatureByVersion("XV1IC150UR4", "srm_supplier", RequestContext.get().getCurrUserId(), "7.0");
        if(checkResult != null && !checkResult.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        Set<Long> status_supplier = new HashSet<>(16);
        // Enabled supplier statuses are read fresh on each filter build, with the register status
        // excluded. For example, with enabled statuses 10, 11 and the register status, the list
        // filter becomes status = audited and supplier_status.id in {10, 11}.
        DynamicObjectCollection bd_supplierstatus = QueryServiceHelper.query("bd_supplierstatus", "id", new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("id", "!=", SupplierLifeCycleConstant.SUPSTATUS_REGISTER))});
        for (DynamicObject status : bd_supplierstatus) {
            status_supplier.add(status.getLong("id"));
        }
        // Rows must meet both conditions: audited bill status and a supplier status from the set
        // gathered above.
        qFilterList.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()).and("supplier_status.id","in",status_supplier));
    }

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        super.initialize();
        //判断页面元素是否显示
        boolean groupManager = isGroupManager();
        // The assign, control-change and org-permission-change items are visible only in group
        // management mode, as decided by isGroupManager.
        getView().setVisible(groupManager, "tblassign","bdctrlchange", "orgpermchange");
    }

    /**
     * 判断是集团管理还是业务组织管理
     */
    private boolean isGroupManager() {
        // The parameter is read on every call, so a change to it takes effect the next time the
        // page initializes or binds data.
        Object supmanagerparam = ParamUtil.getParamObj("XV1IC150UR4", "supmanagerparam");
        // Returns true when the parameter is missing, blank or "A". Any other value, such as "B",
        // means business-organization management and returns false.
        return supmanagerparam == null || StringUtils.isBlank(supmanagerparam.toString())
                || "A".equals(supmanagerparam.toString());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Handles the four "start change" buttons before the click event runs. Each maps to a
        // target bill entity; for any other item key pushBillEntityName stays empty and nothing
        // further happens here.
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        int size = selectedRows.size();
        // 发起变更直接跳转
        String pushBillEntityName = "";
        switch (itemKey) {
            case "tbl_change_normal":// 常规变更
                pushBillEntityName = "srm_aptitudeexam";
                break;
            case "tbl_change_temp":// 临时引入
                pushBillEntityName = "srm_supapprovetemp";
                break;
            case "tbl_change_quit":// 申请退出
                pushBillEntityName = "srm_supquit";
                break;
            case "tbl_change_black":// 黑名单
                pushBillEntityName = "srm_blackenterprise";
                break;
            default:
                break;
        }
        //发起变更  常规变更、临时引入、申请退出、黑名单
        if ("tbl_change_normal".equals(itemKey) || "tbl_change_temp".equals(itemKey) || "tbl_change_quit".equals(itemKey)
                || "tbl_change_black".equals(itemKey) ) {
            // Exactly one row must be selected. With none or several, a tip is shown and the
            // method returns without checking or pushing anything.
            if (size != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据。", "SrmSupplierList_19", "scm-srm-formplugin"));
                evt.setCancel(false);
                return;
            }
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();// 获取选中行的主键
            if (StringUtils.isNotBlank(pushBillEntityName)) {
                // The supplier's current lifecycle status is checked against the target bill type
                // first. The returned map is expected to hold a Boolean under "success" and an
                // optional text under "msg".
                Map<String, Object> result = SupplierLifeCycleManagerUtil
                        .checkSupplierStatus(primaryKeyValue, pushBillEntityName);
                boolean success = (boolean) result.get("success");
                if (success) {
                    // Only after a passing check is the lifecycle bill pushed for the supplier;
                    // the push result uses the same "success" and "msg" keys.
                    Map<String, Object> pushResult = SupplierLifeCycleManagerUtil
                            .pushBizBill(primaryKeyValue, pushBillEntityName);
                    boolean pushSuccess = (boolean) pushResult.get("success");
                    if(pushSuccess){
                        // After a successful push, the newest bill of the target type for this
                        // supplier, ordered by createtime descending, is taken as the one just
                        // created and opened in edit mode in a new main tab.
                        DynamicObjectCollection pushBillEntity = QueryServiceHelper.query(pushBillEntityName, "id",
                                new QFilter[] { new QFilter("supplier", "=", primaryKeyValue)},
                                "createtime desc");
                        // If no bill of that type is found for the supplier, nothing is opened and
                        // no message is shown.
                        if(pushBillEntity!=null&&pushBillEntity.size()>0){
                            long pkId = pushBillEntity.get(0).getLong("id");
                            // 跳转到目标单据
                            OpenFormUtil.openBillPage(this.getView(), pushBillEntityName, pkId, BillOperationStatus.EDIT,
                                    ShowType.MainNewTabPage, null, null);
                        }

                    }else{
                        this.getView().showTipNotification(pushResult.get("msg").toString());
                    }
                } else if (result.get("msg") != null) {
                    this.getView().showTipNotification(result.get("msg").toString());
                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "tblchange" operation gets checks here. Each check cancels the operation and
        // returns on failure, in this order: a selected id, the record exists, creator-org rule,
        // not registration-rejected, no saved change bill, and extension filters.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("tblchange")) { // 快捷按钮-》资料变更
            // A result of 0 is treated as no selection, so the operation is cancelled silently.
            long billId = SrmCommonUtil.getBillSelectedId(this.getView(),
                    (BillList) this.getView().getControl("billlistap"));
            if (billId == 0) {
                args.setCancel(true);
                return;
            }
            // Loads audit status, name, id and creator org id of the selected supplier with a
            // single-record query.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus,name,id,createorg.id", "id", billId,
                    null, null, null, null, null, null,null,"queryOne",null);
            if(obj==null){
                args.setCancel(true);
                return;
            }

            // When the change-by-org parameter is "B", the creator org id must appear inside the
            // cached "verifyOrg" text. The test is a substring match on that text. It is skipped
            // when the cache entry is empty or the record has no creator org.
            Object changebyorg = ParamUtil.getParamObj("XV1IC150UR4", "changebyorg");
            String verifyOrg = this.getPageCache().get("verifyOrg");
            Object createorg = obj.get("createorg.id");
            if(Objects.nonNull(changebyorg) && "B".equals(changebyorg)){
                if(StringUtils.isNotEmpty(verifyOrg)
                        && Objects.nonNull(createorg) && !verifyOrg.contains(createorg.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务组织不是该供应商的创建组织，无法发起变更。", "SrmSupplierList_15",
                            "scm-srm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // Suppliers in the UNAUDIT state, shown to the user as registration-rejected, may not
            // start a data change.
            if (obj.getString("auditstatus").equals(SrmSupplierStatusEnum.UNAUDIT.getValue())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("注册驳回状态的供应商不能进行资料变更。", "SrmSupplierList_16", "scm-srm-formplugin"));
                args.setCancel(true);
                return;
            }
            //查看是否存在 保存的变更单，若存在给出提示，引导用户关闭原流程
            QFilter qFilter = new QFilter("paramkey", "=", "enableExistSaveChgBill");
            qFilter.and(new QFilter("paramvalue", "=", "Y"));
            boolean enableExistSaveChgBill = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());
            if (!enableExistSaveChgBill) {
                // Looks for change bills of origin "2" for this supplier that are still in status
                // "A". Their numbers are joined with a full-width comma.
                QFilter chgQf = new QFilter("origin", "=", "2");
                chgQf.and(new QFilter("supplier.id","=", billId));
                chgQf.and(new QFilter("billstatus","=", "A"));
                DynamicObjectCollection srmSupchanges = QueryServiceHelper.query("srm_supchange", "billno", chgQf.toArray());
                StringBuilder chgBuilder = new StringBuilder();
                for (DynamicObject chgRow : srmSupchanges) {
                    chgBuilder.append(chgRow.getString("billno")).append("，");
                }
                if (chgBuilder.length() > 0) {
                    // Drops the trailing separator. For example "C001，C002，" becomes "C001，C002"
                    // in the error text.
                    String numberMsg = chgBuilder.substring(0, chgBuilder.length() - 1);//去掉最后的逗号
                    this.getView().showErrorNotification(ResManager.loadKDString("已存在“保存”的变更单，单据编号：“{0}”，"
                            + "可到原变更单执行继续变更或删除原变更单后重新发起资料变更流程。", "SrmSupplierEdit_6", "scm-srm-formplugin", numberMsg));
                    args.setCancel(true);
                    return;
                }
            }

            // The id is cached before the extension check runs. afterDoOperation reads it back
            // only when the operation result is successful.
            this.getPageCache().put("billid", String.valueOf(billId));
            Map<String, Object> result = null;
            Long supId = obj.getLong("id");
            // Extension plugins registered under the given key are loaded, with
            // SupChgFilterDefService as the default implementation. Every plugin is called in
            // turn, but result keeps only the map returned by the last one.
            PluginProxy<ISupChgFilterService> pluginProxy = PluginProxy.create(new SupChgFilterDefService(),
                    ISupChgFilterService.class, "SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", null);
            List<ISupChgFilterService> plugins = pluginProxy.getPlugins();
            if (plugins != null && !plugins.isEmpty()) {
                for (ISupChgFilterService srmSupChgFilterService : plugins) {
                    result = srmSupChgFilterService.supplierChgFilter(supId);
                }
            }
            // A failing map must carry Boolean "success" = false and a "message" entry, which is
            // shown as a tip before the operation is cancelled. A null result lets the change go
            // ahead.
            if(result != null && !(Boolean) result.get("success")){
                this.getView().showTipNotification(result.get("message").toString());
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "tblchange": // 快捷按钮-》资料变更
                // A missing or failed operation result means beforeDoOperation cancelled or the
                // operation failed, so the change page is not opened.
                if (afterDoOperationEventArgs.getOperationResult() == null) {//操作结果为空
                    return;
				}
                if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    return;
                }
                // The operation succeeded, so beforeDoOperation got past its guards and stored the
                // id in the page cache.
                long billId = Long.parseLong(this.getPageCache().get("billid"));
                // Opens the supplier change page (srm_supplierchg) in edit mode in a new tab,
                // using the supplier id taken from the page cache.
                OpenFormUtil.openBasePage(this.getView(), "srm_supplierchg", billId, BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, null, null);
                break;
            case "syncbdsupplier":
                // The picker's close callback is "syncback", which closedCallBack routes to
                // doSyncBackclosedCallBack for checking and confirmation.
                ListShowParameter lsp = bulidParameter();// 构建过滤条件
                this.getView().showForm(lsp); // 打开供应商列表
                break;
            case "synsupandqualify":
                // This picker's close callback is "synsupandqualify", which closedCallBack handles
                // with its repeat name and code check.
                ListShowParameter listShowParameter = bulidSynParameter(); // 构建过滤条件
                this.getView().showForm(listShowParameter);
            	break;
            case "syncsupplier":// 从供应商主数据同步供应商
                // Both maps hold "code-|-createorg" strings. srmSupplierOfSociety is keyed by the
                // source bd_supplier id, supplierOfSociety by the bd_supplier id itself.
                Map<Long, String> supplierOfSociety = new HashMap<>(); // K:id,V：<societycreditcode,createorg>
                Map<Long, String> srmSupplierOfSociety = new HashMap<>(); // K:id,V：<社会统一信用代码，企业(注：行政组织)>
                // Numbers of every supplier chosen for the push, quoted in the error dialogs of
                // the catch blocks below.
                List<String> supplierNoList = new ArrayList<>();
                Map<Long, String> supplierNoMap = new HashMap<>();
                try {
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
                    QFilter societycreditcodeFilter = null;
                    // With the version flag on, a master supplier qualifies when any of the credit
                    // code, duns or idno is non-empty. With it off, only a non-empty credit code
                    // qualifies.
                    if(enableSupplieSrmVersion){
                        QFilter societyQf = new QFilter("societycreditcode", "!=", "");
                        QFilter dunsQf = new QFilter("duns", "!=", "");
                        QFilter idnoQf = new QFilter("idno", "!=", "");
                        // 综合筛选条件
                        societycreditcodeFilter = societyQf.or(dunsQf).or(idnoQf);
                    } else {
                        societycreditcodeFilter = new QFilter("societycreditcode", "!=", "");
                    }
                    // 供应商正式状态
                    QFilter statusFilter = new QFilter("status", "=", "C");

                    // 已同步供应商信息
                    DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_supplier",
                            "id,societycreditcode,supplier,createorg", new QFilter[]{}, "id");
                    try {
                        // If two library rows share the same source supplier, the later row's
                        // value replaces the earlier one in the map.
                        dataSet.forEach(row ->
                                srmSupplierOfSociety.put(row.getLong("supplier"), row.getString("societycreditcode") + "-|-" + row.getString("createorg")));
                    } finally {
                        // Each DataSet is closed in finally, so it is released even when reading a
                        // row throws.
                        if (dataSet != null)
                            dataSet.close();
                    }

                    log.info(srmSupplierOfSociety.toString());
                    // Enabled master suppliers in status "C" that pass the identifier filter. The
                    // credit code plus creator org forms the comparison value, even when duns or
                    // idno qualified the row.
                    dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bd_supplier",
                            "id,societycreditcode,number,createorg",
                            new QFilter[] { enableFilter.and(statusFilter),
                                    societycreditcodeFilter }, "id");
                    try {
                        dataSet.forEach(row -> {
                            supplierOfSociety.put(row.getLong("id"), row.getString("societycreditcode") + "-|-" + row.getString("createorg"));
                            supplierNoMap.put(row.getLong("id"), row.getString("number"));
                        });
                    } finally {
                        if (dataSet != null)
                            dataSet.close();
                    }

                    log.info(supplierOfSociety.toString());

                    List<Long> supplierPkIds = new ArrayList<>();
                    for (Map.Entry<Long, String> entry : supplierOfSociety.entrySet()) {
                        Long key = entry.getKey();
                        String value = entry.getValue();
                        // A master supplier is pushed only when its id has no library record and
                        // its code-org pair is not in use. The pair is then added to the map, so a
                        // second master supplier with the same pair in this run is skipped. For
                        // example, ids 1 and 2 both "X-|-100": whichever is iterated first is
                        // pushed, the other is not.
                        if (!srmSupplierOfSociety.containsKey(key) && null != value && !value.isEmpty() && !srmSupplierOfSociety.containsValue(value)) {
                            supplierPkIds.add(key);
                            supplierNoList.add(supplierNoMap.get(key));
                            srmSupplierOfSociety.put(key, value);
                        }
                    }
                    log.info(supplierPkIds.toString());

                    // With nothing to push, a tip is shown and the break leaves the switch before
                    // any conversion runs.
                    if (supplierPkIds.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无可同步供应商主数据。", "SrmSupplierList_3", "scm-srm-formplugin"));
                        break;
                    }

                    // 执行批量下推保存操作
                    String srcEntityKey = "bd_supplier";
                    String targetEntityKey = "srm_supplier";
                    // The push uses the bd_supplier to srm_supplier conversion rule with no
                    // conversion report, since failures here are only logged.
                    PushArgs pushArgs = new PushArgs();
                    pushArgs.setSourceEntityNumber(srcEntityKey);// 源单
                    pushArgs.setTargetEntityNumber(targetEntityKey);// 目标单
                    pushArgs.setBuildConvReport(false);// 是否生成下推报告
                    
                    List<ListSelectedRow> selectedRowList = new ArrayList<>();
                    supplierPkIds.forEach(row -> {
                        ListSelectedRow listSelectedRow = new ListSelectedRow();
                        listSelectedRow.setPrimaryKeyValue(row);
                        selectedRowList.add(listSelectedRow);
                    });
                    pushArgs.setSelectedRows(selectedRowList);

                    // pushAndSave converts and saves the new library records in one call; the
                    // created ids come back in getTargetBillIds.
                    ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);// 执行下推保存操作

                    if (result.isSuccess()) {
                        Set<Object> targetBillIds = result.getTargetBillIds();
                        // Stamps audit date and auditor on the created records before the success
                        // count is shown.
                        saveResult(targetBillIds, "srm_supplier");// 修改供应商数据
                        this.getView().showSuccessNotification(ResManager.loadResFormat(ResManager.loadKDString("已完成 %1 条供应商主数据同步。", "SrmSupplierList_2", "scm-srm-formplugin", new Object[0]), "SrmSupplierList_2", "scm-srm-formplugin", new Object[] { targetBillIds.size() }));
                        log.info("正式供应商转注册供应成功，恭喜您。" + targetBillIds.size());
                    } else {
                        StringBuilder message = new StringBuilder();
                        result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
                        log.info("正式供应商转注册供应商失败，错误信息是：" + message);
                    }
                    // The list is refreshed whether the push succeeded or failed.
                    getView().updateView();
                } catch (ConversionException e) {
                    this.getView().showMessage(ResManager.loadKDString("请检查基础供应商的注册资本信息填写是否符合规范。", "SrmSupplierList_4",
                                    "scm-srm-formplugin", new Object[0]),
                            ResManager.loadResFormat(ResManager.loadKDString("供应商编码：%1", "SrmSupplierList_5",
                                    "scm-srm-formplugin", new Object[0]), "SrmSupplierList_5", "scm-srm-formplugin", new Object[] { supplierNoList }),
                            MessageTypes.Default);
                    log.error("同步供应商出错：" + e.getMessage());
                } catch (NumberFormatException e) {
                    this.getView().showMessage(ResManager.loadKDString("请检查基础供应商的注册资本信息填写是否符合规范。", "SrmSupplierList_4",
                            "scm-srm-formplugin", new Object[0]),
                            ResManager.loadResFormat(ResManager.loadKDString("供应商编码：%1", "SrmSupplierList_5",
                                    "scm-srm-formplugin", new Object[0]), "SrmSupplierList_5", "scm-srm-formplugin", new Object[] { supplierNoList }),
                            MessageTypes.Default);
                    log.error("同步供应商出错：" + ExceptionUtil.getStackTrace(e));
                } catch (Exception e) {
                    this.getView().showMessage(ResManager.loadKDString("同步错误，请检查单据转换规则或联系管理员。", "SrmSupplierList_8",
                            "scm-srm-formplugin", new Object[0]),
                            ResManager.loadResFormat(ResManager.loadKDString("同步供应商出错：%1", "SrmSupplierList_9",
                                    "scm-srm-formplugin", new Object[0]), "SrmSupplierList_9", "scm-srm-formplugin", new Object[] { supplierNoList }),
                            MessageTypes.Default);
                    log.error("" + ExceptionUtil.getStackTrace(e));
                }
                break;
            case "viewportrait": {
                //查看供应商画像信息
                long selectedId=SrmCommonUtil.getBillSelectedId(this.getView(),
                        (BillList)this.getView().getControl("billlistap"));
                // Does nothing when no row is selected; otherwise the full library record is
                // loaded and handed to the portrait extension point's static view method.
                if(selectedId!=0) {
                    //获取选中的供应商数据
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(selectedId, "srm_supplier");
                    ISrmPortraitStatistic.viewSrmPortraitInfo(obj,this.getView());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reloads the records created by a push, with only the listed fields, sets auditdate to the
     * server's current time and auditor_id to the current user, and writes them back through
     * SaveServiceHelper.
     */
    private void saveResult(Set<Object> targetBillIds, String targetBillName) {
        String select = "id,type,name,auditdate,auditor,org,createorg,useorg";
        DynamicObject[] targetData = BusinessDataServiceHelper.load(targetBillName, select, new QFilter[] { new QFilter("id", "in", targetBillIds) });
        Date now = TimeServiceHelper.now();
        String userId = RequestContext.get().getUserId();
        for (DynamicObject supplier : targetData) {
            supplier.set("auditdate", now);
            // The context user id is a string; Long.valueOf turns it into the id stored in
            // auditor_id.
            supplier.set("auditor_id", Long.valueOf(userId));
            OperateOption option = OperateOption.create();
            // 严格性校验
            option.setVariableValue("isStrict", "false");// 不严格
            // 权限控制
            option.setVariableValue("ishasright", String.valueOf(true));// 有权限
            SaveServiceHelper.save(targetData);// 下推保存新增单据
        }
    }

    /**
     * 获取供应商分类
     *
     * @param supName 供应商名称
     */
    private String getBdSupplierType(String supName) {
        // Looks up a master supplier by exact name and returns its type, or an empty string when
        // no row matches.
        DynamicObject bdSupplier = QueryServiceHelper.queryOne("bd_supplier", "type",
                new QFilter[]{new QFilter("name", "=", supName)});
        return bdSupplier == null ? "" : bdSupplier.getString("type");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("syncback".equals(actionId)) {
            doSyncBackclosedCallBack(closedCallBackEvent);
        }
        if ("synsupplierandqualifyprocess".equals(actionId)) {
            // The background job has no result to process here; refreshing shows the suppliers it
            // created.
            getView().invokeOperation("refresh");
        }
        if("synsupandqualify".equals(actionId)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty picker return, as when the picker is closed without choosing, leads
            // to no action.
            if(!CollectionUtils.isEmpty(returnData)){
                Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
                if (primaryKeyValues.length == 0) {
                    log.info("synsupandqualify call back selectValues is null");
                    return;
                }
                Set<String> bdsupplierOfSociety = new HashSet<>(16); // 已选数据的信用代码
                Set<String> bdSupplierOfName = new HashSet<>(16);
                StringBuilder confirmMessage = new StringBuilder(32);
                List<Long> selectBdIds = new ArrayList<>(32);
                Set<String> repeatNameSet = new HashSet<>(16);
                Set<String> repeatSocietycreditcodeSet = new HashSet<>(16);

                // Reloads the picked master suppliers with creator org names, since the picker
                // return carries only primary keys.
                DynamicObjectCollection bdSuppliers = QueryServiceHelper.query("bd_supplier",
                        "id,name,societycreditcode,number,createorg,createorg.name", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                for (DynamicObject bdSupplier : bdSuppliers) {
                    long id = bdSupplier.getLong("id");
                    String name = bdSupplier.getString("name");
                    bdSupplier.getString("createorg.name");
                    String societycreditcode = bdSupplier.getString("societycreditcode");
                    // A name or code seen in an earlier row marks a repeat. For example, rows
                    // ("Acme", X) and ("Acme", Y) give repeatNameSet {"Acme"} and no code repeat.
                    if (bdSupplierOfName.contains(name)) {
                        repeatNameSet.add(name);
                    }
                    if (bdsupplierOfSociety.contains(societycreditcode)) {
                        repeatSocietycreditcodeSet.add(societycreditcode);
                    }
                    bdSupplierOfName.add(name);
                    bdsupplierOfSociety.add(societycreditcode);
                    selectBdIds.add(id);
                }
                //同名主数据供应商提示
                for (String repeatName : repeatNameSet) {
                    StringBuilder curOrgName = new StringBuilder();
                    for (DynamicObject bdSupplier : bdSuppliers) {
                        String name = bdSupplier.getString("name");
                        String createorgName = bdSupplier.getString("createorg.name");
                        if (repeatName.equals(name)) {
                            if (curOrgName.length() > 0) {
                                curOrgName.append(("、"));
                            }
                            curOrgName.append(createorgName);
                        }
                    }
                    confirmMessage.append(ResManager.loadKDString("所选数据中，同一企业名称“{0}”存在于不同组织“{1}”中，请核对后选择其中一条。", "SrmSupplierList_0", "scm-srm-formplugin", new Object[]{repeatName, curOrgName.toString()})).append(System.lineSeparator());
                }
                //同信用代码主数据供应商提示
                for (String repeatSocietycreditcode : repeatSocietycreditcodeSet) {
                    StringBuilder curOrgAndSupName = new StringBuilder();
                    for (DynamicObject bdSupplier : bdSuppliers) {
                        String name = bdSupplier.getString("name");
                        String createorgName = bdSupplier.getString("createorg.name");
                        String societycreditcode = bdSupplier.getString("societycreditcode");
                        if (repeatSocietycreditcode.equals(societycreditcode)) {
                            if (curOrgAndSupName.length() > 0) {
                                curOrgAndSupName.append(("、"));
                            }
                            curOrgAndSupName.append(createorgName);
                            curOrgAndSupName.append(name);
                        }
                    }
                    confirmMessage.append(ResManager.loadKDString("所选数据中，同一信用代码“{0}”存在于不同供应商“{1}” ，请核对后选择其中一条。", "SrmSupplierList_1", "scm-srm-formplugin", new Object[]{repeatSocietycreditcode, curOrgAndSupName.toString()})).append(System.lineSeparator());
                }
                // Any repeat shows an OK-only dialog with no callback, so no sync starts and the
                // user must pick again. Otherwise a yes/no confirm carries the ids as
                // List.toString text, such as "[11, 12]".
                if (confirmMessage.length()>0){
                    this.getView().showConfirm(confirmMessage.toString(), MessageBoxOptions.OK);
                }else{
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener("synsupandqualify", this);
                    this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("确认开始同步主数据供应商？", "SrmSupplierList_12", "scm-srm-formplugin", new Object[0]), "SrmSupplierList_12", "scm-srm-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirm, null, selectBdIds.toString());
                }
            }
        }
    }


    private void doSyncBackclosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Checks the rows picked in the "syncbdsupplier" picker and asks the user to confirm. The
        // check runs in three steps: repeated identifiers within the pick (flag on only), master
        // suppliers already in the library, and then a confirm whose yes answer is handled in
        // confirmCallBack.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(returnData)) {
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            if (primaryKeyValues.length == 0) {
                log.info("sync call back selectValues is null");
                return;
            }
            // Values in both society maps are "identifier-|-createorg" so that a library row and a
            // master supplier can be compared as whole strings.
            HashMap<Long, String> bdsupplierOfSociety = new HashMap<>(12); // k,bdsupplierId, v:社会统一信用代码-|-createorg
            HashMap<Long, String> srmSupplierOfSociety = new HashMap<>(12); // k,bdsupplierId, v:社会统一信用代码-|-行政组织
            HashMap<Long, String> bdsupplierOfNumber = new HashMap<>(12);    // k,bdsupplierId, v:编码
            HashMap<Long, String> bdsupplierOfName = new HashMap<>(12);    // k,bdsupplierId, v:名称
            List<Long> selectBdIds = new ArrayList<>(32);
            boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
            // key:信用代码，value:相同信用代码的的名称
            Map<String, Set<String>> bdSupplierOfSocietycreditcode = new HashMap<>(32);
            Map<String, Set<String>> bdSupplierOfDuns = new HashMap<>(32);
            Map<String, Set<String>> bdSupplierOfIdno = new HashMap<>(32);

            // Reads only the picked master suppliers, with no ordering, along with the fields
            // needed to choose an identifier per row.
            DataSet bdSuppliers = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bd_supplier",
                    "id,name,societycreditcode,number,createorg,idno,duns,type,country", new QFilter[]{new QFilter("id", "in", primaryKeyValues)}, null);
            try {
                bdSuppliers.forEach(row -> {
                    String societycreditcode = row.getString("societycreditcode");
                    String type = row.getString("type");
                    long country = row.getLong("country");
                    Set<String> supNames = new HashSet<>(16);
                    String supName = row.getString("name");
                    // With the version flag on, each row is keyed by one identifier. Type "4" uses
                    // idno. Country 0 or 1000001 uses the credit code. Any other country uses
                    // duns. The chosen value also replaces societycreditcode in the bdsupplierOfSociety key.
                    // With the flag off, the three maps stay empty, so no repeat check runs.
                    if (enableSupplieSrmVersion) {
                        if("4".equals(type)){ // 个人
                            societycreditcode = row.getString("idno");
                            if (null != bdSupplierOfIdno.get(societycreditcode)) {
                                supNames = bdSupplierOfIdno.get(societycreditcode);
                            }
                            supNames.add(supName);
                            bdSupplierOfIdno.put(societycreditcode, supNames);
                        } else if (country == 0 || country == 1000001) {
                            if (null != bdSupplierOfSocietycreditcode.get(societycreditcode)) {
                                supNames =  bdSupplierOfSocietycreditcode.get(societycreditcode);
                            }
                            supNames.add(supName);
                            bdSupplierOfSocietycreditcode.put(societycreditcode, supNames);
                        } else {
                            societycreditcode = row.getString("duns");
                            if (null != bdSupplierOfDuns.get(societycreditcode)) {
                                supNames = bdSupplierOfDuns.get(societycreditcode);
                            }
                            supNames.add(supName);
                            bdSupplierOfDuns.put(societycreditcode, supNames);
                        }
                    }

                    // The key is the identifier picked above, joined to the creator org id with
                    // "-|-". It must be built the same way as the srmSupplierOfSociety key, or the
                    // containsValue check in doSyncBackclosedCallBack never matches.
                    bdsupplierOfSociety.put(row.getLong("id"),  societycreditcode + "-|-" + row.getLong("createorg"));
                    bdsupplierOfNumber.put(row.getLong("id"), row.getString("number"));
                    bdsupplierOfName.put(row.getLong("id"), row.getString("name"));
                });
            } finally {
                if (bdSuppliers != null) {
                    bdSuppliers.close();
                }
            }
            // The display names of the three identifier fields come from srm_supplier metadata and
            // appear in the repeat message heading.
            Map<String, String> srmSupplierProMap = MetaDataUtil.getProMap("srm_supplier");
            String societycreditcodeName = srmSupplierProMap.get("societycreditcode");
            String dunsnumberName = srmSupplierProMap.get("dunsnumber");
            String idcardName = srmSupplierProMap.get("idcard");

            // 校验重复
            if(enableSupplieSrmVersion){
                // 组合重复错误信息
                String repeatErrMsg = getRepeatErrMsg(bdSupplierOfSocietycreditcode,bdSupplierOfDuns,bdSupplierOfIdno);
                // A non-empty repeat message stops the sync before any library data is read. The
                // user has to choose again.
                if(repeatErrMsg.length() > 0){
                    getView().showMessage(ResManager.loadKDString("所选供应商存在{0}或{1}或{2}重复，请重新选择有效供应商数据。",
                            "SrmSupplierList_25", "scm-srm-formplugin", new Object[]{societycreditcodeName,
                                    dunsnumberName, idcardName}), repeatErrMsg, MessageTypes.Default);
                    return;
                }
            }

            // 已同步供应商信息
            DataSet srmSuppliers = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_supplier",
                    "type,country,id,societycreditcode,supplier,createorg,idcard,dunsnumber", new QFilter[]{}, "id");
            try {
          srmSuppliers.forEach(row -> {
              // The identifier is chosen by the same rule as on the master side, using the
              // library's field names: idcard for type "4", dunsnumber for countries other than 0
              // and 1000001, else the credit code.
              String societycreditcode = row.getString("societycreditcode");
              String type = row.getString("type");
              long country = row.getLong("country");
              if (enableSupplieSrmVersion) {
                  if ("4".equals(type)) {
                      // 个人使用身份证号
                      societycreditcode = row.getString("idcard");
                  } else if (country != 0 && country != 1000001) {
                      societycreditcode = row.getString("dunsnumber");
                  }
              }
              // Keyed by the srm record's "supplier" field, the bd_supplier id it came from, so
              // containsKey in doSyncBackclosedCallBack can test bd ids directly.
              srmSupplierOfSociety.put(row.getLong("supplier"), societycreditcode + "-|-" + row.getString("createorg"));
          });
            } finally {
                if (srmSuppliers != null)
                    srmSuppliers.close();
            }


            Set<Map.Entry<Long, String>> bdsupplierOfSocietyentries = bdsupplierOfSociety.entrySet();
            StringBuilder confirmMessage = new StringBuilder(32);
            // Each picked master supplier is kept if its id has no library record and its key is
            // unused. Otherwise it is listed as "name(number)" in the message. For example, master
            // id 5 with a library row whose supplier is 5 goes into the list.
            for (Map.Entry<Long, String> bdsupplierOfSocietyentry : bdsupplierOfSocietyentries) {
                Long id = bdsupplierOfSocietyentry.getKey();
                String societyen = bdsupplierOfSocietyentry.getValue();
                if (!srmSupplierOfSociety.containsKey(id) && !srmSupplierOfSociety.containsValue(societyen)) {
                    selectBdIds.add(id);
                } else {
                    String number = bdsupplierOfNumber.get(id);
                    String name = bdsupplierOfName.get(id);
                    confirmMessage.append(name).append("(").append(number).append(")").append(System.lineSeparator());
                }
            }
            // 所选数据都已同步
            if (selectBdIds.size() == 0) {
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("所选的供应商都已存在于供应商库中，无需同步。", "SrmSupplierList_11", "scm-srm-formplugin", new Object[0]), "SrmSupplierList_11", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }

            // Both confirms below use the same listener, so a yes answer in either leads to the
            // push in confirmCallBack with the kept ids.
            ConfirmCallBackListener confirm = new ConfirmCallBackListener(CONFIRMCALLBACKID, this);
            // 提示已同步。是否继续
            if (confirmMessage.length() > 0) {
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("以下所选的主数据供应商已存在于供应商库中。是否继续同步其他供应商？", "SrmSupplierList_10", "scm-srm-formplugin", new Object[0]), "SrmSupplierList_10", "scm-srm-formplugin", new Object[0]), confirmMessage.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirm, null, selectBdIds.toString());
            } else {
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("确认开始同步主数据供应商？", "SrmSupplierList_12", "scm-srm-formplugin", new Object[0]), "SrmSupplierList_12", "scm-srm-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirm, null, selectBdIds.toString());
            }
        }
    }

    /**
     * 组合重复错误信息
     * key:信用代码，value:相同信用代码的的名称
     * @param bdSupplierOfSocietycreditcode 社会统一信用代码
     * @param bdSupplierOfDuns 邓白氏代码
     * @param bdSupplierOfIdno 身份证号
     */
    private String getRepeatErrMsg(Map<String, Set<String>> bdSupplierOfSocietycreditcode,
                                      Map<String, Set<String>> bdSupplierOfDuns, Map<String, Set<String>> bdSupplierOfIdno) {
        StringBuilder errorMsg = new StringBuilder();
        Map<String, String> srmSupplierProMap = MetaDataUtil.getProMap("srm_supplier");
        String societycreditcodeName = srmSupplierProMap.get("societycreditcode");
        String dunsnumberName = srmSupplierProMap.get("dunsnumber");
        String idcardName = srmSupplierProMap.get("idcard");
        // 组合重复错误信息
        for (Map.Entry<String, Set<String>> entry : bdSupplierOfSocietycreditcode.entrySet()) {
            // The values are sets of names, so two rows with the same name and the same code count
            // once and do not count as a repeat.
            if(entry.getValue().size() > 1){
                // 有重复的社会统一信用代码
                StringBuilder nameStr = new StringBuilder();
                for (String supname : entry.getValue()) {
                    nameStr.append(supname).append("、");
                }
                // Removes the last "、". For example, names A and B under code X give "A、B"
                // followed by the "same code X" text and a newline.
                String name = nameStr.substring(0, nameStr.length() - 1);
                String msg = ResManager.loadKDString("存在相同的{0}{1}。",
                        "SrmSupplierList_22", "scm-srm-formplugin", new Object[] { societycreditcodeName, entry.getKey() });
                errorMsg.append(name).append(msg).append("\n");
            }
        }
        for (Map.Entry<String, Set<String>> entry : bdSupplierOfDuns.entrySet()) {
            if(entry.getValue().size() > 1){
                // 有重复的邓白氏代码
                StringBuilder nameStr = new StringBuilder();
                for (String supname : entry.getValue()) {
                    nameStr.append(supname).append("、");
                }
                String name = nameStr.substring(0, nameStr.length() - 1);
                String msg = ResManager.loadKDString("存在相同的{0}{1}。",
                        "SrmSupplierList_22", "scm-srm-formplugin", new Object[] { dunsnumberName,entry.getKey() });
                errorMsg.append(name).append(msg).append("\n");
            }

        }
        for (Map.Entry<String, Set<String>> entry : bdSupplierOfIdno.entrySet()) {
            if(entry.getValue().size() > 1){
                // 有重复的身份证号
                StringBuilder nameStr = new StringBuilder();
                for (String supname : entry.getValue()) {
                    nameStr.append(supname).append("、");
                }
                String name = nameStr.substring(0, nameStr.length() - 1);
                String msg = ResManager.loadKDString("存在相同的{0}{1}。",
                        "SrmSupplierList_22", "scm-srm-formplugin", new Object[] { idcardName,entry.getKey() });
                errorMsg.append(name).append(msg).append("\n");
            }

        }

        return errorMsg.toString();
    }

    /**
     * 数据绑定事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Group management mode shows the two bulk sync buttons and hides the narrower
        // synsupandqualify button; the other mode does the reverse.
        super.beforeBindData(e);
        //判断页面元素是否显示
        boolean groupManager = isGroupManager();
        getView().setVisible(groupManager, "tblsyncsupplier", "syncbdsupplier");
        getView().setVisible(!groupManager, "synsupandqualify");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRMCALLBACKID.equals(callBackId)) {
            String resultValue = messageBoxClosedEvent.getResultValue();
            if (!"Yes".equals(resultValue)) {
                return;
            }
            // The custom value is the List.toString of the kept ids, set when the confirm was
            // shown.
            String selectIds = messageBoxClosedEvent.getCustomVaule();
            List<Long> supplierPkIds = new ArrayList<>(12);
            log.info("confirmCallBack selectIds is " + selectIds);
            if (StringUtils.isNotEmpty(selectIds)) {
                // Strips the brackets, splits on commas and trims each part. For example "[101,
                // 102]" becomes "101, 102", then 101 and 102.
                String replaceIds = selectIds.replace("[", "").replace("]", "");
                String[] splitIds = replaceIds.split(",");
                if (splitIds.length > 0) {
                    for (String splitId : splitIds) {
                        supplierPkIds.add(Long.parseLong(splitId.trim()));
                    }
                }
                //执行供应商转置
                if(supplierPkIds.size() > 0){
                    // The push runs directly in this request, and pushBdSupplier shows its own
                    // result dialog.
                    pushbdSupplier(supplierPkIds);
                }
                //刷新页面, 更新供应商同步状态
                getView().invokeOperation("refresh");
            }
        } else if("synsupandqualify".equals(callBackId)){
            String resultValue = messageBoxClosedEvent.getResultValue();
            if (!"Yes".equals(resultValue)) {
                return;
            }
            String selectIds = messageBoxClosedEvent.getCustomVaule();
            List<Long> supplierPkIds = new ArrayList<>(12);
            log.info("synsupandqualify confirmCallBack selectIds is " + selectIds);
            if (StringUtils.isNotEmpty(selectIds)) {
                String replaceIds = selectIds.replace("[", "").replace("]", "");
                String[] splitIds = replaceIds.split(",");
                if (splitIds.length > 0) {
                    for (String splitId : splitIds) {
                        supplierPkIds.add(Long.parseLong(splitId.trim()));
                    }
                }
            }
            //调用后台任务执行供应商转置
            if(!supplierPkIds.isEmpty()){
                // Realtime job in the srm app, run as the current user under a random id. It is
                // given the master supplier ids under "bdsupplierids" and the value 40 under
                // "time".
                JobInfo jobInfo = new JobInfo();
                jobInfo.setAppId("srm");
                jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
                jobInfo.setJobType(JobType.REALTIME);
                jobInfo.setName(ResManager.loadKDString("导入主数据供应商", "SrmSupplierList_5",
                        "scm-pbd-formplugin"));
                jobInfo.setId(UUID.randomUUID().toString());
                jobInfo.setTaskClassname("kd.scm.srm.common.task.SrmSynSupplierAndQualifyTask");
                Map<String, Object> params = new HashMap<>();
                params.put("bdsupplierids", supplierPkIds);
                params.put("time", 40);
                jobInfo.setParams(params);
                // When the job console closes, closedCallBack receives
                // "synsupplierandqualifyprocess" and refreshes the list.
                CloseCallBack closeCallBack = new CloseCallBack(this, "synsupplierandqualifyprocess");
                JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
                jobFormInfo.setCaption(
                        ResManager.loadKDString("导入主数据供应商", "SrmSupplierList_5", "scm-pbd-formplugin"));
                jobFormInfo.setCloseCallBack(closeCallBack);
                jobFormInfo.setCanBackground(true);
                jobFormInfo.setCanStop(true);
                // The user may send the job to the background or stop it from the console that
                // dispatch opens.
                JobForm.dispatch(jobFormInfo, this.getView()); // 打开后台任务控制台
            }
        }



    }

    private void pushbdSupplier(List<Long> supplierPkIds) {
        // Pushes the confirmed master suppliers into the library with a conversion report enabled,
        // so per-bill failure messages are available. On success the audit fields are stamped and
        // dealWithResult reports the counts.
        log.info("start pushbdSupplier supplierPkIds is:" + supplierPkIds.toString());
        // 执行批量下推保存操作
        String srcEntityKey = "bd_supplier";
        String targetEntityKey = "srm_supplier";
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);// 源单
        pushArgs.setTargetEntityNumber(targetEntityKey);// 目标单
        pushArgs.setBuildConvReport(true);// 是否生成下推报告
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        supplierPkIds.forEach(row -> {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(row);
            selectedRowList.add(listSelectedRow);
        });
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);// 执行下推保存操作
        if (result.isSuccess()) {
            Set<Object> targetBillIds = result.getTargetBillIds();
            saveResult(targetBillIds, "srm_supplier");// 修改供应商数据
            dealWithResult(result, supplierPkIds);
        } else {
            StringBuilder message = new StringBuilder();
            // Every bill report's fail message is joined without a separator and shown in an OK
            // dialog as well as logged.
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            getView()
                    .showConfirm(ResManager.loadResFormat(ResManager.loadKDString("正式供应商转注册供应商失败，错误信息是：%1",
                            "SrmSupplierList_14", "scm-srm-formplugin", new Object[0]),
                            "SrmSupplierList_14", "scm-srm-formplugin", new Object[] { message }),
                            MessageBoxOptions.OK);
            log.info("正式供应商转注册供应商失败，错误信息是：" + message);
        }
    }

    private void dealWithResult(ConvertOperationResult result, List<Long> supplierPkIds) {
        // Reports the result of a push, first creating supplier users where possible. Created
        // records with a linkman plus a phone, new phone or new email are the candidates for
        // supplier users.
        Set<Object> targetBillIds = result.getTargetBillIds();
        DynamicObjectCollection srm_suppliers = QueryServiceHelper.query("srm_supplier", "id,linkman,phone,newphone,newemail,name,number",
                new QFilter[] { new QFilter("id", "in", targetBillIds) });
        //联系人，联系电话，邮箱不为空的供应商需要设置为超管
        Set<Long> needToSuperUserSupIds = new HashSet<>(16);
        Map<Long,DynamicObject> nameMap = new HashMap<>(16);
        for (DynamicObject row : srm_suppliers) {
            String linkman = row.getString("linkman");
            String phone = row.getString("phone");
            String newphone = row.getString("newphone");
            String newemail = row.getString("newemail");
            if (StringUtils.isNotEmpty(linkman)
                    && (StringUtils.isNotEmpty(phone) || StringUtils.isNotEmpty(newphone) || StringUtils.isNotEmpty(newemail))) {
                needToSuperUserSupIds.add(row.getLong("id"));
                nameMap.put(row.getLong("id"),row);
            }
        }
        // User creation runs only when pur_updateparamconfig holds autosupuser = "Y" and at least
        // one candidate exists; otherwise only the count summary is shown.
        QFilter qFilter = new QFilter("paramkey", "=", "autosupuser");
        qFilter.and("paramvalue", "=", "Y");
        boolean isAutoSupplierUser = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());
        if(needToSuperUserSupIds.size()>0 && isAutoSupplierUser){
            StringBuilder errMsg = new StringBuilder();
            int errCount = 0;
            String failMsg = ResManager.loadKDString("生成供应商用户失败的供应商：", "SrmSupplierList_21", "scm-srm-formplugin", new Object[0]);
            errMsg.append(failMsg);
            for (Long supId : needToSuperUserSupIds) {
                Map<String, Object> resultMap = SrmApproveUtil.createSupplierUser(supId);
                // Each creation result map carries a Boolean under "succed". A failure is logged,
                // counted, and its "name(number)" is added to the detail text.
                if (!(Boolean)resultMap.get("succed")){
                    log.error("supplier"+supId+"error"+resultMap.get("message").toString());
                    DynamicObject sup = nameMap.get(supId);
                    errCount++;
                    errMsg.append(sup.getString("name")).append("(").append(sup.getString("number")).append(")").append("，");
                }
            }
            // For example, 5 candidates with 2 failures give 3 successes in the user summary.
            int successCount = needToSuperUserSupIds.size() - errCount;
            String userMsg = ResManager.loadKDString("自动生成供应商用户{0}条，成功{1}条，失败{2}条。", "SrmSupplierList_20", "scm-srm-formplugin", new Object[]{needToSuperUserSupIds.size(),successCount,errCount});
            // The summary compares how many ids were picked with how many library records were
            // created. For example, 4 picked and 3 created.
            String msg = ResManager.loadResFormat(ResManager.loadKDString("共%1条数据，同步成功%2条。", "SrmSupplierList_18", "scm-srm-formplugin", new Object[0]),"SrmSupplierList_13","scm-srm-formplugin",new Object[]{supplierPkIds.size(),targetBillIds.size()});
            if (errCount!=0){
                StringBuilder detailMsg = new StringBuilder();
                // Drops the trailing comma after the last failed supplier before the detail text
                // is shown.
                String substring = errMsg.substring(0, errMsg.length() - 1);
                detailMsg.append(userMsg).append("\n").append(substring);
                getView().showMessage(msg,detailMsg.toString(),MessageTypes.Default);
            } else {
                getView().showMessage(msg,userMsg,MessageTypes.Default);
            }
        } else {
            getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("共%1条数据，同步成功%2条。","SrmSupplierList_18","scm-srm-formplugin",new Object[0]),"SrmSupplierList_13","scm-srm-formplugin", new Object[]{supplierPkIds.size(), targetBillIds.size()}), MessageBoxOptions.OK);
        }

    }

    /**
     * Builds the multi-select master supplier picker for "syncbdsupplier". Rows must be enabled,
     * in status "C" and have a usable identifier, each identifier field checked for non-empty and
     * against a not-like pattern.
     */
    private ListShowParameter bulidParameter() {// 构建过滤条件
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_supplier", true, 0, true); // 打开供应商列表
        ListFilterParameter filterParameter = new ListFilterParameter();
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        if(enableSupplieSrmVersion){
            QFilter societyQf = new QFilter("societycreditcode", "!=", "").and(new QFilter("societycreditcode", "not like", " % "));
            QFilter dunsQf = new QFilter("duns", "!=", "").and(new QFilter("duns", "not like", " % "));
            QFilter idnoQf = new QFilter("idno", "!=", "").and(new QFilter("idno", "not like", " % "));
            qFilter.and(societyQf.or(dunsQf).or(idnoQf));

            //是否自动生成供应商用户
            QFilter configQFilter = new QFilter("paramkey", "=", "autosupuser");
            configQFilter.and("paramvalue", "=", "Y");
            boolean isAutoSupplierUser = QueryServiceHelper.exists("pur_updateparamconfig", configQFilter.toArray());
            if(isAutoSupplierUser){
                // With automatic supplier users on, only rows whose id equals masterid are
                // offered.
                qFilter.and(QFilter.of("id = masterid"));
            }
        } else {
            qFilter.and(new QFilter("societycreditcode", "!=", "")).and(new QFilter("societycreditcode", "not like", " % "));
        }

        filterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(filterParameter);
        GroupStandardUtil.getSupplierGroupStandard(lsp);
        // The close callback id "syncback" routes the picked rows to doSyncBackclosedCallBack.
        lsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), "syncback"));

        // Without permission on every org for this permission item, the picker is restricted to
        // the current org as use org.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
                .getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), (String) null, "bd_supplier", "47150e89000000ac");
		if(!hasPermOrgResult.hasAllOrgPerm()){
            lsp.setUseOrgId(RequestContext.get().getOrgId());
		}
		return lsp;
	}
    /**
     * Builds the picker for "synsupandqualify". The id set is computed here and becomes the whole
     * list filter, so only suppliers that pass every check below can be picked.
     */
    private ListShowParameter bulidSynParameter() {//构建过滤条件
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_supplier", true, 0, true); // 打开供应商列表
        ListFilterParameter filterParameter = new ListFilterParameter();

        // Maps library supplier names to their source master ids. With several library rows of the
        // same name, the last one read wins.
        DynamicObjectCollection srm_suppliers = QueryServiceHelper.query("srm_supplier", "id,name,societycreditcode,supplier", new QFilter[] { new QFilter("societycreditcode", "!=", "")});
        Map<String,Long> existSrmSupplierMap = new HashMap<>(16);
        for (DynamicObject srm_supplier : srm_suppliers) {
            existSrmSupplierMap.put(srm_supplier.getString("name"),srm_supplier.getLong("supplier"));
        }
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        if(enableSupplieSrmVersion){
            QFilter societyQf = new QFilter("societycreditcode", "!=", "").and(new QFilter("societycreditcode","not like"," % "));
            QFilter dunsQf = new QFilter("duns", "!=", "").and(new QFilter("duns", "not like"," % "));
            QFilter idnoQf = new QFilter("idno", "!=", "").and(new QFilter("idno", "not like"," % "));

            qFilter.and(societyQf.or(dunsQf).or(idnoQf));
        } else {
            qFilter.and(new QFilter("societycreditcode","!=","")).and(new QFilter("societycreditcode","not like"," % "));
        }

        DynamicObjectCollection bdSuppliers = QueryServiceHelper.query("bd_supplier",
                "id,name,masterid,societycreditcode", new QFilter[]{qFilter});
        Set<Long> bdSupplierIdSet = new HashSet<>(16);
        for (DynamicObject bdSupplier : bdSuppliers) {
            long id = bdSupplier.getLong("id");
            long masterid = bdSupplier.getLong("masterid");
            String name = bdSupplier.getString("name");
            bdSupplier.getString("societycreditcode");
            // Only master records whose id equals their masterid are offered.
            if(id != masterid){
                continue;
            }
            //已有同名供应商库供应商时，须对应本主数据供应商
            if(existSrmSupplierMap.get(name) != null && existSrmSupplierMap.get(name) != id){
                continue;
            }
            bdSupplierIdSet.add(id);
        }
        QFilter bdSupplierQFilter = new QFilter("id", "in", bdSupplierIdSet);
        filterParameter.setFilter(bdSupplierQFilter);
        lsp.setListFilterParameter(filterParameter);
        GroupStandardUtil.getSupplierGroupStandard(lsp);
        // The close callback id "synsupandqualify" sends the picked rows to the repeat check in
        // closedCallBack.
        lsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), "synsupandqualify"));

        // Uses the same org permission restriction as bulidParameter.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(
                RequestContext.get().getCurrUserId()) , (String) null, "bd_supplier", "47150e89000000ac");
		if(!hasPermOrgResult.hasAllOrgPerm()){
            lsp.setUseOrgId(RequestContext.get().getOrgId());
		}
        return lsp;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding, so the visibility set here is applied on every binding.
        super.afterBindData(e);
        initPhoneAndEmail();
    }

    private void initPhoneAndEmail() {
        // With the version flag on, the old phone column is hidden and the new phone and email
        // columns are shown; with it off, the reverse.
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        if(enableSupplieSrmVersion){
            this.getView().setVisible(Boolean.FALSE, new String[]{"phone"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"newphone","newemail"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"phone"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"newphone","newemail"});
        }

    }
}
