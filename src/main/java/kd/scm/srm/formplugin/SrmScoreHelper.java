/*
 * Drives a scoring screen where the current user scores detail rows of srm_score bills. Rows are
 * loaded using conditions held in the page cache, and their suppliers are grouped under a tree.
 * Clicking a row fills the header, the rule grid and the history grid for that row's index. Value
 * edits recalculate the row through SrmScoreUtil, and toolbar items save, submit, abstain,
 * transfer or open related forms. Methods share state only through page-cache keys such as
 * isTreeNodeClick, supplier, detailIDValue and accordanceindex. While detailIDValue holds an
 * uploaded id-to-value map, every reload is limited to those detail ids until a new query clears
 * it.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.common.SrmScoreUtil;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONObject;

/**
 * @description: 评分助手表单
 **/
@SdkDeprecated
public class SrmScoreHelper extends AbstractFormPlugin
        implements TreeNodeClickListener, RowClickEventListener, UploadListener {
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Raised only while value_a is being cleared after a failed calculation, so that
     * propertyChanged returns early instead of running setIndexScore again for that clearing
     * write.
     */
    private boolean isChanging = false;

    /**
     * 保存提交标识
     */
    public static final String VERIFYTYPE_SAVE="save";
    /**
     * Both flags are passed as the verify type to SrmScoreUtil.verifyData and, for save, to
     * SrmScoreUtil.saveScoreDetail.
     */
    public static final String VERIFYTYPE_SUBMIT="submit";

    /**
     * Rebuilt on each click of the accordance button. Each element maps one grade text to a
     * one-entry map from its cache key ("accordanceindex0", "accordanceindex1", ...) to that
     * grade's score, and the list is handed to the grade selection dialog.
     */
    private List<Map<String,Map<String,BigDecimal>>> accordanceList = new ArrayList(16);


    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        EntryGrid grid = getView().getControl("score_entry");
        grid.addRowClickListener(this);
        super.registerListener(e);

        final Toolbar toolBar = this.getControl("tbmain");
        // Upload events from the main toolbar arrive in afterUpload, which runs the score import.
        toolBar.addUploadListener(this);

        TextEdit accordance = getView().getControl("accordance");
        // The accordance field's button is routed to beforeClick, which opens the grade selection
        // dialog.
        accordance.addButtonClickListener(this);

    }

    /**
     * 初始化界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A null or "0" flag means the supplier tree has to be rebuilt from scratch; "1" means a
        // supplier node is driving the load, and the tree is kept.
        String isNode = getPageCache().get("isTreeNodeClick");
        if (isNode == null || isNode.equals("0")) {
            initAllTreeNodes();
        }

        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object datefrom = param.get("datefrom");
        Object dateto = param.get("dateto");
        Object scorestatus = param.get("scorestatus");
        // These cache entries are what allotDynamicData hands to SrmScoreUtil.assembleQueryFilter
        // along with the supplier. The date range is stored only when both datefrom and
        // scorestatus came in, and dateto must then be present too, because toString is called on
        // it.
        if(Objects.nonNull(scorestatus)){
            getPageCache().put("scorestatus",scorestatus.toString());
        }
        if(Objects.nonNull(datefrom) && Objects.nonNull(scorestatus)){
            getPageCache().put("datefrom",datefrom.toString());
            getPageCache().put("dateto",dateto.toString());
        }
        Object supplier = param.get("supplier");
        Object isworkbench = param.get("isworkbench");

        // 按入口参数加载数据，无参数时打开查询界面
        if (isworkbench != null) {
            Object taskbillnos = param.get("taskbillnos");
            // A workbench entry must also pass taskbillnos, since toString is called on it without
            // a null check.
            getPageCache().put("taskbillnos", taskbillnos.toString());
            getPageCache().put("isworkbench", "isworkbench");
            allotDynamicData(null, false);
        } else if (supplier != null) {
            allotDynamicData(supplier.toString(), false);
        } else {
            Object srmEvaplanPkId = param.get("pkId");
            if (srmEvaplanPkId != null) {
                // Caches the plan name before loading, so the name is in the cache when the rows
                // are queried.
                setScoreTitleCache(srmEvaplanPkId);
                allotDynamicData(null, false);
            }else {
                // When the query dialog closes, closedCallBack receives the action id
                // "srm_scorequery" and hands its result to scoreQuery.
                OpenFormUtil.openDynamicPage(getView(), "srm_scorequery", ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
            }
        }
    }

    /**
     * @Description: 缓存评估方案名称
     * @param srmEvaplanPkId
     * @return: void
     */
    private void setScoreTitleCache(Object srmEvaplanPkId) {
        // Looks up the id in srm_evaplan first and falls back to srm_evaplan_batch. If neither has
        // it, nothing is cached. The id must parse as a long, or Long.valueOf throws.
        String selectFields="id,billno,name";
        DynamicObject evaplan = QueryServiceHelper.queryOne("srm_evaplan", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
        if (evaplan==null){
            evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
        }
        if (evaplan!=null){
            String name = evaplan.getString("name");
            getPageCache().put("name", name);
        }
    }

    /**
     * @Description: 点击树节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // There are three cases. With an import active, grid values are written back to the import
        // cache, and only the imported details are reloaded for the node. The root node "0" clears
        // the supplier filter. Any other node id is used as the supplier id.
        if (nodeId != null) {
            String nodeIdStr = nodeId.toString();
            IPageCache cache = getPageCache();
            // Set before loading so that allotDynamicData keeps the tree instead of rebuilding it.
            // The root branch resets the flag to "0", so that click rebuilds it.
            cache.put("isTreeNodeClick", "1");
            String detailIdValueStr = cache.get("detailIDValue");
            if (null != detailIdValueStr) {
                updateImportData();
                importThenAllotDynamicData(nodeIdStr);
            }else if ("0".equals(nodeIdStr)) {
                cache.put("supplier", null);
                cache.put("isTreeNodeClick", "0");
                allotDynamicData(null, false);
            } else {
                cache.put("supplier", nodeIdStr);
                allotDynamicData(nodeIdStr, false);
            }
        }
    }

    /**
     * @Description: 更新缓存中的引入数据
     */
    private void updateImportData() {
        // Only detail ids already in the import map are refreshed, with the current value_a of
        // their row. Rows that were never imported are not added. For example, {"7":"80"} with row
        // detail 7 edited to 85 becomes {"7":85}.
        String detailIDValueStr = getPageCache().get("detailIDValue");
        JSONObject detailIDValueJo = JSONObject.fromObject(detailIDValueStr);
        int rowCount = getModel().getEntryRowCount("score_entry");
        for (int i = 0; i < rowCount; i++) {
            String detailId = String.valueOf(getModel().getValue("detailid_a", i));
            if (detailIDValueJo.containsKey(detailId)) {
                detailIDValueJo.put(detailId, getModel().getValue("value_a", i));
            }
        }
        getPageCache().put("detailIDValue", detailIDValueJo.toString());
        log.info("@@update!!detailIDValueStr："+detailIDValueJo);
    }
    /**
     * 清空界面数据
     */
    private void clearData() {
        // Empties the score, rule and history grids, then sets to null every field placed in the
        // head container.
        IDataModel model = getModel();
        model.deleteEntryData("score_entry");
        model.deleteEntryData("rule_entry");
        model.deleteEntryData("refer_entry");
        //清空基本信息
        Container headContainer = this.getControl("head_entity");
        List<String> tempList = DynamicObjectUtil.getContainerProperties(headContainer);
        for (int i = 0; i < tempList.size(); i++) {
            model.setValue(tempList.get(i), null);
        }
    }

    /**
     * 初始化树节点
     */
    private void initAllTreeNodes() {
        // 树节点处理
        TreeView treeView = getControl("treeviewap");
        // The root node has id "0" and an empty parent. Supplier nodes are added under "0" by
        // allotDynamicTreeData, and treeNodeClick treats "0" as "all suppliers".
        TreeNode node = new TreeNode("", "0", ResManager.loadKDString("供应商","SrmScoreHelper_0","scm-srm-formplugin",new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(node);
        treeView.focusNode(node);
    }


    /**
     * 点击工具栏
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Before save or submit, the bill status of every loaded row is checked again. If the
            // screen is out of date it is reloaded and the event cancelled, so the stale grid is
            // neither saved nor submitted.
            case "tblsubmit":
                DynamicObjectCollection scoreRows = this.getModel().getEntryEntity("score_entry");
                boolean checkDataStatusResult = checkDataStatus(scoreRows);
                if(!checkDataStatusResult){
                    evt.setCancel(true);
                    return;
                }
                break;
            case "tblsave":
                DynamicObjectCollection scoreRows1 = this.getModel().getEntryEntity("score_entry");
                boolean checkDataStatusResult1 = checkDataStatus(scoreRows1);
                if(!checkDataStatusResult1){
                    evt.setCancel(true);
                    return;
                }
                break;
            // Exactly one row must be selected. The overall supplier evaluation opens only if the
            // user has no srm_score with that bill number listing them as evaluation scorer.
            case "tblsupeva":
                EntryGrid entryentity = this.getControl("score_entry");
                int[] selectRows = entryentity.getSelectRows();
                if(selectRows.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。","SrmScoreHelper_9", "scm-srm-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if(selectRows.length>1){
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。","SrmScoreHelper_10", "scm-srm-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
                int selectRow = selectRows[0];
                DynamicObject rowData = score_entry.get(selectRow);
                String billno_a = rowData.getString("billno_a");
                long currUserId = RequestContext.get().getCurrUserId();
                boolean exists = QueryServiceHelper.exists("srm_score", new QFilter[]{new QFilter("billno", "=", billno_a)
                    .and("entryentity.evascorer.id", "=", currUserId)});
                if(!exists){
                    Map<String,Object> paramMap = new HashMap<>(1);
                    paramMap.put("taskno", billno_a);
                    paramMap.put("userid", currUserId);
                    OpenFormUtil.openDynamicPage(getView(), "srm_supoveralleva", ShowType.Modal, paramMap,null);
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("当前评估任务单号下已提交过供应商整体评价，请重新选择。","SrmScoreHelper_11","scm-srm-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // Opens the "already scored" report in a new main tab, filtered to the current user
            // through the userid parameter.
            case "bar_scoredquery":
                //打开我的已评
                long scoredUserId = RequestContext.get().getCurrUserId();
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                reportShowParameter.setHasRight(true);
                reportShowParameter.setFormId("srm_scoredquery_report");
                reportShowParameter.setStatus(OperationStatus.ADDNEW);
                reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                reportShowParameter.setCustomParam("userid",scoredUserId);
                this.getView().showForm(reportShowParameter);
                break;
            // Validates every selected row before anything is cancelled. Each failing row gets its
            // own tip with its 1-based row number, and one failure is enough to cancel the
            // abstain.
            case "bar_abstain":
                boolean success=true;
                DynamicObjectCollection rescoreScoreRows = this.getModel().getEntryEntity("score_entry");
                EntryGrid entryGrid = getView().getControl("score_entry");
                int[] selectRows1 = entryGrid.getSelectRows();
                if(selectRows1.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","SrmScoreHelper_13","scm-srm-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Set<Long> scoreIdSet = new HashSet<>(16);
                for (int row : selectRows1) {
                    DynamicObject scoreRow = rescoreScoreRows.get(row);
                    scoreIdSet.add(scoreRow.getLong("billid_a"));
                }
                // Per bill and index, the set of scorers who have not abstained. It is built once
                // for all selected bills, so the loop below needs no further queries.
                Map<Long,Map<Long,Set<Long>>> indexInfo = getIndexInfo(scoreIdSet);
                for (int row : selectRows1) {
                    DynamicObject scoreRow = rescoreScoreRows.get(row);
                    boolean scorerscored_a = scoreRow.getBoolean("scorerscored_a");
                    boolean abstain_a = scoreRow.getBoolean("abstain_a");
                    if(scorerscored_a && !abstain_a){
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您已评分，无法放弃评分。","SrmScoreHelper_14","scm-srm-formplugin",new Object[]{row+1}));
                        success=false;
                    }
                    if(abstain_a){
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您已放弃评分。","SrmScoreHelper_15","scm-srm-formplugin",new Object[]{row+1}));
                        success=false;
                    }

                    long scoreId = scoreRow.getLong("billid_a");
                    long indexId = scoreRow.getLong("index_a.id");
                    Map<Long, Set<Long>> indexMap = indexInfo.get(scoreId);
                    if(indexMap!=null){
                        Set<Long> scorerSet = indexMap.get(indexId);
                        // Blocks an unscored, non-abstained user who is the only remaining scorer
                        // of the index. With a single scorer holding weight 100,
                        // blanceScorerWeight would have a zero denominator and no one to pass the
                        // weight to.
                        if(!scorerscored_a && !abstain_a && scorerSet!=null && scorerSet.size()<=1){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您作为评估指标的唯一评委，无法放弃评分。","SrmScoreHelper_16","scm-srm-formplugin",new Object[]{row+1}));
                            success=false;
                        }
                    }
                }
                if(!success){
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /*
     * 检查数据状态
     */
    private boolean checkDataStatus(DynamicObjectCollection scoreRows){
        // Bill ids come from every loaded row, not only the selected ones. Only bills whose
        // bizstatus is D or Z are returned.
        Set<Long> scoreBillIdSet = new HashSet<>(16);
        for (DynamicObject row : scoreRows) {
            long billid_a = row.getLong("billid_a");
            scoreBillIdSet.add(billid_a);
        }
        Set<String> bizstatusSet = new HashSet<>(16);
        bizstatusSet.add("D");
        bizstatusSet.add("Z");
        DynamicObjectCollection scores = QueryServiceHelper.query("srm_score", "id,bizstatus", new QFilter[]{new QFilter("id", "in", scoreBillIdSet).and("bizstatus", "in", bizstatusSet)});
        boolean isCommonet=false;boolean isEnd=false;
        // D wins over Z: the loop stops at the first D, while a Z only sets its flag and keeps
        // scanning. Bills Z then D therefore show the "report generated" message.
        for (DynamicObject row : scores) {
            if("D".equals(row.getString("bizstatus"))){
                isCommonet = true;
                break;
            }
            if("Z".equals(row.getString("bizstatus"))){
                isEnd = true;
            }
        }

        if(isCommonet || isEnd){
            if(isCommonet){
                this.getView().showMessage(ResManager.loadKDString("检测到当前界面中有任务已生成报告，已自动刷新。", "SrmScoreHelper_19", "scm-srm-common", new Object[0]));
            }else if(isEnd){
                this.getView().showMessage(ResManager.loadKDString("检测到当前界面中有任务已被终止，已自动刷新。", "SrmScoreHelper_22", "scm-srm-formplugin", new Object[0]));
            }
            // Resets the screen to a full reload: tree flag "0", grids and header cleared, tree
            // rebuilt, rows queried again. The false result makes the caller cancel the click.
            getPageCache().put("isTreeNodeClick", "0");
            clearData();
            initAllTreeNodes();
            allotDynamicData(null, false);
            return false;
        }
        return true;
    }

    /*
     * 执行操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The cache is read here, before the reload below changes it. The import check further
        // down uses this early view.
        Map<String, String> all = getPageCache().getAll();
        //放弃执行后走以下逻辑
        if(operationResult!=null && operationResult.isSuccess() && "abstain".equals(operateKey)){
            DynamicObjectCollection rescoreScoreRows = this.getModel().getEntryEntity("score_entry");
            EntryGrid entryentity = this.getControl("score_entry");
            int[] selectRows = entryentity.getSelectRows();
            Set<Long> rescoreTaskIds = new HashSet<>(16);
            Set<Long> rescoreScoreIds = new HashSet<>(16);
            Map<String,Object> rescoreScoreMap = new HashMap<>(16);
            // Order matters. Weights are redistributed and saved first, then the index scores of
            // the same bills are recomputed, and only then is the abstain written through
            // writeToScore.
            blanceScorerWeight(rescoreScoreRows,selectRows);
            otherScorerRescore(rescoreScoreRows,selectRows);
            buildScoreInfo(rescoreScoreRows,rescoreTaskIds,rescoreScoreIds,rescoreScoreMap, selectRows);
            SrmScoreUtil.writeToScore(rescoreTaskIds,rescoreScoreIds,rescoreScoreMap);
            getPageCache().put("isTreeNodeClick", "0");
            clearData();
            initAllTreeNodes();
            // With an import active, the abstained detail ids are dropped from the import map
            // before reloading, so only the remaining imported details come back.
            if (null != all.get("detailIDValue")) {
                deleteImportCacheData(rescoreScoreMap);
                importThenAllotDynamicData("");
            }else{
                allotDynamicData(null, false);
            }
        }
    }

    /*
     * 其他评委里重新计算
     */
    private void otherScorerRescore(DynamicObjectCollection scoreRows,int[] selectRows){
        // For each selected row's bill and index, recomputes each scored, non-abstained scorer's
        // weighted score and sums them into the index score. Abstained scorers add nothing.
        Set<Long> scoreBillIdSet = new HashSet<>(16);
        for (int row : selectRows) {
            DynamicObject scoreRow = scoreRows.get(row);
            long scoreBillId = scoreRow.getLong("billid_a");
            scoreBillIdSet.add(scoreBillId);
        }
        Map<Object, DynamicObject> srm_scores = BusinessDataServiceHelper.loadFromCache(scoreBillIdSet.toArray(new Object[scoreBillIdSet.size()]), "srm_score");
        for (int row : selectRows) {
            DynamicObject scoreRow = scoreRows.get(row);
            long scoreBillId = scoreRow.getLong("billid_a");
            long curIndexId = scoreRow.getLong("index_a.id");
            DynamicObject srm_score = srm_scores.get(scoreBillId);
            // The bill is expected in the loaded map, since it was loaded from the same id set.
            DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                long indexId = entryRow.getLong("index.id");
                if(curIndexId==indexId){
                    BigDecimal newIndexScore=new BigDecimal(0);
                    DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
                    for (DynamicObject subentryRow : subentry) {
                        boolean scorerscored = subentryRow.getBoolean("scorerscored");
                        boolean abstain = subentryRow.getBoolean("abstain");
                        BigDecimal score = subentryRow.getBigDecimal("score");
                        BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
                        if (scorerscored && !abstain) {
                            // The quotient rounds with ROUND_CEILING and keeps the scale of the
                            // product.
                            // Example: 80.00 * 33.33 = 2666.6400, and /100 gives 26.6664.
                            BigDecimal newScore = score.multiply(scorerweight).divide(new BigDecimal(100), BigDecimal.ROUND_CEILING);
                            subentryRow.set("scorerscore",newScore);
                            newIndexScore=newIndexScore.add(newScore);
                        }
                    }
                    // System and manual scores both take the new sum. The final score weights it
                    // by the index weight: for example, 26.6664 with index weight 20.00 gives
                    // 533.328000 / 100 = 5.333280.
                    entryRow.set("sysscore",newIndexScore);
                    entryRow.set("manscore",newIndexScore);
                    entryRow.set("finalscore",newIndexScore.multiply(entryRow.getBigDecimal("indexweight")).divide(new BigDecimal(100), BigDecimal.ROUND_CEILING));
                }
            }
        }
        // Saves every loaded bill in one call, after all selected rows have been processed.
        SaveServiceHelper.save(srm_scores.values().toArray(new DynamicObject[srm_scores.size()]));
    }
    /*
     * 给放弃评分id组装数据
     */
    private void buildScoreInfo(DynamicObjectCollection scoreRows,Set<Long> taskIds,Set<Long> scoreIds,Map<String,Object> scoreMap,int[] selectRows){
        // Collects task ids, bill ids and a map from detail id text to grid row. These are the
        // three inputs SrmScoreUtil.writeToScore needs, and the map keys are also what
        // deleteImportCacheData removes.
        for (int row : selectRows) {
            DynamicObject scoreRow = scoreRows.get(row);
            taskIds.add(scoreRow.getLong("taskbillid_a"));
            scoreIds.add(scoreRow.getLong("billid_a"));
            scoreMap.put(scoreRow.getString("detailid_a"),scoreRow);
        }
    }

    /*
     * 平衡对当前指标有效评委权重
     */
    private void blanceScorerWeight(DynamicObjectCollection scoreRows,int[] selectRows){
        // For each selected row, gives the current user's weight on that index to the other
        // non-abstained scorers, in proportion to their own weights, and saves the changed bills.
        Set<Long> scoreBillIdSet = new HashSet<>(16);
        for (int row : selectRows) {
            DynamicObject scoreRow = scoreRows.get(row);
            long scoreBillId = scoreRow.getLong("billid_a");
            scoreBillIdSet.add(scoreBillId);
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, DynamicObject> srm_scores = BusinessDataServiceHelper.loadFromCache(scoreBillIdSet.toArray(new Object[scoreBillIdSet.size()]), "srm_score");
        for (int row : selectRows) {
            DynamicObject scoreRow = scoreRows.get(row);
            // The denominator starts at 100 and loses the current user's weight, so shares are
            // computed relative to the weight that remains.
            BigDecimal denominator=new BigDecimal(100);BigDecimal curScorerWeight=new BigDecimal(0);
            long scoreBillId = scoreRow.getLong("billid_a");
            long curIndexId = scoreRow.getLong("index_a.id");
            DynamicObject srm_score = srm_scores.get(scoreBillId);
            DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                long indexId = entryRow.getLong("index.id");
                if(curIndexId==indexId){
                    //标记当前评委放弃并收集未放弃的评委
                    DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
                    int count=0;List<DynamicObject> noAbstainList=new ArrayList<>(16);
                    for (DynamicObject subentryRow : subentry) {
                        long scorer = subentryRow.getLong("scorer.id");
                        // The current user's scorer row is marked abstained and scored, and its
                        // weight goes to 0. The weight it had is remembered as the amount to share
                        // out.
                        if(currUserId==scorer){
                            BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
                            curScorerWeight=scorerweight;
                            denominator=denominator.subtract(scorerweight);
                            subentryRow.set("abstain","1");
                            subentryRow.set("scorerscored","1");
                            subentryRow.set("scorerweight",new BigDecimal(0));
                        }
                        // count is the number of rows collected in noAbstainList. The second loop
                        // uses it to recognise the last row.
                        boolean abstain = subentryRow.getBoolean("abstain");
                        if(!abstain){
                            noAbstainList.add(subentryRow);
                            count++;
                        }
                    }
                    BigDecimal fullWeight=new BigDecimal(100);BigDecimal totalWeight=BigDecimal.ZERO;
                    int subCount=0;
                    // Sorting by ascending weight puts the largest weight last, so that scorer
                    // absorbs the rounding remainder.
                    Collections.sort(noAbstainList, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject s1, DynamicObject s2) {
                            return s1.getBigDecimal("scorerweight").compareTo(s2.getBigDecimal("scorerweight"));
                        }
                    });
                    for (DynamicObject subentryRow : noAbstainList) {
                        boolean abstain = subentryRow.getBoolean("abstain");
                        if (!abstain) {
                            BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
                            //按原权重比例分摊放弃评委的权重
                            BigDecimal addWeight = curScorerWeight.multiply(scorerweight).divide(denominator,2,BigDecimal.ROUND_HALF_UP);
                            scorerweight=scorerweight.add(addWeight);
                            totalWeight=totalWeight.add(scorerweight);
                            if(count==++subCount){
                                //最后一个调整余数
                                fullWeight=fullWeight.subtract(totalWeight.subtract(scorerweight));
                                if(fullWeight.compareTo(BigDecimal.ZERO)>0){
                                    subentryRow.set("scorerweight",fullWeight);
                                }else{
                                    subentryRow.set("scorerweight",BigDecimal.ZERO);
                                }
                            }else{
                                subentryRow.set("scorerweight",scorerweight);
                            }
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(srm_scores.values().toArray(new DynamicObject[srm_scores.size()]));
    }


    /*
     * 根据评估总单id以及当前评委获取有效指标以及有效评委
     */
    private Map<Long, Map<Long, Set<Long>>> getIndexInfo(Set<Long> scoreIdSet){
        // The query flattens the bills to one record per scorer row. Abstained records are
        // skipped, so an index where everyone abstained has no entry, and a bill with no active
        // scorer is absent from the map.
        Map<Long,Map<Long,Set<Long>>> indexInfo = new HashMap<>(16);
        DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,entry.index,entry.subentry.scorer,entry.subentry.abstain", new QFilter[]{new QFilter("id", "in", scoreIdSet)});
        for (DynamicObject srm_score : srm_scores) {
            long scoreId = srm_score.getLong("id");
            long indexId = srm_score.getLong("entry.index");
            long scorerId = srm_score.getLong("entry.subentry.scorer");
            boolean abstain = srm_score.getBoolean("entry.subentry.abstain");
            if(abstain){
                continue;
            }
            Map<Long, Set<Long>> indexMap = indexInfo.get(scoreId);
            if(indexMap==null){
                indexMap = new HashMap<>(16);
            }
            Set<Long> scorerSet = indexMap.get(indexId);
            if(scorerSet==null){
                scorerSet=new HashSet<>(16);
            }
            scorerSet.add(scorerId);
            indexMap.put(indexId,scorerSet);
            indexInfo.put(scoreId,indexMap);
        }
        return indexInfo;
    }
    /**
     * @Description: 删除缓存引入过的数据
     */
    public void deleteImportCacheData(Map<String, Object> scoreMap) {
        // Removes the given detail ids from the import map, so that the import reload that follows
        // no longer brings those rows back.
        JSONObject detailIdValueJo = JSONObject.fromObject(this.getPageCache().get("detailIDValue"));
        for (String key : scoreMap.keySet()) {
            detailIdValueJo.remove(key);
        }
        log.info("@@缓存移除项："+scoreMap.keySet());
        this.getPageCache().put("detailIDValue", detailIdValueJo.toString());
        log.info("更新后引入评分项缓存："+detailIdValueJo);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            // Resets the tree flag so that the query result rebuilds the supplier tree.
            case "tblquery":
                //重新打开查询界面
                getPageCache().put("isTreeNodeClick", "0");
                OpenFormUtil.openDynamicPage(getView(), "srm_scorequery", ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
                break;
            case "tblsubmit":
                //提交评分
                doSubmit();
                break;
            case "tblsave":
                //保存评分
                doSave();
                break;
            default:
                break;
        }
    }

    /**
     * verifyData fills the task ids, bill ids and score map and returns "succed" and "message".
     * Nothing is written when it fails, and also when it succeeds with a null message.
     */
    private void doSubmit() {
        Set<Long> taskIds = new HashSet<>();
        Set<Long> scoreIds = new HashSet<>();
        Map<String, Object> scoreMap = new HashMap<>();
        DynamicObjectCollection scoreRows = this.getModel().getEntryEntity("score_entry");

        Map<String, Object> resultMap = SrmScoreUtil.verifyData(scoreRows, taskIds, scoreIds, scoreMap, VERIFYTYPE_SUBMIT);
        boolean succed = (boolean) resultMap.get("succed");
        Object message = resultMap.get("message");
        if(!succed){
            this.getView().showMessage(message.toString());
            return;
        }
        if (message != null) {
            //写入评分记录
            SrmScoreUtil.writeToScore(taskIds, scoreIds, scoreMap);
            // The inner call fetches the localised template, and the outer call puts the verify
            // message in place of %1.
            this.getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("评分提交成功，%1","SrmScoreHelper_2","scm-srm-formplugin",new Object[0]),"SrmScoreHelper_2","scm-srm-formplugin",new Object[]{message}));
            getPageCache().put("isTreeNodeClick", "0");
            clearData();
            initAllTreeNodes();
            // Same reset as after an abstain. The submitted details are dropped from an active
            // import before the imported rows are reloaded.
            if (null != getPageCache().get("detailIDValue")) {
                deleteImportCacheData(scoreMap);
                importThenAllotDynamicData("");
            } else {
                allotDynamicData(null, false);
            }
        }
    }

    private void doSave() {
        // saveScore returns false when verifyData left no row to save, which leads to the "no
        // matching records" message.
        boolean isSuccess = saveScore();
        if (isSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SrmScoreHelper_5","scm-srm-formplugin",new Object[0]));
        }else{
            this.getView().showMessage(ResManager.loadKDString("没有符合条件的评分记录。","SrmScoreHelper_6","scm-srm-formplugin",new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Transfer is checked here, before the operation runs. With nothing selected, or with any
        // row already scored or abstained, the operation is cancelled.
        if(StringUtils.equalsIgnoreCase("transfer",key)){

            EntryGrid grid = this.getView().getControl("score_entry");
            int[] selectRows = grid.getSelectRows();
            DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");

            if(selectRows==null || selectRows.length==0){
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","SrmScoreHelper_21","scm-srm-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }else{
                StringBuilder rowInfo=new StringBuilder();
                for (int row : selectRows) {
                    boolean scorerscored = score_entry.get(row).getBoolean("scorerscored_a");
                    boolean abstain = score_entry.get(row).getBoolean("abstain_a");
                    if(scorerscored || abstain){
                        if(rowInfo.length()>0){
                            rowInfo.append(",");
                        }
                        // Row numbers are 1-based and comma-separated, for example "2,5", so one
                        // tip lists every blocked row.
                        rowInfo.append(row+1);
                    }
                }
                if(rowInfo.length()>0){
                    getView().showTipNotification(ResManager.loadResFormat("第%1行：已提交评分或已放弃评分，无法转交。","SrmScoreHelper_20","scm-srm-formplugin",new Object[]{rowInfo.toString()}));
                    args.setCancel(true);
                    return;
                }else{
                    Map<String,Object> paramMap = new HashMap<>();
                    StringBuilder transferInfo = new StringBuilder();
                    // Each row becomes "billId-detailId", joined by "&", for example
                    // "1001-5&1001-6". This string and the current user are what the transfer
                    // dialog receives.
                    for (int i = 0; i < selectRows.length; i++) {
                        if (transferInfo.length() > 0) {
                            transferInfo.append("&");
                        }
                        DynamicObject rowData = score_entry.get(selectRows[i]);
                        String billId = rowData.getString("billid_a");
                        String detailid = rowData.getString("detailid_a");
                        transferInfo.append(billId);
                        transferInfo.append("-");
                        transferInfo.append(detailid);
                    }
                    paramMap.put("curscorer", RequestContext.get().getCurrUserId());
                    paramMap.put("transferinfo",transferInfo.toString());
                    OpenFormUtil.openDynamicPage(getView(), "srm_scorertasktransfer", ShowType.Modal, paramMap,new CloseCallBack(this, "transfer"));
                }
            }
        }
    }

    /**
     * 窗口关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "srm_scorequery":
                scoreQuery(closedCallBackEvent);
                break;
            case "accordance":
                // The dialog returns the cache key of the chosen grade. Its score is stored under
                // that key and its text under key + "name", both cached by beforeClick; the target
                // row is the one entryRowClick cached.
                Object returnData = closedCallBackEvent.getReturnData();
                if(returnData!=null){
                    Map<String, String> all = this.getView().getPageCache().getAll();
                    String indexStr = all.get("accordanceindex");
                    int index = Integer.parseInt(indexStr);
                    String score = all.get(returnData.toString());
                    String key = returnData.toString()+"name";
                    String accordance = all.get(key);
                    // Writing value_a and accordance raises propertyChanged for that row, which
                    // recalculates the score.
                    getModel().setValue("value_a",score,index);
                    getModel().setValue("accordance",accordance,index);
                }
                break;
            case "transfer":
                // A non-null result means the transfer went through. It is used as the "scorers"
                // value of the message event.
                returnData = closedCallBackEvent.getReturnData();
                if(returnData!=null){
                    this.getView().showTipNotification(ResManager.loadKDString("评委转交成功。","SrmScorerWorkBenchList_10","scm-srm-formplugin",new Object[0]));
                    EntryGrid grid = this.getView().getControl("score_entry");
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
                    Set<Long> taskIdSet = new HashSet<>(16);
                    for (int row : selectRows) {
                        long scoreTaskId = score_entry.get(row).getLong("billid_a");
                        taskIdSet.add(scoreTaskId);
                    }
                    Set<String> scoreTaskNameSet=new HashSet<>(16);
                    // The names of the selected rows' bills are deduplicated and joined with "、"
                    // for the notification text.
                    DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "name", new QFilter[]{new QFilter("id", "in", taskIdSet)});
                    for (DynamicObject srm_score : srm_scores) {
                        String scoreTaskName = srm_score.getString("name");
                        scoreTaskNameSet.add(scoreTaskName);
                    }
                    StringBuilder scoreTaskNames = new StringBuilder();
                    for (String scoreTaskName : scoreTaskNameSet) {
                        if(scoreTaskNames.length()>0){
                            scoreTaskNames.append("、");
                        }
                        scoreTaskNames.append(scoreTaskName);
                    }
                    //给新评委发送通知消息
                    Map<String,String> param=new HashMap<>(16);
                    param.put("scorers",returnData.toString());
                    param.put("scoretasknames",scoreTaskNames.toString());
                    String json = JacksonJsonUtil.toJSON(param);
                    // Publishes the JSON payload with keys "scorers" and "scoretasknames" on the
                    // event subscription srm_scorertransfer_msg, then refreshes the view.
                    EventServiceHelper.triggerEventSubscribe("srm_scorertransfer_msg", json);
                    this.getView().invokeOperation("refresh");
                }
                break;
        }
    }

    private void scoreQuery(ClosedCallBackEvent closedCallBackEvent) {
        IPageCache cache = getPageCache();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only a Map result is applied; any other return leaves the screen as it was. Each entry
        // is copied into the cache as text, with null kept as null. The import map is dropped
        // first, so the new query is not limited to imported details.
        if (returnData instanceof Map) {
            getPageCache().remove("detailIDValue");
            for (Map.Entry<String,Object> entry : ((Map<String,Object>) returnData).entrySet()) {
                cache.remove(entry.getKey());
                cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
            // Passing true makes an empty result show the "no data" message instead of clearing
            // silently.
            allotDynamicData(null, true);
            return;
        }
    }

    /**
     * @description: 动态分配表头所有数据
     **/
    public void allotDynamicHeadData(DynamicObject dynamicObject) {
        // Each query column is written to the head field with the same name plus "_h", for example
        // "billno" to "billno_h". Null values and columns with no such field are skipped, so those
        // fields keep their old values.
        Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);

        Container container = this.getControl("head_entity");
        IDataModel model = this.getModel();
        List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
        for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
            String key = entry.getKey() + "_h";
            Object value = entry.getValue();
            if (value != null && proHeadEntity.contains(key)) {
                model.setValue(key, value);
            }
        }
    }

    /**
     * @description: 动态分配表体数据
     **/
    public void allotDynamicScoreData(ArrayList<DynamicObject> currDynamics) {
        // Each query column is written to the grid field with the same name plus "_a", for example
        // "value" to "value_a". The whole grid is built in a single batchCreateNewEntryRow call,
        // with the list index as the row.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid grid = this.getView().getControl("score_entry");
        //删除之前的数据
        model.deleteEntryData("score_entry");
        TableValueSetter tableValueSetter = new TableValueSetter();
        List<String> proEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("score_entry").getDynamicObjectType());

        int rowCount = 0;
        for (DynamicObject dynamicObject : currDynamics) {
            Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);

            for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
                String key = entry.getKey() + "_a";
                Object value = entry.getValue();

                // A stored value equal to -1 is loaded as empty.
                if(entry.getKey().equals("value")){
                    BigDecimal va = (BigDecimal)entry.getValue();
                    if(Objects.nonNull(va) && va.compareTo(new BigDecimal(-1))==0){
                        value = null;
                    }
                }

                // For the attachment column, the value is used as an attachment id to load the
                // score detail that holds it, and that detail's attachment collection is copied
                // into "scoreattachment". A null value throws inside the try, which is logged so
                // the rest of the load continues.
                if ("entry.subentry.scoreattachment_a".equals(key)) {
                    try {
                        DynamicObject detailRow = getScoreAtt(value);
                        if(detailRow!=null){
                            tableValueSetter.set("scoreattachment", detailRow.getDynamicObjectCollection("scoreattachment"), rowCount);
                        }
                    } catch (NullPointerException e) {
                        log.error("getScoreAtt error!" + e.getMessage());
                    }
                }

                // The grade text is written unsuffixed to "accordance", the grid's own grade
                // field, in addition to any "_a" field.
                if ("accordance".equals(entry.getKey())) {
                    tableValueSetter.set(entry.getKey(), value, rowCount);
                }
                if (proEntity.contains(key)) {
                    tableValueSetter.set(key, value, rowCount);
                }
            }
            rowCount++;
        }
        //默认选择第一行
        grid.selectRows(0);
        model.batchCreateNewEntryRow("score_entry", tableValueSetter);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("score_entry");
        for (DynamicObject entryRow : entryEntity) {
            boolean scorerscored_a = entryRow.getBoolean("scorerscored_a");
            boolean scorersave_a = entryRow.getBoolean("scorersave_a");
            entryRow.getString("index_a.property");
            // Rows already scored or saved show their value truncated to 2 places, for example
            // 12.349 as 12.34. value_a must then hold a number, since it is parsed with new
            // BigDecimal.
            if (scorerscored_a || scorersave_a) {
                String value_a = entryRow.getString("value_a");
                BigDecimal score = new BigDecimal(value_a);
                entryRow.set("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN));
            }
        }

        //刷新表格默认样式
        setScoreGridStyle();
    }

    private DynamicObject getScoreAtt(Object value) {
        String selectFields = "id,scorer,value,score,scorerveto,scorerweight,scorerscore,note,scorerscored,scoreattachment";
        // Loads the one srm_score_detail whose scoreattachment equals the given id. The value must
        // parse as a long.
        return BusinessDataServiceHelper.loadSingle("srm_score_detail", selectFields, new QFilter[]{new QFilter("scoreattachment", "=", Long.parseLong(value.toString()))});
    }

    /**
     * @description: 动态赋值
     **/
    private void allotDynamicData(String supplier, boolean displayInfo) {
        // The filter combines the supplier with the query conditions cached in the page cache.
        // With no matching rows, the screen and tree are reset and the method stops.
        QFilter[] qFilters = SrmScoreUtil.assembleQueryFilter(supplier, getPageCache());
        log.info("@@评分助手查询条件："+Arrays.toString(qFilters));
        DynamicObjectCollection toBeScoreRows = queryScoreRows(qFilters);
        if (toBeScoreRows.size() == 0) {
            clearData();
            initAllTreeNodes();
            if (displayInfo) {
                this.getView().showMessage(ResManager.loadKDString("未查找到符合条件的数据，请重新设置查询条件。","SrmScoreHelper_3","scm-srm-formplugin",new Object[0]));
            }
            return;
        }
        allotDynamicData(supplier, toBeScoreRows);
    }

    public DynamicObjectCollection queryScoreRows(QFilter[] qFilters) {
        // Sorted by supplier, task bill, bill, index number and detail id. This fixes which row
        // comes first, and the first row fills the header and picks the index for the history
        // grid.
        return QueryServiceHelper.query("srm_score", SrmScoreUtil.assembleScoreSelectFields().toString(), qFilters,
            "supplier,taskbillno,billno,entry.index.number,entry.subentry.id");
    }


    /**
     * @description: 动态赋值
     **/
    private void allotDynamicData(String supplier, DynamicObjectCollection toBeScoreRows) {
        String isNodeClick = getPageCache().get("isTreeNodeClick");
        ArrayList<List> supplierSet = new ArrayList<>();
        String currSupplier = null;
        List<Object> firstIndexId = new ArrayList<>();
        String firstBillno = "";
        this.getModel().beginInit();
        if (toBeScoreRows != null && toBeScoreRows.size() > 0) {
            DynamicObject firstRow = toBeScoreRows.get(0);
            allotDynamicHeadData(firstRow);
            currSupplier = firstRow.getString("supplier");
            // Only the first row's index feeds the history grid at load time; entryRowClick
            // reloads it for other rows.
            firstIndexId.add(firstRow.getLong("index"));
            firstBillno = firstRow.getString("billno");
            for (DynamicObject row : toBeScoreRows) {
                String supplierId = row.getString("supplier");
                String supplierName = row.getString("suppliername");
                List<String> supplierList = new ArrayList<>(2);
                supplierList.add(supplierId);
                supplierList.add(supplierName);
                // Suppliers are kept in first-seen order and deduplicated by the (id, name) pair.
                // Each pair becomes one tree node.
                if (supplierId != null && !supplierSet.contains(supplierList)) {
                    supplierSet.add(supplierList);
                }
            }
        }
        //动态加载树及表格
        if (isNodeClick == null || isNodeClick.equals("0")) {
            allotDynamicTreeData(supplierSet);
        }
        ArrayList<DynamicObject> currObjectList = new ArrayList<>();
        HashSet<Long> indexSetIds = new HashSet<>(); //明细ID
        // With no supplier and a tree flag set, every row is shown as it came back. For example,
        // after a query (flag "0") all rows load without deduplication.
        if (StringUtils.isBlank(supplier) && isNodeClick != null) {
            for (DynamicObject tempObj : toBeScoreRows) {
                Long detailid = tempObj.getLong("detailid");
                currObjectList.add(tempObj);  //当前供应商所有的指标项数据
                indexSetIds.add(detailid);
            }
        } else if (currSupplier != null) {
            for (DynamicObject tempObj : toBeScoreRows) {
                Long detailid = tempObj.getLong("detailid");
                // Otherwise rows are deduplicated by detail id, keeping the first occurrence,
                // except while an import is active, when every row is kept.
                if (null != getPageCache().get("detailIDValue")) {
                    currObjectList.add(tempObj);  //当前供应商所有的指标项数据
                    indexSetIds.add(detailid);
                }else {
                    if (!indexSetIds.contains(detailid)) {
                        currObjectList.add(tempObj);  //当前供应商所有的指标项数据
                        indexSetIds.add(detailid);
                    }
                }
            }
        }

        //动态加载评分表体数据
        allotDynamicScoreData(currObjectList);
        //动态加载历史评分情况
        allotDynamicReferData(firstIndexId);
        // All grid and header writes happen between beginInit and endInit, and a single updateView
        // then redraws the screen.
        this.getModel().endInit();
        getView().updateView();
    }

    private void allotDynamicTreeData(ArrayList<List> supplierSet) {
        TreeView treeView = this.getControl("treeviewap");
        // The tree is cleared back to its root before supplier nodes are added under "0".
        initAllTreeNodes();
        List<TreeNode> treeNodes = new ArrayList<>();
        for (List<String> supplierList : supplierSet) {
            treeNodes.add(new TreeNode("0", supplierList.get(0), supplierList.get(1)));
        }
        treeView.addNodes(treeNodes);

        IPageCache cache = getPageCache();

        // When there are no supplier nodes, or an import is active, the cached supplier is
        // removed. This leaves allotDynamicReferData without a supplier, so it loads no history.
        if (treeNodes.size() > 0 && null == getPageCache().get("detailIDValue")) {
            TreeNode node = treeNodes.get(0);
        } else {
            cache.remove("supplier");
        }
        treeView.expand("0");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        EntryGrid grid = this.getControl("score_entry");
        String propertyName = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set is read, both for the row and for the new value.
        int currentRowIndex = propertyChangedArgs.getChangeSet()[0].getRowIndex();

        switch (propertyName) {
            case "value_a":
            case "accordance":
                // Skipped while isChanging is set. Otherwise the row is clicked first, so its
                // rules are loaded into the rule grid before the score is recalculated.
                if(isChanging){
                    return;
                }
                grid.entryRowClick(currentRowIndex);
                Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
                setIndexScore(propertyName, currentRowIndex, newValue);
                break;
            case "valuetext_a":
                newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
                if(StringUtils.isNotBlank(newValue)){
                    // Text must be an unsigned decimal below 999999999. "-5", "1e3" or "999999999"
                    // clear the text and zero the value, score, scorer score and veto of the row.
                    if(newValue!=null && (!isNumeric(newValue.toString()) || isExceedingMaximumValue(newValue.toString()))){
                        this.getView().showTipNotification(ResManager.loadKDString("请输入正确的数值。","SrmScoreHelper_12","scm-srm-formplugin",new Object[0]));
                        getModel().setValue("valuetext_a", "", currentRowIndex);
                        getModel().setValue("value_a", 0, currentRowIndex);
                        getModel().setValue("scorerscore_a", 0, currentRowIndex);
                        getModel().setValue("score_a", 0, currentRowIndex);
                        getModel().setValue("scorerveto_a", null, currentRowIndex);
                        return;
                    }
                    if(newValue!=null){
                        BigDecimal score = new BigDecimal(newValue.toString());
                        // A zero value is recalculated here directly, with the property name
                        // valuetext_a.
                        if(score.compareTo(BigDecimal.ZERO)==0){
                            grid.entryRowClick(currentRowIndex);
                            newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
                            setIndexScore(propertyName, currentRowIndex, newValue);
                        }
                        // Both the text and the value keep the input truncated to 2 places, for
                        // example "85.678" as 85.67.
                        getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
                        getModel().setValue("value_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
                    }
                }else{
                    // Clearing the text zeroes the value and the scores and empties the veto.
                    getModel().setValue("value_a", 0, currentRowIndex);
                    getModel().setValue("scorerscore_a", 0, currentRowIndex);
                    getModel().setValue("score_a", 0, currentRowIndex);
                    getModel().setValue("scorerveto_a", null, currentRowIndex);
                }
                break;
            default:
                break;
        }
    }

    /*
     * 给评分总分赋值
     */
    private void setIndexScore(String propertyName, int currentRowIndex, Object newValue) {
        // Loads the rules of the row's index and bill into the rule grid, then passes the row and
        // those rules to SrmScoreUtil.calculateScore. Its "succed", "score", "scorerveto" and
        // "scorerscore" entries drive the fields below.
        DynamicObject scoreRow = this.getModel().getEntryRowEntity("score_entry", currentRowIndex);
        ArrayList<Object> indexIds = new ArrayList<>(10);
        indexIds.add(scoreRow.getLong("index_a.id"));
        String billNo = scoreRow.getString("billno_a");
        allotDynamicRuleData(indexIds,billNo);
        boolean succed;
        DynamicObjectCollection ruleRows = this.getModel().getEntryEntity("rule_entry");
        Map<String, Object> resultMap = SrmScoreUtil.calculateScore(scoreRow, ruleRows);
        succed = (boolean) resultMap.get("succed");
        if(succed){
            this.getModel().setValue("score_a",resultMap.get("score"), currentRowIndex);
            if(propertyName.equals("accordance") || propertyName.equals("value_a")){
                // The truncated value text is written inside beginInit/endInit, so it does not go
                // through valuetext_a's check in propertyChanged.
                this.getModel().beginInit();
                BigDecimal score = scoreRow.getBigDecimal("value_a");
                this.getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
                this.getModel().endInit();
                this.getView().updateView("score_entry");
            }
            this.getModel().setValue("scorerveto_a",resultMap.get("scorerveto"), currentRowIndex);
            this.getModel().setValue("scorerscore_a",resultMap.get("scorerscore"), currentRowIndex);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("评估值无效，请重新输入。","SrmScoreHelper_4","scm-srm-formplugin",new Object[0]));
            // value_a is cleared with isChanging raised, so the clearing write does not come back
            // into setIndexScore. The other score fields are emptied and the veto is set to "9".
            isChanging=true;
            this.getModel().setValue("value_a", null, currentRowIndex);
            isChanging=false;
            this.getModel().setValue("score_a", null, currentRowIndex);
            this.getModel().setValue("scorerveto_a","9", currentRowIndex);
            this.getModel().setValue("scorerscore_a", null, currentRowIndex);
        }

        // Picking an empty grade clears the value, its text and the veto.
        if("accordance".equals(propertyName) && (newValue != null && StringUtils.isBlank(newValue))){
            this.getModel().setValue("value_a", null, currentRowIndex);
            this.getModel().setValue("valuetext_a", null, currentRowIndex);
            this.getModel().setValue("scorerveto_a", null, currentRowIndex);
        }
        // 高亮匹配的规则行
        initGridStyle();
        DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
        String property = score_entry.get(currentRowIndex).getString("index_a.property");
        // Rows with index property "2" get no rule highlight. Otherwise the first rule row that
        // matches is highlighted: an equal grade text for accordance, or else a value in
        // [valuefrom, valueto). For example, 75 against rules [60,80) and [80,100] highlights the
        // first rule.
        if(!"2".equals(property) && newValue != null && StringUtils.isNotBlank(newValue.toString())){
            int row = 0;
            DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
            for (DynamicObject ruleRow : rule_entry) {
                //匹配评估值所在的规则行
                if("accordance".equals(propertyName)){
                    String accordance_b = ruleRow.getString("accordance_b");
                    if(newValue.toString().equals(accordance_b)){
                        setGridStyle(row);
                        break;
                    }
                }else{
                    BigDecimal value = new BigDecimal((newValue.toString()));
                    BigDecimal valuefrom_b = ruleRow.getBigDecimal("valuefrom_b");
                    BigDecimal valueto_b = ruleRow.getBigDecimal("valueto_b");
                    if (value.compareTo(valuefrom_b) >= 0 && value.compareTo(valueto_b) < 0) {
                        setGridStyle(row);
                        break;
                    }
                }
                row++;
            }
        }
        // The score grid's own highlight is applied again after the rule grid has been restyled.
        setScoreGridStyle();
    }

    /*
     重新设置评分表格样式
    */
    private void setScoreGridStyle(){
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("score_entry");
        ArrayList<CellStyle> initStyles = assmbleScoreEntryCellStyle("#fffacd", "##000000");
        grid.setCellStyle(initStyles);
    }

    /**
     * Builds one style per score row: the accordance cell for property "3" rows, the value text
     * cell for property "1" and "2" rows, and nothing for other rows.
     */
    private ArrayList<CellStyle> assmbleScoreEntryCellStyle(String backColor, String foreColor) {
        ArrayList<CellStyle> csList = new ArrayList();
        DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
        int rowIndex = 0;
        for (DynamicObject entryRow : score_entry) {
            CellStyle cs = new CellStyle();
            cs.setBackColor(backColor);
            cs.setForeColor(foreColor);
            String property = entryRow.getString("index_a.property");
            if(StringUtils.isNotBlank("property") && "3".equals(property)){
                //字段显示为定性项则只修改选择分级文本的颜色
                cs.setFieldKey("accordance");
                cs.setRow(rowIndex);
                csList.add(cs);
            }else if(StringUtils.isNotBlank("property") && ("1".equals(property) || "2".equals(property))){
                cs.setFieldKey("valuetext_a");
                cs.setRow(rowIndex);
                csList.add(cs);
            }
            rowIndex++;
        }
        return csList;
    }

    // 设置行样式
    private void setGridStyle(int row){
        // Highlights one rule row by styling every field of the rule grid's row type on that row.
        List<String> setColorPro = new ArrayList<>(10);
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("rule_entry");
        DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
        DataEntityPropertyCollection properties = rule_entry.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            setColorPro.add(name);
        }
        ArrayList<CellStyle> cellStyles = assmbleCellStyle(row,setColorPro, "#fffacd", "##000000");
        grid.setCellStyle(cellStyles);
    }

    private ArrayList<CellStyle> assmbleCellStyle(int row,List<String> setColorPro, String backColor, String foreColor) {
        ArrayList<CellStyle> csList = new ArrayList();
        for (String pro : setColorPro) {
            CellStyle cs = new CellStyle();
            cs.setBackColor(backColor);
            cs.setForeColor(foreColor);
            cs.setFieldKey(pro);
            cs.setRow(row);
            csList.add(cs);
        }
        return csList;
    }

    // 初始化行样式
    private void initGridStyle(){
        // Styles every field of every rule row with a white background, so an earlier highlight is
        // covered before a new match is marked.
        List<String> setColorPro = new ArrayList<>(10);
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("rule_entry");
        DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
        DataEntityPropertyCollection properties = rule_entry.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            setColorPro.add(name);
        }
        ArrayList<CellStyle> initStyles = assmbleInitCellStyle(rule_entry.size(),setColorPro, "#fff", "##000000");
        grid.setCellStyle(initStyles);
    }


    private ArrayList<CellStyle> assmbleInitCellStyle(int size,List<String> setColorPro, String backColor, String foreColor) {
        ArrayList<CellStyle> csList = new ArrayList();
        for (int row=0;row<size;row++) {
            for (String pro : setColorPro) {
                CellStyle cs = new CellStyle();
                cs.setBackColor(backColor);
                cs.setForeColor(foreColor);
                cs.setFieldKey(pro);
                cs.setRow(row);
                csList.add(cs);
            }
        }
        return csList;
    }

    // 动态分配历史评分数据
    private void allotDynamicReferData(List<Object> indexIds) {
        // Needs a numeric supplier id in the cache and returns without touching the history grid
        // otherwise. It loads the current user's srm_score bills for that supplier and these
        // indexes where the index is marked scored, ordered by bill date.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TimeServiceHelper.now();
        String currSupplier = getPageCache().get("supplier");
        if(StringUtils.isEmpty(currSupplier) || !StringUtils.isNumeric(currSupplier)){
            return;
        }
        Long supplierId = null;
        try{
            supplierId = Long.parseLong(currSupplier);
        }catch (NumberFormatException e){
            log.error("SrmScoreHelper parseLong Excetion :", e.getMessage());
        }
        QFilter qFilter = new QFilter("entry.indexscored", "=", "1").and("supplier", "=", supplierId).and("entry.index", "in", indexIds)
            .and("entry.subentry.scorer", "=", Long.valueOf(RequestContext.get().getUserId()));
        StringBuilder selectFields = SrmScoreUtil.assembleScoreSelectFields();
        DynamicObjectCollection rows = ORMUtil.queryDynamicObjectCollection("srm_score", selectFields.toString(), new QFilter[]{qFilter}, "billdate");
        List<String> proRecEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("refer_entry").getDynamicObjectType());
        TableValueSetter vs = new TableValueSetter();
        model.deleteEntryData("refer_entry");
        int rowCount = 0;
        for (DynamicObject row : rows) {
            Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(row);
            for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
                // History columns use the "_c" suffix, the same scheme as the header and score
                // grid.
                String key = entry.getKey() + "_c";
                Object value = entry.getValue();
                if (proRecEntity.contains(key)) {
                    vs.set(key, value, rowCount);
                }
            }
            rowCount++;
        }
        model.batchCreateNewEntryRow("refer_entry", vs);
    }

    // 动态分配规则
    private void allotDynamicRuleData(List<Object> indexIds,String billNo) {
        // Does nothing unless exactly one index is given. The previous rule rows are then left in
        // place.
        if (indexIds.size() != 1) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String selectFields = "number, name,isformula,property," +
            "entryentity1.subentryentity1.item1 item, entryentity1.subentryentity1.valuefrom1 valuefrom, entryentity1.subentryentity1.valueto1 valueto ," +
            "entryentity1.subentryentity1.itemscore1 itemscore,entryentity1.subentryentity1.formula1 formula,entryentity1.subentryentity1.accordance1 accordance," +
            "entryentity1.subentryentity1.veto1 veto,entryentity1.subentryentity1.note1 note";
        QFilter qf = new QFilter("id", "in", indexIds);
        DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "id,category,material", new QFilter[]{new QFilter("billno", "=", billNo)});
        if(srm_score==null){
            return;
        }
        long category = srm_score.getLong("category");
        long material = srm_score.getLong("material");
        // Rule lookup goes by material if the bill has one, else by category, else the generic
        // rules. When the specific lookup finds nothing, the generic rules are queried again.
        if(material != 0L){
            qf.and("entryentity1.material", "=", material);
        }else if(category != 0L){
            qf.and("entryentity1.category", "=", category);
        }else{
            qf.and("entryentity1.isgenericrule", "=", true);
        }
        DynamicObjectCollection rows = ORMUtil.queryDynamicObjectCollection("srm_index", selectFields, new QFilter[]{qf}, "entryentity1.seq");
        if(rows.isEmpty()){
            //根据品类或物料规则没获取到记录，再查通用规则的一次
            qf = new QFilter("id", "in", indexIds);
            qf.and("entryentity1.isgenericrule", "=", true);
            rows = ORMUtil.queryDynamicObjectCollection("srm_index", selectFields, new QFilter[]{qf}, "entryentity1.seq");
        }

        if(rows!=null && !rows.isEmpty()){
            //按指标属性切换规则列的显示
            String property = rows.get(0).getString("property");
            if("1".equals(property)){
                getView().setVisible(true,"item_b","valuefrom_b","valueto_b","formula_b");
                getView().setVisible(false,"accordance_b");
            }else if("2".equals(property)){
                getView().setVisible(true,"item_b");
                getView().setVisible(false,"accordance_b","valuefrom_b","valueto_b","formula_b");
            }else if("3".equals(property)){
                getView().setVisible(true,"accordance_b");
                getView().setVisible(false,"item_b","valuefrom_b","valueto_b","formula_b");
            }
        }

        // The aliased columns map to the rule grid with "_b", for example "valuefrom" to
        // "valuefrom_b". When no rules are found the grid is left empty.
        List<String> proRuleEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("rule_entry").getDynamicObjectType());
        model.deleteEntryData("rule_entry");
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        boolean isformula=false;
        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject row : rows) {
                isformula = row.getBoolean("isformula");
                Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(row);
                for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
                    String key = entry.getKey() + "_b";
                    Object value = entry.getValue();
                    if (proRuleEntity.contains(key)) {
                        vs.set(key, value, rowCount);
                    }
                }
                rowCount++;
            }
            // isformula comes from the last rule row and switches between the item score column
            // and the formula column.
            getView().setVisible(!isformula,"itemscore_b");
            getView().setVisible(isformula,"formula_b");
            model.batchCreateNewEntryRow("rule_entry", vs);
        }
    }

    // 动态分配附件数据
    private void allotDynamicAttachmentData(Set<Long> planbillids) {
        // Attachments of each srm_evaplan id (taken from the rows' taskbillid_a) are gathered into
        // one list, which replaces the panel's contents.
        AttachmentPanel attach = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attlist = new ArrayList<>(10);
        for (long planbillid : planbillids) {
            attlist.addAll(AttachmentServiceHelper.getAttachments("srm_evaplan", planbillid,
                "attachmentpanel"));
        }
        attach.bindData(attlist);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String fieldKey = ((TextEdit) evt.getSource()).getFieldKey();
        if(fieldKey.equals("accordance")){
            // The row comes from the index cached by entryRowClick, so a score row must have been
            // clicked before the button.
            String indexStr = this.getView().getPageCache().get("accordanceindex");
            int index = Integer.parseInt(indexStr);

            DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
            DynamicObject curIndex = score_entry.get(index).getDynamicObject("index_a");
            DynamicObject curCategory = score_entry.get(index).getDynamicObject("category_a");
            DynamicObject curMaterial = score_entry.get(index).getDynamicObject("material_a");
            Object pkValue = curIndex.getPkValue();
            Long categoryId = curCategory == null ? 0L : curCategory.getLong("id");
            Long materialId = curMaterial == null ? 0L : curMaterial.getLong("id");
            //获取品类或物料的分级规则
            DynamicObjectCollection srm_index = QueryServiceHelper.query("srm_index", "id," +
                "entryentity1.subentryentity1.accordance1,entryentity1.subentryentity1.itemscore1", new QFilter[]{new QFilter("id", "=", pkValue).and("entryentity1.category", "=", categoryId)
                .and("entryentity1.material", "=", materialId)});
            accordanceList.clear();
            if (srm_index == null || srm_index.isEmpty()) {
                //根据品类或物料规则没获取到记录，再查通用规则的一次分级规则
                srm_index = QueryServiceHelper.query("srm_index", "id," +
                    "entryentity1.subentryentity1.accordance1,entryentity1.subentryentity1.itemscore1", new QFilter[]{new QFilter("id", "=", pkValue)
                    .and("entryentity1.isgenericrule", "=", true)});
            }
            // Numbers grades in result order. For example, "Good" 90 and "Fair" 60 cache
            // accordanceindex0="90", accordanceindex0name="Good", accordanceindex1="60" and
            // accordanceindex1name="Fair". closedCallBack later reads the key returned by the
            // dialog.
            int num=0;
            Map<String,String> map = new HashMap<>(16);
            for (DynamicObject entryRow : srm_index) {
                String accordance = entryRow.getString("entryentity1.subentryentity1.accordance1");
                Map<String, Map<String, BigDecimal>> accordanceMap = new HashMap<>(1);
                BigDecimal bigDecimal = entryRow.getBigDecimal("entryentity1.subentryentity1.itemscore1");
                Map<String, BigDecimal> tmpMap = new HashMap<>(1);
                tmpMap.put("accordanceindex" + num, bigDecimal);
                accordanceMap.put(accordance, tmpMap);
                String scoreKey = "accordanceindex" + num;
                String accordanceKey = "accordanceindex" + num + "name";
                map.put(scoreKey, bigDecimal + "");
                map.put(accordanceKey, accordance);
                num++;
                accordanceList.add(accordanceMap);
            }
            this.getView().getPageCache().put(map);
            String number = curIndex.getString("number");
            String name = curIndex.getString("name");
            Map<String,Object> paramMap = new HashMap<>(8);
            paramMap.put("number", number);
            paramMap.put("name", name);
            paramMap.put("accordanceList",accordanceList);
            // The callback action id is the field key "accordance", which closedCallBack handles.
            OpenFormUtil.openDynamicPage(getView(), "srm_selectaccordance", ShowType.Modal, paramMap,new CloseCallBack(this, fieldKey));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int rowIndex = evt.getRow();
        // The clicked row is cached for beforeClick and for the accordance dialog's callback.
        getView().getPageCache().put("accordanceindex",rowIndex + "");
        Set<Long> planbillids = new HashSet<>(16);
        EntryGrid grid = (EntryGrid) evt.getSource();
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        // 只能选择一行进行查询
        if (selectedIndexs != null && selectedIndexs.length != 1) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("rule_entry");
            return;
        }
        DynamicObjectCollection col = this.getModel().getEntryEntity("score_entry");
        if (col == null || col.size() == 0) {
            return;
        }
        if (selectedIndexs != null) {
            for (int i = 0; i < selectedIndexs.length; i++) {
                int index = selectedIndexs[i];
                // The selected rows' taskbillid_a values are the srm_evaplan ids whose attachments
                // are shown.
                long id = col.get(index).getLong("taskbillid_a");
                planbillids.add(id);
            }
        }
        //执行动态加载附件
        allotDynamicAttachmentData(planbillids);
        //按选中行刷新表头数据
        DynamicObject row = this.getModel().getEntryRowEntity("score_entry", rowIndex);
        if(Objects.nonNull(row)){
            long billid_a = row.getLong("billid_a");
            // The header is refreshed from the clicked row's own bill, not from the first loaded
            // row.
            DynamicObjectCollection dynamicObjects = queryScoreRows(new QFilter[]{new QFilter("id","=",billid_a)});
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                allotDynamicHeadData(dynamicObjects.get(0));
            }
        }
        DynamicObject indexId = row != null ? row.getDynamicObject("index_a") : null;
        String billNo = row != null ? row.getString("billno_a") : null;
        //执行动态加载规则
        if (null != indexId) {
            ArrayList<Object> indexIds = new ArrayList<>(1);
            indexIds.add(indexId.getPkValue());
            allotDynamicRuleData(indexIds,billNo);

            //执行动态加载历史评分
            allotDynamicReferData(indexIds);
        }

        DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
        if(rowIndex>=0){
            String property = score_entry.get(rowIndex).getString("index_a.property");
            if(!"2".equals(property)){
                // 初始化样式
                initGridStyle();
                DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
                String valuetext_a = score_entry.get(rowIndex).getString("valuetext_a");
                // A blank or non-numeric value text becomes -1 for matching, so only a range
                // covering -1 is highlighted.
                BigDecimal value=new BigDecimal(-1);
                if(StringUtils.isNotBlank(valuetext_a) && isNumeric(valuetext_a)){
                    value = new BigDecimal(valuetext_a);
                }
                String accordance = score_entry.get(rowIndex).getString("accordance");
                int ruleIndex=0;
                for (DynamicObject ruleRow : rule_entry) {
                    //匹配评估值所在的规则行
                    if("1".equals(property)){
                        BigDecimal valuefrom_b = ruleRow.getBigDecimal("valuefrom_b");
                        BigDecimal valueto_b = ruleRow.getBigDecimal("valueto_b");
                        if (value.compareTo(valuefrom_b) >= 0 && value.compareTo(valueto_b) < 0) {
                            setGridStyle(ruleIndex);
                            break;
                        }
                    }else if("3".equals(property)){
                        String accordance_b = ruleRow.getString("accordance_b");
                        if(accordance.equals(accordance_b)){
                            setGridStyle(ruleIndex);
                            break;
                        }
                    }
                    ruleIndex++;
                }
            }
        }
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        // Forwards to the interface's default entryRowClick, not to this class's override, so a
        // double click does not reload rules or history.
        RowClickEventListener.super.entryRowClick(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在引入中","SrmScoreHelper_8","scm-srm-formplugin",new Object[0])));
            // A null tree flag makes the import reload rebuild the supplier tree and keep every
            // imported row.
            getPageCache().put("isTreeNodeClick", null);
            // The uploaded file holds one "score detail id,value" line per imported score.
            JSONObject detailIDValueJo = new JSONObject();
            // Reads the first uploaded file as UTF-8. Only lines with exactly two comma-separated
            // cells are kept, trimmed, so "123456, 88.5" becomes {"123456":"88.5"}. A repeated id
            // keeps its last value.
            try (Scanner scanner = new Scanner(FileServiceFactory.getAttachmentFileService().getInputStream(evt.getUrls()[0].toString()), "UTF-8")) {
                while (scanner.hasNextLine()) {
                    String[] cells = scanner.nextLine().split(",");
                    if (cells.length == 2) {
                        detailIDValueJo.put(cells[0].trim(), cells[1].trim());
                    }
                }
            }
            getPageCache().put("detailIDValue", detailIDValueJo.toString());
            // Loads the imported rows and fills their values, then saves them at once.
            importThenAllotDynamicData("");
            saveScore();
        } catch (Exception e) {
            throw e;
        } finally {
            // The loading mask is removed whether the import succeeds or throws.
            this.getView().hideLoading();
        }
    }

    /**
     * 引入后动态赋值
     *
     * @param supplier
     */
    public void importThenAllotDynamicData(String supplier) {
        // Limits rows to audited bills that are to be scored or partly scored, with index score
        // type "1", where the current user is a scorer. A supplier filter is added only for a
        // non-blank id other than "0".
        QFilter filter = new QFilter("billstatus", "=",  BillStatusEnum.AUDIT.getVal());
        List<String> bizStatusList = new ArrayList<>(3);
        bizStatusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
        bizStatusList.add(SrmScoreStatusEnum.PARTSCORED.getValue());
        filter.and("bizstatus", "in", bizStatusList);
        filter.and("entry.index.scoretype", "=", "1");
        filter.and("entry.subentry.scorer", "=", CommonUtil.parseLong(RequestContext.get().getUserId()));
        if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
            filter.and("supplier", "=", CommonUtil.parseLong(supplier));
        }else {
            // Without a supplier, the cached supplier is cleared too, which keeps the history grid
            // empty.
            getPageCache().put("supplier", null);
            supplier = null;
        }

        String detailIDValueStr = getPageCache().get("detailIDValue");
        log.info("!!detailIDValueStr："+detailIDValueStr);
        JSONObject detailIDValueJo = JSONObject.fromObject(detailIDValueStr);
        // Only the detail ids in the import map are loaded, each parsed to a long.
        QFilter detailIdFilter = new QFilter("entry.subentry.id", "in", detailIDValueJo.keySet().stream().mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
        log.info("固定过滤条件filter："+filter);
        log.info("detailIdFilter:"+detailIdFilter);
        DynamicObjectCollection scoreRows = queryScoreRows(new QFilter[]{filter, detailIdFilter});
        allotDynamicData(supplier, scoreRows);
        if (scoreRows.size() == 0) {
            // With no valid rows, the helper form itself gets a message whose confirmation
            // ("openQuery") reopens the query dialog. Other forms get a plain message.
            if ("srm_scorehelper".equals(this.getModel().getDataEntityType().getName())) {
                this.getView().showMessage(ResManager.loadKDString("评分数据无效","SrmScoreHelper_7","scm-srm-formplugin",new Object[0]), MessageTypes.Business, new ConfirmCallBackListener("openQuery"));
            } else {
                this.getView().showMessage(ResManager.loadKDString("评分数据无效","SrmScoreHelper_7","scm-srm-formplugin",new Object[0]), MessageTypes.Business, null);
            }
            return;
        }

        // Each imported row gets its value and is scored here, in the same way as setIndexScore
        // but without rule highlighting. The writes happen inside beginInit, and the score grid is
        // redrawn once at the end.
        getModel().beginInit();
        // 引入后 动态赋值
        int rowCount = this.getModel().getEntryRowCount("score_entry");
        for (int currentRowIndex = 0; currentRowIndex < rowCount; currentRowIndex++) {
            String detailId = String.valueOf(this.getModel().getValue("detailid_a", currentRowIndex));
            if (detailIDValueJo.containsKey(detailId)) {
                getModel().setValue("value_a", detailIDValueJo.get(detailId), currentRowIndex);
                DynamicObject scoreRow = this.getModel().getEntryRowEntity("score_entry", currentRowIndex);
                ArrayList<Object> indexIds = new ArrayList<>(10);
                indexIds.add(scoreRow.getLong("index_a.id"));
                String billNo = scoreRow.getString("billno_a");
                allotDynamicRuleData(indexIds, billNo);
                boolean succed;
                DynamicObjectCollection ruleRows = this.getModel().getEntryEntity("rule_entry");
                Map<String, Object> resultMap = SrmScoreUtil.calculateScore(scoreRow, ruleRows);
                succed = (boolean) resultMap.get("succed");
                if(succed){
                    this.getModel().setValue("score_a", resultMap.get("score"), currentRowIndex);
                    BigDecimal score = scoreRow.getBigDecimal("value_a");
                    this.getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
                    this.getModel().setValue("scorerveto_a", resultMap.get("scorerveto"), currentRowIndex);
                    this.getModel().setValue("scorerscore_a", resultMap.get("scorerscore"), currentRowIndex);
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("评估值无效，请重新输入。","SrmScoreHelper_4","scm-srm-formplugin",new Object[0]));
                    isChanging=true;
                    this.getModel().setValue("value_a", null, currentRowIndex);
                    isChanging=false;
                    this.getModel().setValue("score_a", null, currentRowIndex);
                    this.getModel().setValue("scorerveto_a","9", currentRowIndex);
                    this.getModel().setValue("scorerscore_a", null, currentRowIndex);
                }
            }
        }
        getModel().endInit();
        getView().updateView("score_entry");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Confirmation of the "invalid score data" message reopens the query dialog with a full
        // tree rebuild.
        if ("openQuery".equals(callBackId)) {
            getPageCache().put("isTreeNodeClick", "0");
            OpenFormUtil.openDynamicPage(getView(), "srm_scorequery",
                ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
        }
    }

    /**
     * Only the score map that verifyData fills in save mode is used. When it is empty nothing is
     * saved and false is returned; otherwise the details are saved through saveScoreDetail.
     */
    public boolean saveScore(){
        DynamicObjectCollection scoreRows = this.getModel().getEntryEntity("score_entry");
        Set<Long> taskIds = new HashSet<>();
        Set<Long> scoreIds = new HashSet<>();
        Map<String, Object> scoreMap = new HashMap<>();
        SrmScoreUtil.verifyData(scoreRows, taskIds, scoreIds, scoreMap, VERIFYTYPE_SAVE);
        if(scoreMap.isEmpty()){
            return false;
        }
        SrmScoreUtil.saveScoreDetail(scoreMap, VERIFYTYPE_SAVE);
        return true;
    }
    /**
     * Accepts an unsigned decimal with at least one digit after any point. "12", ".5" and "3.25"
     * pass; "5.", "-1" and an empty string fail.
     */
    private boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * True for 999999999 and above. For example, "999999998.99" is still accepted.
     */
    private boolean isExceedingMaximumValue(String str){
        return new BigDecimal(str).compareTo(new BigDecimal("999999999"))>=0;
    }

}
