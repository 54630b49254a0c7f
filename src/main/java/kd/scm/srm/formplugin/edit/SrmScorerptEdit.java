/*
 * Drives the evaluation report bill form: it rebuilds the per-scorer score grid from the score
 * bill and totals it by index class and index type. It checks the review, approve and
 * direct-approval toolbar clicks, and after a successful operation it opens the follow-up page
 * under a mutex lock. closedCallBack releases that lock, runs the follow-up operation and
 * refreshes. The rescore operation resets chosen scorers' results on the score bill and sets its
 * task bill back. The radar chart is drawn from the same grids when its tab is selected.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.chart.radar.RadarAxis;
import kd.bos.form.chart.radar.RadarChart;
import kd.bos.form.chart.radar.RadarData;
import kd.bos.form.chart.radar.RadarIndicator;
import kd.bos.form.chart.radar.RadarSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.PurWorkFlowUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.service.valid.SrmScoreRptListServiceValid;
import kd.sdk.annotation.SdkDeprecated;

// 评估报告
public class SrmScorerptEdit extends AbstractBillPlugIn implements RowClickEventListener, TabSelectListener, BeforeF7SelectListener {
    /**
     * Entry keys and field paths used by the aggregation; IDX_INDEXTYPE is the index type column
     * on the class entry, which the type aggregation groups by.
     */
    private static final String INDEXCLASSENTRY = "indexclassentry";
    private static final String INDEXTYPEENTRY = "indextypeentry";
    private static final String INDEX_INDEXTYPE = "index.indextype";
    private static final String INDEX_INDEXCLASS = "index.indexclass";
    private static final String IDX_INDEXTYPE = "idxtype_detail";
    /**
     * The *_sumscore fields hold totals after the veto and lowest-score rules; the matching
     * *_finalscore fields keep the raw sums.
     */
    private static final String INDEXCLASS_SUMSCORE = "indexclass_sumscore";
    private static final String INDEXTYPE_SUMSCORE = "indextype_sumscore";

    /**
     * Compared with evatype.id in beforeDoOperation to refuse a rescore.
     */
    private static final Long EVATYPE_SCENE = 725996484436451328L;//现场评估单
    /**
     * Created on first use by getServiceValid and reused for later direct-approval clicks on this
     * form.
     */
    private SrmScoreRptListServiceValid serviceValid;

    /**
     * Fills entryentity from the score bill, then builds the class grid, then the type grid, then
     * sorts the class grid. The order matters: the type grid groups the class rows, so the class
     * rows must exist first.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        Object object = this.getModel().getDataEntity().getPkValue();
        // Only a Long primary key loads score rows; otherwise the aggregation below runs over
        // whatever entryentity already holds.
        if (object instanceof Long){
            // The score bill is loaded by the report's own primary key, so both bills share one
            // id.
            DynamicObject detailData = this.getData((Long) object);
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryCollection = detailData.getDynamicObjectCollection("entry");
            DynamicObjectCollection subCollection = null;
            DynamicObject rowDynamicObj = null;
            for(DynamicObject dynamicObject : entryCollection){
                subCollection = dynamicObject.getDynamicObjectCollection("subentry");
                for(DynamicObject subEntry : subCollection){
                    boolean abstain = subEntry.getBoolean("abstain");
                    if(abstain){
                        continue; // 弃权则不记录下此评分项的评分信息。
                    }
                    // One grid row per index per non-abstaining scorer, so an index scored by
                    // three scorers yields three rows.
                    rowDynamicObj = collection.addNew();
                    rowDynamicObj.set("index", dynamicObject.get("index"));
                    rowDynamicObj.set("sysscore", dynamicObject.get("sysscore"));
                    // 权重
                    rowDynamicObj.set("weight", dynamicObject.get("indexweight"));
                    // 最终分值
                    BigDecimal scorerScore = subEntry.getBigDecimal("score").multiply(dynamicObject.getBigDecimal("indexweight")).multiply(subEntry.getBigDecimal("scorerweight")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN)).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
                    // 是否负向指标,负向指标评到答案分值是扣分
                    DynamicObject index = dynamicObject.getDynamicObject("index");
                    // finalscore above is score × indexweight × scorerweight ÷ 10000, with both
                    // weights read as percentages. For example, score 80, indexweight 50 and
                    // scorerweight 100 give 80×50×100/10000 = 40. Each division is by exactly 100,
                    // so the unscaled BigDecimal.divide always terminates. For a deduct index the
                    // 40 becomes -40.
                    Boolean isdeduct = index.getBoolean("isdeduct");
                    if(isdeduct){
                        scorerScore = scorerScore.negate();
                    }
                    rowDynamicObj.set("finalscore",  scorerScore);
                    // 否决意见
                    rowDynamicObj.set("veto", subEntry.get("scorerveto"));
                    // 评分人
                    rowDynamicObj.set("scorer", subEntry.get("scorer"));
                    // 评分权重
                    rowDynamicObj.set("scorerweight", subEntry.get("scorerweight"));
                    // 答案值
                    rowDynamicObj.set("value", subEntry.get("value"));
                    // 指标分值
                    BigDecimal scorerscore = subEntry.getBigDecimal("scorerscore");
                    // The raw scorer score gets the same sign flip, so on a deduct row both score
                    // columns are negative.
                    if(isdeduct){
                        scorerscore = scorerscore.negate();
                    }
                    rowDynamicObj.set("scorerscore",scorerscore);
                    // 备注
                    rowDynamicObj.set("note", subEntry.get("note"));
                    //上传附加项
                    rowDynamicObj.set("scoreattachment",subEntry.getDynamicObjectCollection("scoreattachment") );
                }
            }
        }
        // 指标分类系统得分
        bulidIndexClassEntry("indexclass_detail","indexclass_finalscore");
        // 指标类型系统总分
        bulidIndexTypeEntry();

        // 指标分类按照编码排序
        sortIndexClassEntry();


    }

    /**
     * 按照指标分类编码排序
     */
    private void sortIndexClassEntry() {
        // Rows are ordered by the number of the index type held in idxtype_detail, not by the
        // class's own code.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        dynamicObjectCollection.sort((x,y)->x.getString("idxtype_detail.number").compareTo(y.getString("idxtype_detail.number")));
    }

    /**
     * 设置指标分类信息
     */
    private  void  bulidIndexClassEntry(String detailId,String finalscoreId){
        //根据指标分类进行分组
        DynamicObjectCollection indexCollection=this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Groups the grid rows by index class and adds one class row per group. Each row gets the
        // loaded class object, the raw total, the ruled total and the index type. The lowest-score
        // flag comes from srm_indexclass.
        DynamicObjectCollection indexClassCollection=this.getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        /**
         * map key 分类
         */
        Map<DynamicObject, List<DynamicObject>> groupByIndexClass = indexCollection.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject(INDEX_INDEXCLASS)));
        if (Objects.isNull(groupByIndexClass)){
            return;
        }
        //获取分组后的分类
        Set<DynamicObject> classDy = groupByIndexClass.keySet();
        //pk转化为集合
        Set<Object> clssIds = classDy.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
        //批量查询指标分类上是否设置最低分
        DynamicObjectCollection classDb = QueryServiceHelper.query("srm_indexclass", "id,lowestscore", new QFilter[] { new QFilter("id","in",clssIds) });
        // When none of the grouped classes is found in srm_indexclass, no class rows are added.
        // bulidIndexTypeEntry then returns early too, because the class grid is empty.
        if (CollectionUtils.isEmpty(classDb)){
            return;
        }
        
        // 批量加载所有指标分类实体
        DynamicObject[] fullIndexClasses = BusinessDataServiceHelper.load(clssIds.toArray(), EntityMetadataCache.getDataEntityType("srm_indexclass"));
        Map<Object, DynamicObject> fullIndexClassMap =  new HashMap(16);
        if (fullIndexClasses != null) {
            for (DynamicObject fullObj : fullIndexClasses) {
                fullIndexClassMap.put(fullObj.getPkValue(), fullObj);
            }
        }

        //获取分类下的列表
        Set<Map.Entry<DynamicObject, List<DynamicObject>>> entries = groupByIndexClass.entrySet();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : entries) {
            DynamicObject dynamicObject = indexClassCollection.addNew();
            //分类header
            DynamicObject classDyKey = entry.getKey();
            // 从批量加载的结果中取分类对象，取不到时使用分组键
            DynamicObject fullClassObj = fullIndexClassMap.get(classDyKey.getPkValue());
            // Falls back to the grouping key when the batch load did not return that pk.
            dynamicObject.set(detailId, fullClassObj != null ? fullClassObj : classDyKey);
            //分类body的值
            List<DynamicObject> entryentityValue = entry.getValue();
            // sunValue is the raw sum of finalscore; finalValue is that sum after the veto and
            // lowest-score rules.
            BigDecimal sunValue=new BigDecimal(0);
            BigDecimal finalValue=new BigDecimal(0);
            Boolean isclassTypeVeto=false;
            //得到分类下指标的总分
            for (DynamicObject value : entryentityValue) {
                BigDecimal finaScore=value.getBigDecimal("finalscore");
                // Any row in the group with veto "2" marks the whole class as vetoed.
                String veto=value.getString("veto");
                //总分
                sunValue=sunValue.add(finaScore);
                //判断小类是否有一票否决
                if("2".equals(veto)){
                    isclassTypeVeto=true;
                }
            }

            //判断指标分类 是否有 最低分设置
            Boolean isLowestscore=false;
            // Scans the query result for this class's row. Only lowestscore "2" turns on the zero
            // floor; empty or any other value leaves it off.
            for (DynamicObject classDbType : classDb) {
                if(classDyKey.getPkValue().equals(classDbType.get("id"))){
                    String lowestscore=classDbType.getString("lowestscore");
                    if(StringUtils.isEmpty(lowestscore)){

                    }else if("2".equals(lowestscore)){
                        isLowestscore=true;
                    }
                }
            }
            //小类指标：如果总分<0  有一票否决VS最低分都为0
            if(isclassTypeVeto){
                // The veto wins first. Rows of 30 and -50 with a veto give 0. Without a veto the
                // sum -20 becomes 0 only when the floor is on, and otherwise stays -20.
                finalValue=new BigDecimal(0);
            }else if (sunValue.compareTo(new BigDecimal(0)) < 0&&isLowestscore) {
                finalValue=new BigDecimal(0);
            }else {
                finalValue= sunValue;
            }
            // The raw sum is kept even when the ruled total is zeroed; bulidIndexTypeEntry adds it
            // into indextype_finalscore.
            dynamicObject.set(finalscoreId, sunValue);
            // Next, the class row copies the index type of its first grouped index row; both the
            // type grid and the sort read that column.
            dynamicObject.set(INDEXCLASS_SUMSCORE, finalValue);

            //把指标类型中的值给指标分类
           dynamicObject.set(IDX_INDEXTYPE, entryentityValue.get(0).getDynamicObject(INDEX_INDEXTYPE));
        }
    }

    /**
     * 设置指标类型信息
     */
    private void  bulidIndexTypeEntry(){
        //根据指标类型进行分组
        DynamicObjectCollection indexCollection=this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Adds one type row per distinct idxtype_detail on the class rows. It takes the raw class
        // totals and the ruled class totals and applies veto and lowest-score rules at the type
        // level.
        DynamicObjectCollection indexTypeCollection=this.getModel().getDataEntity(true).getDynamicObjectCollection(INDEXTYPEENTRY);
        DynamicObjectCollection indexClassCollection=this.getModel().getDataEntity(true).getDynamicObjectCollection(INDEXCLASSENTRY);
        /**
         * map key 指标类型
         */
        Map<DynamicObject, List<DynamicObject>> indexClolleGroupByIndexType=indexCollection.stream().collect(Collectors.groupingBy(x ->x.getDynamicObject(INDEX_INDEXTYPE)));

        if (Objects.isNull(indexClolleGroupByIndexType)){
            return;
        }
        //获取分组后的类型
        Set<DynamicObject> classDy = indexClolleGroupByIndexType.keySet();
        //pk转化为集合
        Set<Object> clssIds = classDy.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
        //批量查询指标分类上是否设置最低分
        DynamicObjectCollection classDb = QueryServiceHelper.query("srm_indexclass", "id,lowestscore", new QFilter[] { new QFilter("id","in",clssIds) });

        // The lowest-score lookup queries srm_indexclass with the index type ids. When it matches
        // nothing, no type rows are built.
        if (CollectionUtils.isEmpty(classDb)){
            return;
        }

        // Keyed by id so each type can look up its lowestscore row directly.
        Map<Object, List<DynamicObject>> classTypeMap =classDb.stream().collect(Collectors.groupingBy(x -> x.get("id")));
        if (CollectionUtils.isEmpty(indexClassCollection)||CollectionUtils.isEmpty(classTypeMap)){
            return;
        }
        // Type rows are driven by the class rows, grouped by the idxtype_detail set in
        // bulidIndexClassEntry, not by the index rows directly.
        Map<DynamicObject, List<DynamicObject>> indexClassMapType = indexClassCollection.stream().collect(Collectors.groupingBy(x ->x.getDynamicObject(IDX_INDEXTYPE)));
        //得到指标分类分组
        Set<Map.Entry<DynamicObject, List<DynamicObject>>> entries = indexClassMapType.entrySet();
        //查询是否存在否决
        List<DynamicObject> vetos = indexCollection.stream().filter(x -> "4".equals(x.getString("veto"))).collect(Collectors.toList());
        // A veto of "4" on any grid row zeroes the ruled total of every type.
        Boolean isVeto=false;
        if(!CollectionUtils.isEmpty(vetos)){
            isVeto=true;
        }

        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : entries) {
            DynamicObject dynamicObject = indexTypeCollection.addNew();
            //指标类型
            DynamicObject indexType = entry.getKey();
            List<DynamicObject> indexClassList = entry.getValue();
            BigDecimal sunValue=new BigDecimal(0);
            BigDecimal finalValue=new BigDecimal(0);
            // sunValue adds the raw class sums; sunClassValue adds the already-ruled class totals,
            // and only sunClassValue gets the type-level rules.
            BigDecimal sunClassValue=new BigDecimal(0);
            Boolean isclassTypeVeto=false;
            //判断指标分类上是否 设置最低分
            Boolean isLowestscore=false;

            //指标条目分组
            List<DynamicObject> indexCollectionsGroup = indexClolleGroupByIndexType.get(indexType);
            //判断旗下的指标 是否存在否决
           for(DynamicObject index  :indexCollectionsGroup){
               // A veto of "1" on any index row of this type zeroes only this type.
               String veto = index.getString("veto");
               if("1".equals(veto)){
                   isclassTypeVeto=true;
               }
           }

            //计算指标类型的总分
            for (DynamicObject indexClass : indexClassList) {
                //求出分类总分
                sunValue=sunValue.add(indexClass.getBigDecimal("indexclass_finalscore"));
                //计算分类最终分值
                sunClassValue=sunClassValue.add(indexClass.getBigDecimal("indexclass_sumscore"));
            }
                // The floor flag comes from the first row returned for this type id; only
                // lowestscore "2" turns it on.
                List<DynamicObject> classType = classTypeMap.get(indexType.getPkValue());
            if(!CollectionUtils.isEmpty(classType)){
              String lowestscore=classType.get(0).getString("lowestscore");
                if(StringUtils.isEmpty(lowestscore) ){
                }else if ("2".equals(lowestscore)){
                    isLowestscore=true;
                }
            }
            //判断都否存在否决：如果存在 求和的总分都为0
            if(isclassTypeVeto||isVeto){
                // Class totals of 10 and -30 give -20. That becomes 0 with a "1" or "4" veto, or
                // with the floor on, and otherwise stays -20.
                finalValue=new BigDecimal(0);
            }else if (sunClassValue.compareTo(new BigDecimal(0)) < 0&&isLowestscore){
                finalValue=new BigDecimal(0);
            }else {
                finalValue =sunClassValue;
            }

            // The raw sum is stored unruled, next to the ruled total.
            dynamicObject.set("indextype_finalscore", sunValue);
            dynamicObject.set("indextype_detail", indexType);
            dynamicObject.set(INDEXTYPE_SUMSCORE,finalValue);
        }
    }
    
    /**
     * Loads the full score bill whose id equals the report id.
     */
    private DynamicObject getData(Long billPkId){
       return  BusinessDataServiceHelper.loadSingle(billPkId,"srm_score");
    }

    /**
     * Each handler cancels the click first and lifts the cancel only after every check passes, so
     * any early return blocks the operation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_review" :
                // 初审
                review(evt);
                break;
            case "bar_approve" :
                // 核准
                approve(evt);
                break;
            //直接审批
            case "bardirectapprove":
                directapprove(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 直接审批
     * @param evt
     */
    private void directapprove(BeforeItemClickEvent evt) {
        evt.setCancel(true);
        Object[] billIds={this.getModel().getDataEntity().getPkValue()};
        SrmScoreRptListServiceValid  serviceValid=this.getServiceValid();
        // A non-empty message means at least one check failed; the text lists what failed.
        StringBuilder message = serviceValid.valid(billIds, "directapprove");
        if(message.length()>0){
            this.getView().showMessage(
                    ResManager.loadResFormat(
                            ResManager.loadKDString("以下内容不符合核准要求，请重选。", "SrmScorerptEdit_2", "scm-srm-formplugin", new Object[0]), "SrmScorerptList_4",
                            "scm-srm-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
            // Refresh so the form shows the bill's current state after the refusal.
            this.getView().invokeOperation("refresh");
            return;
        }
        evt.setCancel(false);
    }
    /**
     * Lazily creates the validator once per plugin instance.
     */
    protected SrmScoreRptListServiceValid getServiceValid() {
        if(Objects.isNull(serviceValid)){
            serviceValid =new SrmScoreRptListServiceValid();
            return serviceValid;
        }
        return serviceValid;
    }
    /**
     * Called when a page opened with a CloseCallBack from afterDoOperation or openDynamicPage
     * closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //初审、核准、直接审批回调处理
        if (actionId.equals("approve") || actionId.equals("review") || actionId.equals("directapprove")) {
            String billId = this.getModel().getDataEntity().getPkValue().toString();
            // Releases the lock taken before the page opened. The release happens whether or not
            // the page returned data, so a cancelled dialog does not leave the bill locked.
            MutexHelper.release("srm_scorerpt", actionId, billId);
            Object returnData = closedCallBackEvent.getReturnData();
            // No return data means the page closed without confirming; only the lock release and
            // refresh happen.
            if (returnData != null) {
                if ("review".equals(actionId)) {
                    // 初审通过
                    OperateOption option = OperateOption.create();
                    OperationServiceHelper.executeOperate("sendmsg", "srm_scorerpt", new Object[] { this.getModel().getDataEntity().getPkValue() }, option);
                }
                if ("approve".equals(actionId)) {
                    // 核准通过
                    OperateOption option = OperateOption.create();
                    OperationServiceHelper.executeOperate("sendapprovemsg", "srm_scorerpt", new Object[] { this.getModel().getDataEntity().getPkValue() }, option);
                }
                //直接核准
                if("directapprove".equals(actionId) && Objects.nonNull(returnData)){
                    //直接核准审批结果--通过、驳回
                    String result = ((HashMap) returnData).get("result").toString();
                    // The direct-approval page returns a HashMap with "result" and "cfmOption".
                    // Only "agree" runs directapprove_exec, and any other result runs
                    // directreject_exec, each with ishasright set to true.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                    option.setVariableValue("cfmOption",((HashMap) returnData).get("cfmOption").toString());
                    //核准审批
                    if("agree".equals(result)){
                        OperationServiceHelper.executeOperate("directapprove_exec", "srm_scorerpt", new Object[] { this.getModel().getDataEntity().getPkValue() }, option.copy());
                    }else {
                        //驳回审批
                        OperationServiceHelper.executeOperate("directreject_exec", "srm_scorerpt", new Object[] { this.getModel().getDataEntity().getPkValue() }, option.copy());
                    }


                }

            }
            // Reload the bill, then reset the tab states for its new status.
            this.getView().invokeOperation("refresh");
            SrmCommonUtil.setScoreRptTabStatus(this.getView(), this.getModel());
        }
    }

    // 初审
    private void review(BeforeItemClickEvent evt) {
        evt.setCancel(true);
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj == null) {
            return;
        }
        // The pk is unboxed to long; an id of 0 or no matching row in the database blocks the
        // review without a message.
        long billId = (long) obj.getPkValue();
        // bizstatus is re-read from the database rather than the form, so status changes made
        // since the form loaded are seen.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),
                "bizstatus", new QFilter[] {new QFilter("id", "=", billId)});
        if (billId == 0 || Objects.isNull(dynamicObject)) {
            return;
        } else {
            // A bill already in a workflow cannot be reviewed here.
            if (WorkflowServiceHelper.inProcess(obj.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能初审。", "SrmScorerptEdit_3",
                        "scm-srm-formplugin", new Object[0]));
                return;
            }
            String bizStatus = dynamicObject.getString("bizstatus");
            if (bizStatus == null) {
                return;
            }
            // Only a bill whose stored status equals SCORED may be reviewed.
            if (!bizStatus.equals(SrmScoreStatusEnum.SCORED.getValue())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("只有已评分的评估报告才能进行初审。", "SrmScorerptEdit_0",
                                "scm-srm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
        }
        evt.setCancel(false);

    }

    // 核准
    private void approve(BeforeItemClickEvent evt) {
        evt.setCancel(true);
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj == null) {
            return;
        }
        // Same checks as review, minus the workflow check, and the stored status must equal
        // TRIALED.
        long billId = (long) obj.getPkValue();

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),
                "bizstatus", new QFilter[] {new QFilter("id", "=", billId)});
        if (billId == 0 || Objects.isNull(dynamicObject)) {
            return;
        } else {
            String bizStatus = dynamicObject.getString("bizstatus");
            if (bizStatus == null) {
                return;
            }
            if (!bizStatus.equals(SrmScoreStatusEnum.TRIALED.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有初审通过的评估报告才能进行核准。", "SrmScorerptEdit_1",
                        "scm-srm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
        }
        evt.setCancel(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SrmCommonUtil.setScoreRptTabStatus(this.getView(), this.getModel());

        SplitContainer splitContainer = this.getView().getControl("splitcontainerap");

        // The right-hand panel is hidden when isNoApproval is true.
        if (PurWorkFlowUtils.isNoApproval(this.getView(), this.getModel())) {
            splitContainer.hidePanel(SplitDirection.right, true);
        } else {
            splitContainer.hidePanel(SplitDirection.right, false);
        }

        // 设置快速编辑按钮是否显示 bizstatus
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String bizstatus = dataEntity.getString("bizstatus");
        // quickupdate is shown only at status "D"; barsave stays hidden either way until a
        // quickupdate succeeds.
        if ("D".equals(bizstatus)) {
            this.getView().setVisible(true, "quickupdate");
            this.getView().setVisible(false, "barsave");
        } else {
            this.getView().setVisible(false, "quickupdate");
            this.getView().setVisible(false, "barsave");
        }
        // 单据页面2个字段设置为不可用
        this.getView().setEnable(false, "sumscore", "calgrade" );
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The pk is unboxed before the success check, so this runs for every operation.
        long billId =(long)this.getModel().getDataEntity().getPkValue();
        Map<String, Object> mp = new HashMap();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                // 初审
                case "review" :
                    // The evaluation type id is passed to the modal page as "evatype" when set.
                    DynamicObject evatype = this.getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatype != null)
                        mp.put("evatype", evatype.getString("id"));

                    // The lock is keyed by form, bill id and action; closedCallBack releases it
                    // with the same action id.
                    MutexHelper.require("srm_scorerpt", billId, "review", true, new StringBuilder(16));
                    OpenFormUtil.openBillPage(this.getView(), "srm_review", billId, BillOperationStatus.EDIT,
                            ShowType.Modal, mp, new CloseCallBack(this, "review"));
                    break;
                // 核准
                case "approve" :
                    DynamicObject evatype2 = this.getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatype2 != null)
                        mp.put("evatype", evatype2.getString("id"));
                    MutexHelper.require("srm_scorerpt", billId, "approve", true, new StringBuilder(16));
                    OpenFormUtil.openBillPage(this.getView(), "srm_approve", billId, BillOperationStatus.EDIT,
                            ShowType.Modal, mp, new CloseCallBack(this, "approve"));
                    break;
                //直接审批
                case "directapprove":
                    DynamicObject evatype3 = this.getModel().getDataEntity().getDynamicObject("evatype");
                    if (evatype3 != null)
                        mp.put("evatype", evatype3.getString("id"));
                    MutexHelper.require("srm_scorerpt", billId, "directapprove", true, new StringBuilder(16));
                    // openDynamicPage builds its own parameters, re-reading evatype from the
                    // database, and requests the same lock again before opening a non-modal page.
                    openDynamicPage("srm_directapprove","directapprove");
                    break;
                // 快速修改
                case "quickupdate" :
                    // Quick update swaps the buttons and unlocks sumscore and calgrade; a
                    // successful save reverses all three.
                    this.getView().setVisible(true, "barsave");
                    this.getView().setVisible(false, "quickupdate");
                    // 单据页面2个字段设置为可用
                    this.getView().setEnable(true, "sumscore", "calgrade");
                    break;
                // 保存
                case "save" :
                    this.getView().setVisible(false, "barsave");
                    this.getView().setVisible(true, "quickupdate");
                    // 单据页面2个字段设置为不可用
                    this.getView().setEnable(false, "sumscore", "calgrade" );
                    break;
                default :
                    break;
            }
        }
    }


    /**
     * Passes the stored evatype and the pk array as score_Id, locks each pk under opId and opens
     * the page non-modally. The callback carries opId so closedCallBack can tell the actions
     * apart.
     */
    protected void openDynamicPage(String openPageName,String opId) {
        Map<String, Object> mp = new HashMap();
        Object[] primaryKeyValues = new Object[]{this.getModel().getDataEntity().getPkValue()};
        DynamicObject dyo = QueryServiceHelper.queryOne("srm_scorerpt", "evatype", new QFilter[]{new QFilter("id", "=", Long.parseLong(this.getModel().getDataEntity().getPkValue().toString()))});
        if (Objects.nonNull(dyo)) {
            mp.put("evatype", dyo.get("evatype"));
        }
        mp.put("score_Id", primaryKeyValues);

        for (Object pk : primaryKeyValues) {
            MutexHelper.require("srm_scorerpt", pk, opId, true, new StringBuilder(16));
        }

        OpenFormUtil.openDynamicPage(this.getView(), openPageName, ShowType.NonModal, mp, new CloseCallBack(this,opId ));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        if ("rescore".equals(operateKey)) {
            long evatypeId = dataEntity.getLong("evatype.id");
            String bizstatus = dataEntity.getString("bizstatus");
            // A rescore is refused when the status is "H" and the evaluation type is
            // EVATYPE_SCENE.
            if ("H".equals(bizstatus) && EVATYPE_SCENE.longValue() ==evatypeId) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("此报告关联现场评审单，不允许退回重评。请到源单重新下达评审任务。", "SrmScorerptEdit_6",
                                "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // While the bill is in a workflow, the rescore branch does nothing and does not
            // cancel.
            boolean inProcess = WorkflowServiceHelper
                    .inProcess(this.getModel().getDataEntity(true).getPkValue().toString());
            if (!inProcess) {
                // A false result means no selected row was reset, so the operation is cancelled.
                if (!this.reScore()) {
                    args.setCancel(true);
                } else {
                    // The selection is read again to list the notified scorers. Rows with
                    // scoretype "9" are skipped as in reScore, but rows reported as already
                    // returned are still included. Scorers 101 and 102 yield "101,102", and
                    // duplicates are kept.
                    EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                    StringBuilder scorers=new StringBuilder();
                    for (int rowIndex : selectRows) {
                        long scorerId = entryentity.get(rowIndex).getLong("scorer.id");
                        String scoretype =entryentity.get(rowIndex).getString("index.scoretype");
                        if(!"9".equals(scoretype)){
                            if(scorers.length()>0){
                                scorers.append(",");
                            }
                            scorers.append(scorerId);
                        }
                    }
                    if(scorers.length()>0){
                        Map<String, String> param = new HashMap(16);
                        Object pkValue = this.getModel().getDataEntity().getPkValue();
                        param.put("businesskey",pkValue.toString());
                        param.put("rptbillid",pkValue.toString());
                        param.put("rptparam",scorers.toString());
                        param.put("taskbillno",this.getModel().getDataEntity().getString("billno"));
                        param.put("taskname",this.getModel().getDataEntity().getString("name"));
                        String json= JacksonJsonUtil.toJSON(param);
                        // The event payload carries the report id twice (businesskey and
                        // rptbillid), the scorer list, and the bill number and name.
                        EventServiceHelper.triggerEventSubscribe("srm_scorerpt_msg_rescore", json);
                    }

                    getView().invokeOperation("refresh");
                }
            }
        }
        // Both quick update and save are refused once a summary bill references this report.
        if ("quickupdate".equals(operateKey) || "save".equals(operateKey)) {
            checkUpdate(args);
        }
    }

    private void checkUpdate(BeforeDoOperationEventArgs args) {
        // Any srm_scorerptsum entry whose rptid equals this report id cancels the operation with
        // an error naming the bill number.
        long id = this.getModel().getDataEntity(true).getLong("id");
        String billno = this.getModel().getDataEntity(true).getString("billno");
        QFilter qFilter = new QFilter("entryentity.rptid", "=", id);
        boolean exists = QueryServiceHelper.exists("srm_scorerptsum", qFilter.toArray());
        if (exists) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("{0}：已生成评估报告汇总单。", "SrmScorerptEdit_8",
                    "scm-srm-formplugin", new Object[] {billno});
            this.getView().showErrorNotification(msg);
        }
    }

    /***
     * 评估报告退回重评
     *
     * @return 结果
     */
    private boolean reScore() {
        // Sorts the selected rows, skipping scoretype "9", by whether that scorer has already
        // scored the index. Scored rows are queued for reset; unscored ones are reported as
        // already returned. Returns true only when at least one row was queued.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // An empty selection returns false and the operation is cancelled without a message.
        if (selectRows.length == 0) {
            return false;
        }
        Map<Long, Set<Long>> scoreAndIndexMap = new HashMap(16); // Map<指标id,Set<评委id>>
        StringBuilder failIndexStr = new StringBuilder();
        StringBuilder successIndexStr = new StringBuilder();
        for (int rowIndex : selectRows) { // 选中循环
            long indexId = entryentity.get(rowIndex).getLong("index.id");
            long scorerId = entryentity.get(rowIndex).getLong("scorer.id");
            String scoretype =entryentity.get(rowIndex).getString("index.scoretype");
            if(!"9".equals(scoretype)){
                if (!isRescore(indexId, scorerId)) {
                    if (failIndexStr.length() > 0) {
                        failIndexStr.append("、");
                    }
                    // Row numbers are shown 1-based. Selecting grid rows 0 and 2, where row 2 is
                    // unscored, reports "1" as reset and "3" as already returned.
                    failIndexStr.append(rowIndex + 1);
                } else {
                    if (successIndexStr.length() > 0) {
                        successIndexStr.append("、");
                    }
                    successIndexStr.append(rowIndex + 1);
                    // Groups scorer ids under their index id, so two selected scorers on one index
                    // share a single set.
                    Set<Long> scorerIdSet = (Set)scoreAndIndexMap.get(indexId);
                    if (scorerIdSet == null) {
                        Set<Long> idSet = new HashSet(8);
                        idSet.add(scorerId);
                        scoreAndIndexMap.put(indexId, idSet);
                    } else {
                        scorerIdSet.add(scorerId);
                        scoreAndIndexMap.put(indexId, scorerIdSet);
                    }
                }
            }

        }
        // clearScore returns at once when nothing was queued.
        this.clearScore(scoreAndIndexMap);
        StringBuilder successMsg = new StringBuilder();
        if (successIndexStr.length() > 0) {
            successMsg.append(ResManager.loadResFormat(
                    ResManager.loadKDString("第%1行指标退回重评成功。", "SrmScorerptEdit_4", "scm-srm-formplugin", new Object[0]),
                    "SrmScorerptEdit_2", "scm-srm-formplugin", new Object[] {successIndexStr}));
        }
        if (failIndexStr.length() > 0) {
            successMsg.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行指标已退回给对应评委重新评分，无需退回重评。",
                    "SrmScorerptEdit_5", "scm-srm-formplugin", new Object[0]), "SrmScorerptEdit_2",
                    "scm-srm-formplugin", new Object[] {failIndexStr}));
        }
        // An all-success result shows a success notice; any returned row turns it into a tip. Both
        // last 3000 ms.
        if (successMsg.length() > 0) {
            if(failIndexStr.length()==0) {
                this.getView().showSuccessNotification(successMsg.toString(),3000);
            }else {
                this.getView().showTipNotification(successMsg.toString(), 3000);
            }
        }
        return successIndexStr.length() > 0;
    }

    /**
     * True when the score bill has an entry for this index with this scorer marked scorerscored,
     * meaning there is a score to reset.
     */
    private boolean isRescore(long indexId, long scorerId) { // 评估报告是否已经评过?
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        return QueryServiceHelper.exists("srm_score", new QFilter[] {new QFilter("id", "=", pkValue)
                .and("entry.index", "=", Long.valueOf(indexId))
                .and("entry.subentry.scorer", "=", Long.valueOf(scorerId))
                .and("entry.subentry.scorerscored", "=", Boolean.valueOf(true))});
    }

    /**
     * 将指标的评分数据清空
     *
     * @param scoreAndIndexMap Map<Long, Set<Long>> 指标id，Set<评委id>
     */
    private void clearScore(Map<Long, Set<Long>> scoreAndIndexMap) {
        // Reloads the score bill and clears finishdate. Every entry whose index is in the map has
        // its index-level scores, scored flag and veto reset. Only the chosen scorers' sub-rows
        // lose their veto and scored flag. The bill status is then recomputed and the task bill is
        // set to "C".
        if (scoreAndIndexMap.size() == 0) {
            return;
        }
        // 获取评分实体
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject srm_score = BusinessDataServiceHelper.loadSingle("srm_score",
                "id,billno,billstatus,lastupdateuser,lastupdatetime,scheme,bizbilltype,finishdate,"
                        + "bizstatus,taskbillid,"
                        + "entry.index,entry.veto,entry.manscore,entry.finalscore,entry.indexscored,"
                        + "subentry.scorer,subentry.value,subentry.score,"
                        + "subentry.scorerscore,subentry.scorerveto,subentry.scorerscored",
                new QFilter[] {new QFilter("id", "=", pkValue)});
        // 循环评分数据
        DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
        // 结束时间清空
        srm_score.set("finishdate", null);
        // Entries for indexes not in the map keep their scores.
        for (DynamicObject entryRow : entry) {
            long indexId = entryRow.getLong("index.id"); // 指标id
            if (!scoreAndIndexMap.containsKey(indexId)) {
                continue;
            }
            // 指标评分中的人为评分、最终得分、已打分、否决意见置为初始
            entryRow.set("manscore", new BigDecimal(0));
            entryRow.set("finalscore", new BigDecimal(0));
            entryRow.set("indexscored", false);
            // Other scorers on a reset index keep their scored flag, but the index totals are
            // zeroed anyway.
            entryRow.set("veto", "9");
            Set<Long> scorerIdSet = (Set)scoreAndIndexMap.get(indexId);
            DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subentry) {
                long scorerId = subEntryRow.getLong("scorer.id"); // 评委id
                if (scorerIdSet != null && scorerIdSet.contains(scorerId)) {
                    subEntryRow.set("scorerveto", null);
                    subEntryRow.set("scorerscored", false);
                }
            }
        }
        // 如果没有一条评分数据已评分，bizstatus状态置为B
        boolean bizstatusEqB = true; //是否将bizstatus状态置为B，true：是
        // With two sub-rows, one reset and one still scored, the status becomes "C"; it becomes
        // "B" only when no sub-row anywhere is still scored.
        for (DynamicObject entryRow : entry) {
            DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subentry) {
                boolean scorerscored = subEntryRow.getBoolean("scorerscored");
                if (scorerscored) {
                    bizstatusEqB = false;
                    break;
                }
            }
        }
        // 单据状态置为B / C
        if (bizstatusEqB) {
            srm_score.set("bizstatus", "B");
        } else {
            srm_score.set("bizstatus", "C");
        }
        // The score bill is saved before the task bill is touched; these are two separate saves.
        SaveServiceHelper.save(new DynamicObject[] {srm_score});
        // 将对应的评估任务置为C状态
        long taskbillid = srm_score.getLong("taskbillid");
        DynamicObject srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "id,bizstatus",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(taskbillid))});
        // The task id is looked up in srm_evaplan first, then in srm_evaplan_batch; if neither has
        // it, only the score bill changes.
        if (srm_evaplan == null) {
            srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch", "id,bizstatus",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(taskbillid))});
        }
        if (srm_evaplan != null) {
            srm_evaplan.set("bizstatus", "C");
            SaveServiceHelper.save(new DynamicObject[] {srm_evaplan});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.getView().getPageId();
        super.beforeBindData(e);



        // An answer value equal to -1 is cleared before binding so it shows empty. compareTo
        // ignores scale, so -1.00 is cleared too.
        DynamicObjectCollection entry=this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for(DynamicObject dynamicObject : entry){
            BigDecimal value = dynamicObject.getBigDecimal("value");
            if(Objects.nonNull(value)&&value.compareTo(new BigDecimal(-1))==0){
                dynamicObject.set("value",null);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form skips the unsaved-changes prompt.
        e.setCheckDataChange(Boolean.FALSE);
    }

    @SdkDeprecated
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the grid, the tab container, the calgrade F7 and the rescore click to this plugin;
        // without the tab listener the radar chart would never be drawn.
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
        grid.addClickListener(this);
        grid.addItemClickListener(this);
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this);

        BasedataEdit supgrade = (BasedataEdit)this.getControl("calgrade");
        supgrade.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"rescore"});
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * tabap检测切换
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // bar_rescore is enabled only while indextab is selected; the chart is rebuilt on every
        // visit to chartap.
        String tabKey = tabSelectEvent.getTabKey();
        if ("indextab".equals(tabKey)) {
            this.getView().setEnable(true, "bar_rescore");
        } else {
            this.getView().setEnable(false, "bar_rescore");
        }
        //雷达图
        if ("chartap".equals(tabKey)) {
            showRadarchart();
        }
    }

    /**
     * 显示雷达图
     */
    private void showRadarchart() {
        //结果数据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Draws nothing when the report has no scheme. Per index type it adds up an achieved score
        // (scoreMap) and a maximum (scoreSumMap), then plots the types whose achieved score is
        // above zero.
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indextypeentry = dataEntity.getDynamicObjectCollection("indextypeentry");
        DynamicObject scheme = dataEntity.getDynamicObject("scheme");

        if (null != scheme) {
            //存储指标得分
            Map<Long, BigDecimal> scoreMap = new HashMap(16);
            //存储品类指标总分
            Map<Long, BigDecimal> scoreSumMap = new HashMap(16);
            RadarChart chart=this.getControl("radarchartap");

            //组装X轴
            RadarAxis radarAxis = new RadarAxis();
            //表格指标
            List<RadarIndicator> indicators=new ArrayList<>(16);
            //指标值
            List<Number> values=new ArrayList<>(16);
            //结果值
            RadarSeries radarSeries = new RadarSeries();
            //雷达图数据
            RadarData radarData = new RadarData();
            //记录负向的指标类型
            Set<Long> deductIndexTypeIdSet=new HashSet<>(16);
            //实际个数
            Set<Long> indexIds=new HashSet<>(16);
            //指标总分
            for(DynamicObject entryRow:entryentity){
                // Both maps are keyed by index type id.
                long indextypeId = entryRow.getLong("index.indextype.id");
                long indexId = entryRow.getLong("index.id");
                //系统分值
                BigDecimal indexscore = entryRow.getBigDecimal("index.score");
                BigDecimal weight=entryRow.getBigDecimal("weight");   //指标权重
                BigDecimal scorerweight=entryRow.getBigDecimal("scorerweight");   //评分权重
                BigDecimal finalscore=entryRow.getBigDecimal("finalscore");
                boolean isdeduct=entryRow.getBoolean("index.isdeduct");

                BigDecimal score=BigDecimal.ZERO;  //指标分数
                if(null!=scoreMap.get(indextypeId)){
                    score=scoreMap.get(indextypeId);
                }
                //总分
                BigDecimal sumScore=BigDecimal.ZERO;
                if(null!=scoreSumMap.get(indextypeId)){
                    sumScore=scoreSumMap.get(indextypeId);
                }
               //计算总分
                if(indexIds.add(indexId)) {
                    sumScore=sumScore.add(indexscore.multiply(weight).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP));
                    scoreSumMap.put(indextypeId,sumScore);
                }

                //如果为负向指标 计算分值
                if(isdeduct){
                    deductIndexTypeIdSet.add(indextypeId);
                    // For deduct indexes the full share is added back to the negative finalscore.
                    // index.score 10, weight 30 and scorerweight 100 give 3.00, and finalscore
                    // -1.20 then contributes 1.80.
                    indexscore=indexscore.multiply(weight.multiply(scorerweight)).divide(new BigDecimal("10000"),2,BigDecimal.ROUND_HALF_UP);
                    score=score.add(indexscore.add(finalscore));
                }else {
                    score=score.add(finalscore);
                }
                scoreMap.put(indextypeId,score);
            }

            for (DynamicObject row :indextypeentry){
                String indextypeName = row.getString("indextype_detail.name");
                long indextypeId = row.getLong("indextype_detail.id");
                BigDecimal indextype_finalscore = row.getBigDecimal("indextype_finalscore");
                BigDecimal allScore = scoreMap.get(indextypeId);
                BigDecimal scoreSum = scoreSumMap.get(indextypeId);
                // Types with no rows or a sum of zero or less are left off the chart.
                if(null!=allScore&&BigDecimal.ZERO.compareTo(allScore)<0) {
                    // Types with a deduct index plot the computed score; the others plot
                    // indextype_finalscore from the type grid.
                    if (deductIndexTypeIdSet.contains(indextypeId)) {
                        values.add(allScore);
                        RadarIndicator indicator = new RadarIndicator(indextypeName, scoreSum);
                        indicators.add(indicator);
                        continue;
                    }
                    values.add(indextype_finalscore);
                    RadarIndicator indicator = new RadarIndicator(indextypeName, scoreSum);
                    indicators.add(indicator);
                }
            }

            // values and indicators are appended in step, so each value lines up with its axis.
            radarData.setValue(values.toArray(new Number[0]));
            radarData.setName(ResManager.loadKDString("指标分类得分情况",
                    "SrmScorerptEdit_7", "scm-srm-formplugin", new Object[0]));
            //X轴
            radarAxis.setIndicator(indicators);
            Map<String, Object> tooltip = new HashMap();
            tooltip.put("trigger", "item");
            radarSeries.addData(radarData);
            radarSeries.setPropValue("tooltip",tooltip);
            //显示雷达图
            chart.addRadarAxis(radarAxis);
            chart.addRadarSeries(radarSeries);
            // The chart is refreshed before the tooltip flag is set, and the view is updated last.
            chart.refresh();
            chart.setShowTooltip(true);
            this.getView().updateView("radarchartap");
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key=evt.getProperty().getName();
        // When the report has an evaluation type, the calgrade list is filtered to grades of that
        // type; with no type it is unfiltered.
        if("calgrade".equals(key)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            long evatypeId = dataEntity.getLong("evatype.id");
            if(evatypeId!=0){
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(new QFilter("evatype.id","=",evatypeId));
            }
        }
    }
}
