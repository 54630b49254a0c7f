/*
 * Operation plugin that terminates score records and carries that through to the evaluation plans.
 * Inside the transaction, each selected record's cfmstatus is set to ENDED and saved. At
 * transaction end, for the terminate operation only, the linked task bill ids go to
 * SrmScoreEndOpService in one batch, and each task bill's group evaluation plan is checked to see
 * whether it can now be calculated. The group plan's cansumcalculate becomes 1 only if none of its
 * organisation plans is in state A or B, every score report on those plans is G or Z, and at least
 * one report is G.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.srm.service.SrmScoreEndOpService;

/**
 * 终止流程的逻辑
 *
 */
public class SrmScoreEndOp extends AbstractOperationServicePlugIn {

	/***
	 * 设置预加载字段
	 *
	 * @param e 属性准备事件
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// taskbillid is read in endOperationTransaction and cfmstatus is written in
		// beginOperationTransaction, so both must be loaded here.
		fieldKeys.add("taskbillid");
		fieldKeys.add("cfmstatus");
		fieldKeys.add("cfmresultstatus");
	}

	/***
	 * 操作事务开始时的事件
	 *
	 * @param e 操作开始事件
	 */
	@Override public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] validExtDataEntities = e.getDataEntities();
		List<DynamicObject> scoreObjs = new ArrayList<>(validExtDataEntities.length);
		for (DynamicObject dynamicObject : validExtDataEntities) {
			// Every entity is marked ENDED whatever the operation key, unlike the end-phase steps,
			// which run only for terminate.
			dynamicObject.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
			scoreObjs.add(dynamicObject);
		}
		// All entities are saved together in one call.
		SaveServiceHelper.save(scoreObjs.toArray(new DynamicObject[0]));
	}

	/***
	 * 操作完成之后的事件
	 *
	 * @param e 操作完成事件
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// The set drops duplicate task bill ids when several records point to the same plan.
		Set<Long> taskbillIds = new HashSet<>();
		if (StringUtils.equals(operationKey, "terminate")) {
			DynamicObject[] objs = e.getDataEntities();
			for (DynamicObject obj : objs) {
				taskbillIds.add(obj.getLong("taskbillid"));
			}
			SrmScoreEndOpService srmScoreEndOpService = new SrmScoreEndOpService();
			srmScoreEndOpService.setEndEvaPlanStatus(taskbillIds);// 遍历得到批量的评估计划单,然后批量更新评估计划单据的状态
		}
		// 更新协同评估计划单的【可统计计算】,取数源是组织评估计划单
		DynamicObject[] dataEntities = e.getDataEntities();
		if (StringUtils.equals(operationKey, "terminate")) {
			for (DynamicObject obj : dataEntities) {
				long taskbillid = obj.getLong("taskbillid");
				// The plan is looked up in srm_evaplan first, then in srm_evaplan_batch by the
				// same id.
				DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno",
						new QFilter[]{new QFilter("id", "=", taskbillid)});
				if (srm_evaplan == null) {
					srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", "id,groupevaplanno",
							new QFilter[]{new QFilter("id", "=", taskbillid)});
				}
				Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
				// A null or zero group plan number skips the write-back; the check runs once per
				// entity, so one group plan may be checked several times.
				if (groupevaplanno != null && groupevaplanno != 0) {
					writeBackGroupEvaPlanCalStatus(groupevaplanno);// 回写协同评估计划单
				}
			}

		}
	}

	/***
	 * 操作完成之后执行事物的事件
	 *
	 * @param e 操作之后参数
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	/***
	 * 回写协同评估计划单
	 *
	 * @param groupevaplanno
	 *            协同评估计划单的编码
	 */
	private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
		// 获取对应同一个协同评估计划单的计划单(这个是组织评估计划单)
		// 首先去查计划表中对应的计划单
		DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno",
				new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
		// The batch table is searched only when the regular table has no plans for this group
		// number; plans from the two tables are never combined.
		if (srm_evaplan == null || srm_evaplan.isEmpty()) {
			// 去批量的表中找
			srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno",
					new QFilter[]{new QFilter("groupevaplanno", "=", groupevaplanno)});
		}
		Set<Long> evaplanIds = new HashSet<>(16);// 组织评估计划单的id
		// wb starts true and is cleared by any plan in state A or B, while the loop still collects
		// every plan id.
		boolean wb = true;
		for (DynamicObject evaplan : srm_evaplan) {
			String bizstatus = evaplan.getString("bizstatus");
			// 业务状态(A:未启动;B:已启动;C:供应商参评中;D:供应反馈完毕;E:供应商评估中;F:供应商评估完毕;G:已结束;Z:已终止),要计算的话不能是A或B状态
			if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
				wb = false;
			}
			long evaplanId = evaplan.getLong("id");
			evaplanIds.add(evaplanId);
		}

		DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus",
				new QFilter[]{new QFilter("taskbillid", "in", evaplanIds)});
		boolean bizstatusEqualsG = false;
		for (DynamicObject scorerpt : srm_scorerpt) {
			String bizstatus = scorerpt.getString("bizstatus");

			// Any report whose state is neither G nor Z stops the scan and blocks the write-back.
			if (!("G".equals(bizstatus) || "Z".equals(bizstatus))) {
				wb = false;
				break;
			}
			if ("G".equals(bizstatus)) {
				bizstatusEqualsG = true;
			}
		}
		// Example: plans in state E with reports G and Z give wb and bizstatusEqualsG both true,
		// so the flag is set; reports Z and Z give false and nothing is saved.
		if (wb  && bizstatusEqualsG) {// 等于true则说明可以统计计算
			DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan",
					"id,billno,billstatus,cansumcalculate", new QFilter[]{new QFilter("id", "=", groupevaplanno)});
			// cansumcalculate is set to the string 1 and the group plan is saved on its own; this
			// code never sets the flag back to another value.
			groupevaplan.set("cansumcalculate", "1");
			SaveServiceHelper.save(new DynamicObject[]{groupevaplan});
		}
	}
}
