/*
 * Drives the online scoring form of an on-site review bill. Picking a scoring scheme copies its
 * indexes and scorers into two entry grids. The pushevaplan operation first checks the header
 * fields, the scorer rows and index coverage, then converts the bill into an evaluation plan and
 * issues that plan. The validation and conversion helpers return a map with a "succed" flag and a
 * "message" value, which beforeDoOperation reads to decide whether to show a tip and cancel. After
 * data loads, or after any successful operation, the score detail grid is rebuilt from the linked
 * score bill when evastatus is G or H. The indexclass picker is limited to the index types or
 * index classes used by the current indexes, depending on the scheme's istypescorer flag.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * 线上评分编辑功能
 */
public class SrmSceneExamOnlineEvaScoreEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private Log log = LogFactory.getLog(this.getClass().getName());
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// 分类过滤
		BasedataEdit indexclass = (BasedataEdit) this.getControl("indexclass");
		// Registers this plugin so that beforeF7Select can limit the indexclass lookup list to the
		// classes used by the current index rows.
		indexclass.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the scheme field is handled. Picking a scheme reloads both the index grid and the
		// scorer grid, and clearing it empties them.
		switch (key) {
			case "scheme":
				Object newValue = e.getChangeSet()[0].getNewValue();
				if (newValue != null) {
					loadScoreSchemeInfo(newValue);
				} else {
					clearScoreSchemeInfo();
				}
				break;
		}
	}

	/**
	 * 加载评分方案信息
	 * 
	 * @param scheme
	 */
	private void loadScoreSchemeInfo(Object scheme) {
		// The scheme value is a DynamicObject, and its id filters both scheme queries.
		long schemeId = ((DynamicObject) scheme).getLong("id");
		// 查出指标
		this.loadScoreSchemeIndexInfo(schemeId);
		// 查出评委
		this.loadScoreSchemeScorerInfo(schemeId);
	}

	/**
	 * 加载指标信息
	 * 
	 * @param schemeId
	 */
	private void loadScoreSchemeIndexInfo(Object schemeId) {
		// Selecting entry fields gives one flat result row per scheme index line, and each row
		// carries that line's seq, index, weight and note.
		String selectIndexInfo = "entryentity.seq,entryentity.index,entryentity.weight,entryentity.note";
		DynamicObjectCollection srm_schemes = QueryServiceHelper.query("srm_scheme", selectIndexInfo,
				new QFilter[] { new QFilter("id", "=", schemeId) });
		TableValueSetter vs = new TableValueSetter(new String[] {});
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are removed first, so a scheme change replaces the grid rather than adding
		// to it.
		model.deleteEntryData("indexentryentity");
		for (DynamicObject row : srm_schemes) {
			// The scheme's 1-based seq becomes the 0-based row slot, so rows keep the scheme's
			// order. For example, a line with seq 3 fills slot 2 and is given seq 3 again.
			int seq = row.getInt("entryentity.seq") - 1;
			long indexId = row.getLong("entryentity.index");
			BigDecimal weight = row.getBigDecimal("entryentity.weight");
			String note = row.getString("entryentity.note");

			vs.set("seq", seq + 1, seq);
			vs.set("index", indexId, seq);
			vs.set("weight", weight, seq);
			vs.set("indexnote", note, seq);
		}
		// Every row collected in the setter is created in one batch after the loop.
		model.batchCreateNewEntryRow("indexentryentity", vs);
	}

	/**
	 * 加载评委信息
	 * 
	 * @param schemeId
	 */
	private void loadScoreSchemeScorerInfo(Object schemeId) {
		String selectScorerInfo = "entry_scorer.seq,entry_scorer.indexclass,entry_scorer.scorer,entry_scorer.scorerweight";
		DynamicObjectCollection srm_schemes = QueryServiceHelper.query("srm_scheme", selectScorerInfo,
				new QFilter[] { new QFilter("id", "=", schemeId) });
		TableValueSetter vs = new TableValueSetter(new String[] {});
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		model.deleteEntryData("scorerentryentity");
		for (DynamicObject row : srm_schemes) {
			// The slot is the count of rows already set, not the scheme seq, so skipped lines
			// leave no gap. For example, lines (class A, scorer X), (no class, scorer Y) and
			// (class B, scorer Z) become two rows with seq 1 and 2.
			int seq = vs.getCount();
			long indexclass = row.getLong("entry_scorer.indexclass");
			long scorer = row.getLong("entry_scorer.scorer");
			// A line with no class or no scorer reads as 0 and is not copied.
			if (indexclass == 0 || scorer == 0) {
				continue;
			}
			BigDecimal scorerweight = row.getBigDecimal("entry_scorer.scorerweight");
			
			vs.set("seq", seq + 1, seq);
			vs.set("indexclass", indexclass, seq);
			vs.set("scorer", scorer, seq);
			vs.set("scorerweight", scorerweight, seq);
		}
		model.batchCreateNewEntryRow("scorerentryentity", vs);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
			case "pushevaplan":// 下达评估计划
				// 数据校验
				Map<String, Object> result = this.validPushEvaPlan();
				// The plan is created only when validation passes. A failure from either step is
				// shown as a tip, and setCancel stops the operation.
				if ((Boolean) result.get("succed")) {
					// Conversion and plan issuing run here, before the operation itself, and they
					// write evastatus and the plan references onto the form's data entity.
					result = this.createEvaplanAndPushScore();
				}
				if (!(Boolean) result.get("succed")) {
					this.getView().showTipNotification(result.get("message").toString());
					args.setCancel(true);
				}
				break;
			case "unpushevaplan":// 撤销评估计划
				Object pkValue = this.getModel().getDataEntity().getPkValue();
				// evastatus is read from the database rather than the form, so the saved state
				// decides whether undo is allowed; a bill not yet saved has none. The message treats G
				// and H as approved.
				DynamicObject data = QueryServiceHelper.queryOne(this.getView().getEntityId(), "evastatus",
						new QFilter[] { new QFilter("id", "=", pkValue) });
				String evastatus = data == null ? null : data.getString("evastatus");
				if ("G".equals(evastatus) || "H".equals(evastatus)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("评审任务已核准，不允许撤销评审任务。", "SrmSceneExamOnlineEvaScoreEdit_6", "scm-srm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Status comes from the form's data entity here, while the undo check reads it from the
		// database.
		String evastatus = dataEntity.getString("evastatus");
		// 评估状态为 G、H 的单据关闭时不检查数据变更
		if ("G".equals(evastatus) || "H".equals(evastatus)) {
			e.setCheckDataChange(false);
		}
	}

	/**
	 * 下达评估计划数据校验
	 */
	private Map<String, Object> validPushEvaPlan() {
		Map<String, Object> result = new HashMap<>(16);
		result.put("succed", true);
		result.put("message", "");

		// The true argument loads the entry rows along with the header, since the entry rows are
		// read below.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Object scheme = dataEntity.get("scheme");
		Object finishdate = dataEntity.get("finishdate");
		Object supplier = dataEntity.get("supplier");
		// All three header fields must be set before any entry check runs. Otherwise the else
		// branch lists every missing field.
		if (!(scheme == null || finishdate == null || supplier == null)) {
			// 计划单据体校验，校验评委是否填写
			result = validScorerEntry();
			if (!(Boolean) result.get("succed")) {
				return result;
			}
			Set<String> level1IndexClassSet = new HashSet<>(16);
			Set<String> level2IndexClassSet = new HashSet<>(16);

			DynamicObjectCollection indexentryentity = dataEntity.getDynamicObjectCollection("indexentryentity");
			// Indexes whose scoretype is 9 are left out and need no scorer. Every other index adds
			// its type name and its class name.
			for (DynamicObject row : indexentryentity) {
				String indexScoretype = row.getString("index.scoretype");
				if (!"9".equals(indexScoretype)) {
					String indextypeName = row.getString("index.indextype.name");
					String indexclassName = row.getString("index.indexclass.name");
					level1IndexClassSet.add(indextypeName);
					level2IndexClassSet.add(indexclassName);
				}
			}
			// 根据方案中的“是否指标大类评分”设定，来校验单据体
			boolean istypescorer = ((DynamicObject) scheme).getBoolean("istypescorer");
			DynamicObjectCollection scorerentryentity = dataEntity.getDynamicObjectCollection("scorerentryentity");
			Set<String> curScorerEntryIndexClassSet = new HashSet<>(16);
			// Coverage is compared by display name, not by id, and each scorer row adds its
			// indexclass name.
			for (DynamicObject row : scorerentryentity) {
				curScorerEntryIndexClassSet.add(row.getString("indexclass.name"));
			}
			StringBuilder nonScorerIndexClassName = new StringBuilder();
			// Example: indexes in classes Quality and Delivery, with scorer rows only for Quality,
			// give a message that names Delivery. Type mode joins the names with a comma, and
			// class mode joins them with the localized separator.
			if (istypescorer) {
				for (String indextypeName : level1IndexClassSet) {
					if (!curScorerEntryIndexClassSet.contains(indextypeName)) {
						if (nonScorerIndexClassName.length() > 0) {
							nonScorerIndexClassName.append(",");
						}
						nonScorerIndexClassName.append(indextypeName);
					}
				}
			} else {
				for (String indexclassName : level2IndexClassSet) {
					if (!curScorerEntryIndexClassSet.contains(indexclassName)) {
						if (nonScorerIndexClassName.length() > 0) {
							nonScorerIndexClassName
									.append(ResManager.loadKDString("、", "SrmSceneExamOnlineEvaScoreEdit_2", "scm-srm-formplugin", new Object[0]));
						}
						nonScorerIndexClassName.append(indexclassName);
					}
				}
			}
			if (nonScorerIndexClassName.length() > 0) {
				result.put("succed", false);
				result.put("message", ResManager.loadKDString("指标“{0}”未设置评委。", "SrmSceneExamOnlineEvaScoreEdit_3", "scm-srm-formplugin",
						new Object[] { nonScorerIndexClassName.toString() }));
				return result;
			}
			// Once coverage passes, the shared verifier's result becomes the answer, unless the
			// bill has no key yet.
			result = SrmBillVerifyUtil.verifyScorerEntry(indexentryentity, scorerentryentity);

			Object pkValue = this.getModel().getDataEntity().getPkValue();
			// A null or zero key means the bill has no saved record, and the push needs that key
			// as its source row.
			if (pkValue == null || Long.parseLong(pkValue.toString()) == 0) {
				result.put("succed", false);
				result.put("message",
						ResManager.loadKDString("请先保存单据。", "SrmSceneExamOnlineEvaScoreEdit_7", "scm-srm-formplugin", new Object[] { nonScorerIndexClassName.toString() }));
				return result;
			}
		} else {
			StringBuilder mmsgBuilder = new StringBuilder();
			// A separator follows each missing field's label, and the last one is cut off before
			// formatting. So a missing scheme and a missing supplier give two labels joined by one
			// separator.
			if (scheme == null) {
				String msg = ResManager.loadKDString("“评审方案”", "SrmSceneExamOnlineEvaScoreEdit_8", "scm-srm-formplugin", new Object[0]);
				mmsgBuilder.append(msg);
				mmsgBuilder.append('、');
			}
			if (finishdate == null) {
				String msg = ResManager.loadKDString("“计划完成日期”", "SrmSceneExamOnlineEvaScoreEdit_9", "scm-srm-formplugin", new Object[0]);
				mmsgBuilder.append(msg);
				mmsgBuilder.append('、');
			}
			if (supplier == null) {
				String msg = ResManager.loadKDString("“供应商”", "SrmSceneExamOnlineEvaScoreEdit_10", "scm-srm-formplugin", new Object[0]);
				mmsgBuilder.append(msg);
				mmsgBuilder.append('、');
			}
			if (mmsgBuilder.length() > 0) {
				String msg = mmsgBuilder.substring(0, mmsgBuilder.length() - 1);
				result.put("succed", false);
				result.put("message", ResManager.loadKDString("请按要求填写{0}。", "SrmSceneExamOnlineEvaScoreEdit_1", "scm-srm-formplugin", new Object[] { msg }));
			}
		}
		return result;
	}

	/**
	 * 校验评委数据是否正确
	 */
	private Map<String, Object> validScorerEntry() {
		Map<String, Object> result = new HashMap<>(16);
		result.put("succed", true);
		result.put("message", "");
		DynamicObjectCollection scorerentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("scorerentryentity");

		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : scorerentryentity) {
			long indexclass = row.getLong("indexclass.id");
			long scorer = row.getLong("scorer.id");
			BigDecimal scorerweight = row.getBigDecimal("scorerweight");
			// A row is invalid when its class id or scorer id is 0, or when its weight equals
			// zero. The seqs of invalid rows are joined, so invalid rows 2 and 4 give one message
			// that names both.
			if (indexclass == 0 || scorer == 0 || (scorerweight.compareTo(new BigDecimal(0)) == 0)) {
				if (sb.length() > 0) {
					sb.append(ResManager.loadKDString("、", "SrmSceneExamOnlineEvaScoreEdit_2", "scm-srm-formplugin", new Object[0]));
				}
				sb.append(row.getString("seq"));
			}
		}
		if (sb.length() > 0) {
			result.put("succed", false);
			result.put("message", ResManager.loadKDString("请正确填写评委信息分录第{0}行的指标分类、评委、评委权重。", "SrmSceneExamOnlineEvaScoreEdit_4", "scm-srm-formplugin",
					new Object[] { sb.toString() }));
		}
		return result;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 下达评估计划操作
		if (operationResult != null && operationResult.isSuccess() && "pushevaplan".equals(operateKey)) {
			// 清空评分信息
			DynamicObjectCollection scoredetailentryentity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("scoredetailentryentity");
			scoredetailentryentity.clear();
			this.getView().updateView();
		}
		// 撤销评估计划操作
		if (operationResult != null && operationResult.isSuccess() && "unpushevaplan".equals(operateKey)) {
			// After a successful undo, the audit status on the form model is reset to A.
			this.getModel().setValue("auditstatus", "A");
			this.getView().updateView();
		}

		// 操作成功后重新加载评分信息
		if (operationResult != null && operationResult.isSuccess()) {
			this.initScoreInfo();
		}
	}

	/**
	 * 创建评估计划
	 */
	private Map<String, Object> createEvaplanAndPushScore() {
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("succed", true);
		resultMap.put("message", "");

		DynamicObject dataEntity = this.getModel().getDataEntity();

		// The conversion from srm_sceneexam to srm_evaplan_batch takes this bill's key as its only
		// selected row. The conversion report is requested so that failure text for each bill is
		// available.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("srm_sceneexam");
		pushArgs.setTargetEntityNumber("srm_evaplan_batch");
		pushArgs.setBuildConvReport(true);

		List<ListSelectedRow> selectedRowList = new ArrayList<>();
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(dataEntity.getPkValue());
		selectedRowList.add(row);

		pushArgs.setSelectedRows(selectedRowList);
		// pushAndSave converts and saves the target in one call. If it fails, nothing on this bill
		// is changed.
		ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
		if (!result.isSuccess()) {
			this.log.info("现场评审下推绩效评估计划失败:" + result.getMessage() + "@@" + result);
			resultMap.put("succed", false);
			StringBuilder message = new StringBuilder();
			// The failure text of each bill report is joined together. When none has text, the
			// overall result message is wrapped in a generic message instead.
			result.getBillReports().forEach(billReport -> {
				message.append(billReport.getFailMessage());
			});
			if (message.length() == 0) {
				message.append(ResManager.loadKDString("下推绩效评估计划遇到问题：{0}", "SrmSceneExamOnlineEvaScoreEdit_0", "scm-srm-formplugin",
						new Object[] { result.getMessage() }));
			}
			resultMap.put("message", message);
			return resultMap;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_evaplan_batch");
		Set<Object> targetBillIds = result.getTargetBillIds();
		DynamicObject[] evaplan = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[targetBillIds.size()]), mainType);
		// Only the first target bill is used, and its number and key are written back to this
		// bill.
		DynamicObject curevaplan = evaplan[0];

		// 修改当前单据的评估状态字段
		dataEntity.set("evastatus", "B");
		// 回填评估计划单据编号
		dataEntity.set("evaplanbatchbillno", curevaplan.getString("billno"));
		// 回填评估计划id
		dataEntity.set("evaplanbatchid", curevaplan.getPkValue());
		// 设置评审任务状态
		curevaplan.set("bizstatus", "B");
		// 设置单据状态
		curevaplan.set("billstatus", "C");
		// The loaded plans, with the status fields set below, go to the pushandsave operation of
		// srm_evaplan_batch along with these option variables.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignoreValidation", String.valueOf(true));// 忽略操作校验
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
		OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsave", "srm_evaplan_batch", evaplan, option);
		// When this step fails, the converted plan was already saved by pushAndSave, and this
		// bill's evastatus and plan references were already set. The message asks for the plan to
		// be issued by hand.
		if (!operationResult.isSuccess()) {
			resultMap.put("succed", false);
			// Shows the first error or validation entry, or the plain message when that list is
			// null or empty.
			String msg = operationResult.getAllErrorOrValidateInfo() == null || operationResult.getAllErrorOrValidateInfo().isEmpty() ? operationResult.getMessage()
					: operationResult.getAllErrorOrValidateInfo().get(0).toString();
			this.log.info("现场评审下推的绩效评估计划下达失败:" + operationResult.getMessage() + "@@" + operationResult.getAllErrorOrValidateInfo());
			resultMap.put("message", ResManager.loadKDString("下达评估计划失败，请手工下达，原因：{0}", "SrmSceneExamOnlineEvaScoreEdit_5", "scm-srm-formplugin", new Object[] { msg }));
		}

		return resultMap;
	}

	/**
	 * 清空评分方案信息
	 */
	private void clearScoreSchemeInfo() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Both grids are emptied together when the scheme is cleared.
		model.deleteEntryData("indexentryentity");
		model.deleteEntryData("scorerentryentity");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Fills the score detail grid each time a bill's data is loaded.
		this.initScoreInfo();
	}

	/**
	 * 查看评审信息 加载评分信息
	 */
	private void initScoreInfo() {
		DynamicObject dataEntity = this.getModel().getDataEntity();

		String evastatus = dataEntity.getString("evastatus");
		Long evaplanbatchid = dataEntity.getLong("evaplanbatchid");
		// Details are built only when the status is G or H and a plan is linked. In every other
		// case the grid is left as it is.
		if (("G".equals(evastatus) || "H".equals(evastatus))
				&& evaplanbatchid != 0L) {
			// Looks up the score bill whose taskbillid is the linked plan and whose bizstatus is G
			// or H. The 1=1 filter only serves as a base for the and clauses.
			QFilter qf = QFilter.of("1=1");
			qf.and("taskbillid", "=", evaplanbatchid);
			qf.and(new QFilter("bizstatus", "=", "G")
					.or(new QFilter("bizstatus", "=", "H")));
			DynamicObject score = QueryServiceHelper.queryOne("srm_score", "id", new QFilter[] {qf});
			long scoreId = score.getLong("id");
			// The full score bill is loaded because its nested entry and subentry collections are
			// needed.
			DynamicObject srm_score = BusinessDataServiceHelper.loadSingle(scoreId, "srm_score");
			DynamicObjectCollection scoredetailentryentity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("scoredetailentryentity");
			// Rows are cleared first so that repeated loads do not duplicate details.
			scoredetailentryentity.clear();
			DynamicObjectCollection entryCollection = srm_score.getDynamicObjectCollection("entry");
			DynamicObjectCollection subCollection = null;
			DynamicObject rowDynamicObj = null;
			// One detail row is added for each scorer under each index entry, and scorers who
			// abstained are skipped.
			for (DynamicObject dynamicObject : entryCollection) {
				subCollection = dynamicObject.getDynamicObjectCollection("subentry");
				for (DynamicObject subEntry : subCollection) {
					boolean abstain = subEntry.getBoolean("abstain");
					if (abstain) {
						continue;
					}
					rowDynamicObj = scoredetailentryentity.addNew();

					rowDynamicObj.set("detail_index", dynamicObject.get("index"));
					rowDynamicObj.set("detail_weight", dynamicObject.get("indexweight"));

					// Both weights are divided out by 100 each. For example, score 80, index
					// weight 30 and scorer weight 50 give 80 × 30 × 50 / 10000 = 12.
					BigDecimal scorerScore = subEntry.getBigDecimal("score")
							.multiply(dynamicObject.getBigDecimal("indexweight"))
							.multiply(subEntry.getBigDecimal("scorerweight")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN))
							.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
					DynamicObject index = dynamicObject.getDynamicObject("index");
					Boolean isdeduct = index.getBoolean("isdeduct");
					// For deduction indexes, both the weighted score and the scorer's own score
					// are negated.
					if (isdeduct) {
						scorerScore = scorerScore.negate();
					}
					// 加权分 = （评委对评估指标赋分 x 权重 x 评委权重）/10000
					rowDynamicObj.set("detail_finalscore", scorerScore);
					rowDynamicObj.set("detail_veto", subEntry.get("scorerveto"));
					rowDynamicObj.set("detail_scorer", subEntry.get("scorer"));
					rowDynamicObj.set("detail_scorerweight", subEntry.get("scorerweight"));
					rowDynamicObj.set("detail_value", subEntry.get("value"));
					BigDecimal scorerscore = subEntry.getBigDecimal("scorerscore");
					if (isdeduct) {
						scorerscore = scorerscore.negate();
					}
					rowDynamicObj.set("detail_scorerscore", scorerscore);
					rowDynamicObj.set("detail_veto", subEntry.get("scorerveto"));
					rowDynamicObj.set("detail_note", subEntry.get("note"));
					// The subentry's attachment collection is assigned directly to the detail row.
					rowDynamicObj.set("detail_scoreattachment", subEntry.getDynamicObjectCollection("scoreattachment"));
				}
			}
			this.getView().updateView("scoredetailentryentity");
		}
	}

	/**
	 * F7 过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			// Only the indexclass lookup is filtered. When no filter can be built, the tip is
			// shown and the picker does not open.
			case "indexclass":
				Map<String, Object> resultMap = this.getIndexClassFilter();
				if ((Boolean) resultMap.get("succed")) {
					ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					// On success, the map's message slot holds a QFilter rather than text.
					showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
				} else {
					this.getView().showTipNotification(resultMap.get("message").toString());
					beforeF7SelectEvent.setCancel(true);
				}
				break;
		}
	}

	/**
	 * Builds the id filter for the indexclass picker and returns it under message with succed
	 * true. When there are no index rows, it returns a failure message instead.
	 */
	public Map<String, Object> getIndexClassFilter() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", true);
		resultMap.put("message", "");

		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("indexentryentity");
		// An empty or missing index grid stops the picker with a prompt to fill in the indexes.
		if (rows == null || rows.size() == 0) {
			resultMap.put("succed", false);
			resultMap.put("message", ResManager.loadKDString("请填写评估指标。", "SrmBillEditUtil_9", "scm-srm-common", new Object[0]));
			return resultMap;
		}

		List<Long> indexClassIds = new ArrayList<>();

		DynamicObject scheme = dataEntity.getDynamicObject("scheme");
		// Without a scheme no ids are collected, and the filter becomes id in an empty list.
		if (scheme != null) {
			boolean isTypeScorer = scheme.getBoolean("istypescorer");
			for (DynamicObject row : rows) {
				DynamicObject index = row.getDynamicObject("index");
				if (index == null) {
					continue;
				}
				// Indexes with scoretype 9 are skipped, the same as in the coverage check in
				// validPushEvaPlan.
				if ("9".equals(index.getString("scoretype"))) {
					continue;
				}
				// The scheme's istypescorer flag picks either the index type id or the index class
				// id, the same level that validPushEvaPlan checks. Repeated ids are kept in the
				// list.
				if (isTypeScorer) {
					indexClassIds.add(index.getLong("indextype.id"));
				} else {
					indexClassIds.add(index.getLong("indexclass.id"));
				}

			}
		}

		QFilter filter = new QFilter("id", "in", indexClassIds);
		resultMap.put("succed", true);
		resultMap.put("message", filter);
		return resultMap;
	}

}
