/*
 * Runs a score-report summary bill whose header grid "entryentity" lists reports by "rptid", and
 * fills the detail grid "rwentryentity" with per-scorer, per-index scores for one of those
 * reports. Clicking a header row, loading, binding, saving or submitting re-runs that fill through
 * allotCurDynamicData. The page-cache key "rowIndex" is written on a row click and read by
 * initData, so later refills show the report last clicked. After a successful "improve" operation,
 * the chosen reports are pushed to "srm_improve" and the resulting bill or bills are opened.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public final class SrmScoreRptSumEdit extends AbstractBillPlugIn implements RowClickEventListener {

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// 初始化动态列
		initData();
		//判断是否隐藏
		final DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Only the first row decides whether each dimension column is shown, and that choice
		// applies to the whole grid; an empty grid leaves visibility as it was.
		if(entryentity.size() > 0){
			final DynamicObject row = entryentity.get(0);
			if(null == row.get("category")){
				getView().setVisible(false, new String[]{"category"});
			}
			else{
				getView().setVisible(true, new String[]{"category"});
			}
			
			if(null == row.get("material")){
				getView().setVisible(false, new String[]{"material"});
			}
			else{
				getView().setVisible(true, new String[]{"material"});
			}
			
			if(null == row.get("bizbilltype")){
				getView().setVisible(false, new String[]{"bizbilltype"});
			}
			else{
				getView().setVisible(true, new String[]{"bizbilltype"});
			}
			
			// "bizbillno" is read as text, so an empty string hides the column just as null does.
			if(StringUtils.isEmpty(row.getString("bizbillno"))){
				getView().setVisible(false, new String[]{"bizbillno"});
			}
			else{
				getView().setVisible(true, new String[]{"bizbillno"});
			}
		}
		
	}
	
	@Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final EntryGrid entryentity = getView().getControl("entryentity");
        // Without this listener, entryRowClick is never called and clicks never switch the detail
        // grid.
        entryentity.addRowClickListener(this);
    }
	
	@Override
	public void entryRowClick(final RowClickEvent evt) {
		final Control source = (Control) evt.getSource();
		final int rowIndex = evt.getRow();
		// A row index of -1 carries no row to read, so the click is ignored.
		if (rowIndex == -1) {
            return;
        }
		if (StringUtils.equals("entryentity", source.getKey())) {
			
			final DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
	        if(entryentity.size() == 0){
	        	return;
	        }
	        final DynamicObject row = entryentity.get(rowIndex);
	        // A row whose "rptid" is 0 leaves both the detail grid and the cached index unchanged.
	        if(0 != row.getLong("rptid")){
	        	allotCurDynamicData(row.getLong("rptid"));
		        // Stored as text and parsed back by initData after save, submit or reload.
		        getPageCache().put("rowIndex", String.valueOf(rowIndex));
	        }
			
		}
	}
	
	@Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Saving or submitting refills the detail grid from the stored data, keeping the row last
        // clicked.
        if(operationResult.isSuccess() && ("save".equals(operateKey) || "submit".equals(operateKey))){
        	//保存和提交 更新录入表单体范围，重新初始化列
        	initData();
        }
        if(operationResult.isSuccess() && "improve".equals(operateKey)) {
        	//发起改善申请
        	doImprove();
        }
    }
	
	/**
	 * 生成改善报告
	 */
	private void doImprove() {
		final List<ListSelectedRow> selectRows = getSelectRows();
		final PushArgs pushArgs = new PushArgs();
	    pushArgs.setSourceEntityNumber("srm_scorerpt");
	    pushArgs.setTargetEntityNumber("srm_improve");
	    pushArgs.setBuildConvReport(false);
	    pushArgs.setSelectedRows(selectRows);
	    pushArgs.setAutoSave(true);
	    pushArgs.setShowReport(true);
	    pushArgs.setBuildConvReport(true);
	    //会直接跳转到列表界面，自定义跳转，点击查看报告打开系统的报告
	    final ConvertOperationResult push = ConvertServiceHelper.pushAndSave(pushArgs);
	    // With autosave on, the targets are already saved; one target opens as an editable bill,
	    // several open as a list filtered to their ids, and an empty set opens nothing.
	    if (push.isSuccess()) {
	        final Set<Object> targetBillIds = push.getTargetBillIds();
	        if (targetBillIds.size() > 0){
	        	if(targetBillIds.size() > 1){
	        		final QFilter qFilter = new QFilter("id","in",targetBillIds);
	        		OpenFormUtil.openListPage(getView(), "srm_improve",ShowType.MainNewTabPage, null, qFilter, null);
	        	}
	        	else{
	        		final Object[] array = targetBillIds.toArray(new Object[0]);
	                OpenFormUtil.openBillPage(getView(), "srm_improve", array[0],BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
	        	}
	        }
	    } else {
	        // A failed push surfaces the conversion message as a business exception.
	        throw new KDBizException(push.getMessage());
	    }
	}
	
	
	/**
	 * @return 获取用户选中的源单选中行
	 */
	private List<ListSelectedRow> getSelectRows() {
		final List<ListSelectedRow> selectedRowList = new ArrayList<>(16);
		final EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
		// Selected grid indices are mapped to their entry rows so each can give its "rptid".
		final int[] selectRows = grid.getSelectRows();
		final Map<Integer, DynamicObject> selectMap = new HashMap<>(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			selectMap.put(selectRows[i], this.getModel().getEntryRowEntity("entryentity", selectRows[i]));
		}
		boolean isSelect = false;
		if((null != selectRows) && (selectRows.length) > 0){
			isSelect = true;
		}
		
		final DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// With no selection, every header row is pushed, each keyed by its "rptid" as the source
		// primary key.
		if (!isSelect) {//没有选择行，获取列表全部单据
			for (final DynamicObject row : entrys) {
				final ListSelectedRow selectedRow = new ListSelectedRow();
				selectedRow.setPrimaryKeyValue(row.getLong("rptid"));
				selectedRow.setEntryEntityKey("entryentity");
				selectedRowList.add(selectedRow);
			}
		}
		if(isSelect){//选择行，获取选中行单据
			for (int i = 0; i < selectRows.length; i++) {
				final DynamicObject obj = selectMap.get(selectRows[i]);
				final ListSelectedRow selectedRow = new ListSelectedRow();
				selectedRow.setPrimaryKeyValue(obj.getLong("rptid"));
				selectedRow.setEntryEntityKey("entryentity");
				selectedRowList.add(selectedRow);
			}
		}
		return selectedRowList;
	}
	
	@Override
	public void afterLoadData(final EventObject e) {
		super.afterLoadData(e);
		initData();
	}
	
	
	@Override
	public void beforeClosed(final BeforeClosedEvent e) {
		super.beforeClosed(e);
        // Closing never prompts about unsaved changes, including rows this plugin wrote into the
        // detail grid.
        e.setCheckDataChange(false);
	}
	
	
	/**
	 * 初始化动态数据
	 */
	private void initData(){
		final DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if(entryentity.size() == 0){
        	return;
        }
        int index = 0;
        // Without a cached index, or one past the rows of the bill now shown, the first row drives
        // the detail grid.
        if(null != getPageCache().get("rowIndex")){
        	index = Integer.parseInt(getPageCache().get("rowIndex"));
        }
        // Example: a cached index of 5 on a bill with 3 rows falls back to row 0.
        if(index >= entryentity.size()){
        	index = 0;
        }
        final DynamicObject row = entryentity.get(index);
        // A row with "rptid" 0 leaves the detail grid as it is.
        if(0 != row.getLong("rptid")){
	        allotCurDynamicData(row.getLong("rptid"));
        }
	}
	
    /**
     * 动态分配列
     * @param repId
     */
	private void allotCurDynamicData(long repId) {
		if(0 != repId){
			final QFilter qFilter = new QFilter("id", "=", repId);
        	// The aliased selectors flatten the score bill, its index entries and each index's
        	// scorer sub-entries, so each result row is one scorer's mark on one index.
        	final String selectors = "id,supplier,bizbilltype,category,bizbillno,material,"
        			+ "entry.index index,entry.subentry.scorerscore scorerscore,entry.subentry.scorer scorer,"
        			+ "entry.subentry.abstain abstain,entry.subentry.value value,entry.sysscore sysscore,"
        			+ "entry.indexweight indexweight,entry.index.isdeduct isdeduct,"
        			+ "entry.subentry.scorerweight scorerweight,entry.subentry.scorerveto scorerveto,"
        			+ "entry.subentry.score score";
        	final DynamicObjectCollection scorerpts = QueryServiceHelper.query("srm_score", selectors,qFilter.toArray());
        	/**
        	 * 给动态列赋值
        	 */
        	final TableValueSetter vs = new TableValueSetter();
        	int rowCount = 0;
        	final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        	// Existing detail rows are removed first, so repeated fills replace rows instead of
        	// appending.
        	model.deleteEntryData("rwentryentity");
        	for(final DynamicObject row : scorerpts){
        		// Abstaining scorers are skipped without advancing rowCount, which keeps the
        		// setter's row numbers contiguous.
        		if(row.getBoolean("abstain")){
        			continue;
        		}
        		// Both weights are percentages, hence the two divisions by 100; example: score 80,
        		// index weight 50 and scorer weight 60 give 80×50×60/100/100 = 24.00, rounded
        		// half-up to 2 places.
        		BigDecimal scorerScore = row.getBigDecimal("score").multiply(row.getBigDecimal("indexweight")).multiply(row.getBigDecimal("scorerweight")).divide(new BigDecimal("100")).divide(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
        		final boolean isdeduct = row.getBoolean("isdeduct");
        		// For a deduction index, 24.00 becomes -24.00.
        		if(isdeduct){
        			scorerScore = scorerScore.negate();
        		}
				vs.set("rwsupplier", row.getLong("supplier"), rowCount);
				vs.set("rwcategory", row.getLong("category"), rowCount);
				vs.set("rwmaterial", row.getLong("material"),rowCount);//给物料赋值
				vs.set("rwbizbilltype", row.getString("bizbilltype"), rowCount);
				vs.set("rwbizbillno", row.getString("bizbillno"), rowCount);
				vs.set("index", row.getLong("index"), rowCount);
				vs.set("sysscore", row.getBigDecimal("sysscore"), rowCount);
				vs.set("weight", row.getBigDecimal("indexweight"), rowCount);
				//当指标为扣分项时，修正最终得分
				vs.set("finalscore", scorerScore, rowCount);
				vs.set("veto", row.getString("scorerveto"), rowCount);
				vs.set("scorer", row.getLong("scorer"), rowCount);
				vs.set("scorerweight", row.getBigDecimal("scorerweight"),rowCount);
				vs.set("value", row.getBigDecimal("value"), rowCount);
				//分值修正
				BigDecimal scorerscore = row.getBigDecimal("scorerscore");
				if(isdeduct){
					scorerscore = scorerscore.negate();
        		}
				vs.set("scorerscore", scorerscore, rowCount);
        		rowCount++;
        	}
        	// The whole batch is created between beginInit and endInit, and then the grid is
        	// refreshed so the new rows appear.
        	model.beginInit();
        	model.batchCreateNewEntryRow("rwentryentity", vs);
        	model.endInit();
        	getView().updateView("rwentryentity");
		}
	}
}
