/*
 * Drives the scorer workbench list of score tasks (srm_score) for the logged-in user. setFilter
 * turns the chosen "my task status" filter into a query over task status and the user's scorer
 * sub-entries, then enables or disables toolbar buttons to match that choice. afterDoOperation
 * follows each successful toolbar operation by checking the selected tasks and opening the scoring
 * form, the supplier overall evaluation dialog, a plan report, the user's scored report or the
 * score report bill. beforeDoOperation intercepts transfer to open a modal dialog, and
 * closedCallBack handles its "transfer" callback by publishing an event message and refreshing the
 * list.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;

public class SrmScorerWorkBenchList extends AbstractListPlugin {

	/**
	 * Used only by setFilter to log a failure before the exception is rethrown.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Permission id passed to isCurOrgHasPerm when the queryscorerpt operation checks the task's
	 * organization.
	 */
	private String queryPermId = "47150e89000000ac";

	@Override
	public void setFilter(SetFilterEvent e) {
		// This is the event's own filter list, so entries removed or added through it change what
		// the list query receives.
		List<QFilter> qFilters = e.getQFilters();

        boolean nonFilter = true;
        Iterator<QFilter> iterator = qFilters.iterator();
        List<QFilter> qFiltersTemp = new ArrayList<>(10);
		// Each incoming filter is split into its recombined parts and removed, and the parts are
		// re-added after the loop, so a mytaskstatus condition nested in a compound filter becomes
		// its own top-level entry that getStatusList can find. nonFilter stays true unless some
		// part has a non-null mytaskstatus value.
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			QFilter[] recombine = qFilter.recombine();
			iterator.remove();
			for (QFilter qf : recombine){
				String property = qf.getProperty();
				Object value = qf.getValue();
				if (property.equals("mytaskstatus") && value != null) {
					nonFilter = false;
				}
				qFiltersTemp.add(qf);
			}
		}
		// Adding after the loop keeps the list unchanged while the iterator is still walking it.
		qFilters.addAll(qFiltersTemp);

		long currUserId = RequestContext.get().getCurrUserId();

		try {
			// getStatusList also removes the mytaskstatus entry, so that pseudo field is not sent
			// to the query; it always returns a list, and the null check only guards.
			List<String> statusList = getStatusList(qFilters);
			if(statusList==null){
				statusList = new ArrayList<>(10);
			}
			
			// 当前用户待修改的评分任务
			Set<Long> taskIdSet = new HashSet<>(16);

            /**
             * 我的状态为空时，默认返回当前人作为评分人的所有任务
             */
            QFilter qf = QFilter.of("1=1");
            // qf starts as an always-true filter; connect records whether a status clause has been
            // attached yet, so the first clause is joined with and and each later one with or,
            // which lets several chosen statuses widen the result instead of narrowing it.
            boolean connect = false;
            // With no status chosen, every task in status B through H where the current user is a
            // scorer is shown.
            if (nonFilter) {

                if (!connect) {
                    connect = true;
                    qf.and(new QFilter("bizstatus", "in", new String[]{"B", "C", "D", "E", "F", "G", "H"})
                            .and("entry.subentry.scorer", "=", currUserId));
                } else {
                    qf.or(new QFilter("bizstatus", "in", new String[]{"B", "C", "D", "E", "F", "G", "H"})
                            .and("entry.subentry.scorer", "=", currUserId));
                }
            } else {
                /**
                 * 待修改：待修改状态下当前人已评分的任务
                 */
                if (statusList.contains("C")) {
                    // The query can return several rows per task, one per matching sub-entry row.
                    // The first loop collects every task id, the second drops any task where a row
                    // of the current user is still unscored, so only tasks the user has fully
                    // scored remain; for example task 7 whose user rows are all scored stays,
                    // while task 8 with one unscored row is dropped.
                    DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score",
                            "id,entry.subentry.scorer,entry.subentry.scorerscored",
                            new QFilter[]{
                                    new QFilter("bizstatus", "in", new String[]{"C"})
                                            .and("entry.subentry.scorer","=",currUserId)
                            });
                    for (DynamicObject srm_score : srm_scores) {
                        taskIdSet.add(srm_score.getLong("id"));
                    }
                    for (DynamicObject srm_score : srm_scores) {
                        long entryScorerId = srm_score.getLong("entry.subentry.scorer");
                        boolean scorerscored = srm_score.getBoolean("entry.subentry.scorerscored");
                        if (entryScorerId == currUserId && !scorerscored) {
                            taskIdSet.remove(srm_score.getLong("id"));
                        }
                    }
                    if (!connect) {
                        connect = true;
                        qf.and(new QFilter("id", "in", taskIdSet));
                    } else {
                        qf.or(new QFilter("id", "in", taskIdSet));
                    }
                }
                // Status B matches tasks in B or C where the current user still has an unscored
                // sub-entry row, so a task under modification can appear here for a user who has
                // not scored it yet.
                if (statusList.contains("B")) {
                    /**
                     * 待评分：当前人尚未评分的任务
                     */
                    if (!connect) {
                        connect = true;
                        qf.and(new QFilter("bizstatus", "in", new String[]{"B", "C"})
                                .and("entry.subentry.scorer", "=", currUserId)
                                .and("entry.subentry.scorerscored", "=", false));
                    } else {
                        qf.or(new QFilter("bizstatus", "in", new String[]{"B", "C"})
                                .and("entry.subentry.scorer", "=", currUserId)
                                .and("entry.subentry.scorerscored", "=", false));
                    }
                }
                /**
                 * 已评分及后续状态：返回当前人作为评分人的任务
                 */
                if (statusList.contains("D")) {
                    // Status D matches tasks in D through H where the current user is a scorer,
                    // regardless of whether their row is scored.
                    if (!connect) {
                        qf.and(new QFilter("bizstatus", "in", new String[]{"D", "E", "F", "G", "H"})
                                .and("entry.subentry.scorer", "=", currUserId));
                    } else {
                        qf.or(new QFilter("bizstatus", "in", new String[]{"D", "E", "F", "G", "H"})
                                .and("entry.subentry.scorer", "=", currUserId));
                    }
                }
            }
			// qf goes in next to the user's other filters that remain after the status entry was
			// removed.
			e.getQFilters().add(qf);

            // 根据所选状态设置按钮可用性
            this.setBtEnable(statusList);

		} catch (Exception ex) {
			// The message is logged and the same exception rethrown, so the list load still fails.
			this.log.info("srmscorerworkbench error" + ex.getMessage());
			throw ex;
        }
    }

    /**
     * Button rules by example: exactly ["D"] disables tbltoscore and tblsupeva, while ["B","D"]
     * keeps them enabled; any non-empty list without D, such as ["B"], disables the two report
     * buttons, and an empty list enables them; transfer is enabled only for an empty list or
     * exactly ["B"], so ["B","C"] disables it.
     */
    private void setBtEnable(List<String> statusList) {
        if (statusList != null && statusList.size() == 1 && statusList.contains("D")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"tbltoscore", "tblsupeva"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"tbltoscore", "tblsupeva"});
        }
        if (statusList != null && !statusList.isEmpty() && !statusList.contains("D")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"tblqueryscorerpt","tblqueryreport"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"tblqueryscorerpt","tblqueryreport"});
        }
        // 只有待评分可以转交
        if (statusList == null || statusList.size() == 0 || (statusList.size() == 1 && statusList.contains("B"))) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"transfer"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"transfer"});
        }
    }

	/**
	 * Reads the first non-null mytaskstatus filter value into status codes and removes that filter
	 * from the list.
	 */
	private List<String> getStatusList(List<QFilter> qFilters) {
		Iterator<QFilter> iterator = qFilters.iterator();
		List<String> statusList = new ArrayList<>(10);
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			String property = qFilter.getProperty();
			Object value = qFilter.getValue();

			if (property.equals("mytaskstatus") && value != null) {
				String status = value.toString();
				// Spaces are stripped first, so a multi-value text such as "[B, C]" becomes
				// "[B,C]", then the outer brackets are cut to "B,C" and split into ["B","C"]; a
				// single value such as "B" has length 1 and is added as is.
				status = status.replaceAll(" ","");
				if(status.length() ==1) {
					statusList.add(status);
				}
				else {
					status = status.substring(1, status.length()-1);
					statusList.addAll(Arrays.asList(status.split(",")));
				}

				// Removing the entry and stopping here means only one status filter is read and
				// the list must not be iterated further after the removal.
				iterator.remove();
				break;
			}
		}
		return statusList;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		//调用原本的事件
		super.afterDoOperation(afterDoOperationEventArgs);
		// Each block below runs only for its own operation key and only when the operation result
		// exists and succeeded.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		//评分
		if ("toscore".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			// 打开评分表单
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,bizstatus",
					new QFilter[]{new QFilter("id", "in", primaryKeyValues)});

			// Scoring opens if at least one selected task is in status B or C; the keys of all
			// selected rows are still passed to the form.
			boolean hasScore = false;
			for (DynamicObject srm_score : srm_scores) {
				String bizstatus = srm_score.getString("bizstatus");
				// 当前存在待评分或待修改评分任务
				if (StringUtils.isNotBlank(bizstatus) && (bizstatus.equals("B") || bizstatus.equals("C"))) {
					hasScore = true;
					break;
				}
			}

			if (!hasScore) {
				this.getView().showTipNotification(ResManager.loadKDString("您选择的任务已全部评分，请重新选择。", "SrmScorerWorkBenchList_1", "scm-srm-formplugin", new Object[0]));
				return;
			}

			// Keys are joined with commas, so rows 101 and 102 give "101,102" for the taskbillnos
			// parameter.
			StringBuilder pks = new StringBuilder();
			for (Object pk : primaryKeyValues) {
				if (pks.length() > 0) {
					pks.append(",");
				}
				pks.append(pk.toString());
			}
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("srm_scorehelper_inh");
			fsp.setCustomParam("isworkbench", true);
			fsp.setCustomParam("taskbillnos", pks.toString());
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fsp);
		}

		//供应商整体评价
		if ("evasup".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

			// Supplier overall evaluation needs exactly one selected task.
			if (primaryKeyValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。","SrmScorerWorkBenchList_6", "scm-srm-formplugin", new Object[0]));
				return;
			}
			if (primaryKeyValues.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。","SrmScorerWorkBenchList_7", "scm-srm-formplugin", new Object[0]));
				return;
			}
			Object selectRowId = primaryKeyValues[0];
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "billno,bizstatus",
					new QFilter[]{new QFilter("id", "=", Long.parseLong(selectRowId.toString()))});

			String bizstatus = srm_score.getString("bizstatus");
			// Only tasks in status B or C can be evaluated; a blank status is rejected the same
			// way.
			if (StringUtils.isBlank(bizstatus) || !(bizstatus.equals("B") || bizstatus.equals("C"))) {
				this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无法进行整体评价。", "SrmScorerWorkBenchList_2", "scm-srm-formplugin", new Object[0]));
				return;
			}
			String billno = srm_score.getString("billno");
			long currUserId = RequestContext.get().getCurrUserId();
			// A record with the same bill number and the current user in entryentity.evascorer
			// means this user has already submitted the evaluation for this task.
			boolean exists = QueryServiceHelper.exists("srm_score",
					new QFilter[]{new QFilter("billno", "=", billno)
							.and("entryentity.evascorer.id", "=", currUserId)});
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("当前评估任务已提交过供应商整体评价，请重新选择。", "SrmScorerWorkBenchList_8", "scm-srm-formplugin", new Object[0]));
				return;
			}

			// The dialog receives the task's bill number and the current user id.
			Map<String, Object> paramMap = new HashMap<>(1);
			paramMap.put("taskno", billno);
			paramMap.put("userid", currUserId);
			OpenFormUtil.openDynamicPage(this.getView(), "srm_supoveralleva", ShowType.Modal, paramMap, null);

		}

		//查看评估计划报表
		if ("queryreport".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

			if (primaryKeyValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。","SrmScorerWorkBenchList_6", "scm-srm-formplugin", new Object[0]));
				return;
			}
			if (primaryKeyValues.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。","SrmScorerWorkBenchList_7", "scm-srm-formplugin", new Object[0]));
				return;
			}
			Object selectRowId = primaryKeyValues[0];
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "billno,bizstatus,taskbillid",
					new QFilter[]{new QFilter("id", "=", Long.parseLong(selectRowId.toString()))});

			// taskbillid is looked up both as a plan and as a batch plan, and the first found
			// decides the report form and the status to check.
			long taskbillid = srm_score.getLong("taskbillid");

			DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "bizstatus",
					new QFilter[]{new QFilter("id", "=", taskbillid)});
			DynamicObject srm_evaplan_batch = QueryServiceHelper.queryOne("srm_evaplan_batch", "bizstatus",
					new QFilter[]{new QFilter("id", "=", taskbillid)});

			// If neither lookup finds a record, reportName and bizstatus stay empty, so the F
			// check fails and the tip is shown.
			String reportName ="";
			String bizstatus ="";
			if(srm_evaplan!=null){
				reportName = "srm_evaplanreport";
				bizstatus = srm_evaplan.getString("bizstatus");
			}else if(srm_evaplan_batch!=null){
				reportName = "srm_evaplanbatchreport";
				bizstatus = srm_evaplan_batch.getString("bizstatus");
			}

			if (!"F".equals(bizstatus)) {
				this.getView().showTipNotification(ResManager.loadKDString("任务对应的评估计划尚未达成“已核准”状态，无法查看报表。", "SrmScorerWorkBenchList_3", "scm-srm-formplugin", new Object[0]));
				return;
			}
			else {
				if(StringUtils.isNotBlank(reportName)) {
					ReportShowParameter reportShowParameter = new ReportShowParameter();
					reportShowParameter.setFormId(reportName);
					reportShowParameter.setStatus(OperationStatus.ADDNEW);
					reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// The plan id is passed both as a long and as a string.
					reportShowParameter.setCustomParam("evplan.id",taskbillid);
					reportShowParameter.setCustomParam("evplanIdStr",String.valueOf(taskbillid));
					getView().showForm(reportShowParameter);
				}

			}

		}

		//查看我评分过的任务下的评分单
		if ("querymyscoredreport".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			// No selection is needed; the report gets the current user id as a parameter and is
			// opened with setHasRight(true).
			long currUserId = RequestContext.get().getCurrUserId();
			ReportShowParameter reportShowParameter = new ReportShowParameter();
			reportShowParameter.setHasRight(true);
			reportShowParameter.setFormId("srm_scoredquery_report");
			reportShowParameter.setStatus(OperationStatus.ADDNEW);
			reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			reportShowParameter.setCustomParam("userid", currUserId);
			getView().showForm(reportShowParameter);

		}

		//查看评分报告单
		if ("queryscorerpt".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {

			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Viewing the score report needs exactly one selected task.
			if (primaryKeyValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。","SrmScorerWorkBenchList_6", "scm-srm-formplugin", new Object[0]));
				return;
			}
			if (primaryKeyValues.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。","SrmScorerWorkBenchList_7", "scm-srm-formplugin", new Object[0]));
				return;
			}
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "org,billno,bizstatus,taskbillid",
					new QFilter[]{new QFilter("id", "=", primaryKeyValues[0])});

			long org = srm_score.getLong("org");
			// The organization permission is checked before the status, so a user without
			// permission sees the permission tip even for a finished task.
			if(!this.isCurOrgHasPerm("srm_scorerpt", queryPermId ,org)){
				this.getView().showTipNotification(ResManager.loadKDString("没有该评估组织的评估报告查询权限。","SrmScorerWorkBenchList_5", "scm-srm-formplugin", new Object[0]));
				return;
			}

			String bizstatus = srm_score.getString("bizstatus");
			// A report exists only in statuses D through H; B, C or any other value shows the wait
			// tip.
			if (!("D".equals(bizstatus) || "E".equals(bizstatus) || "F".equals(bizstatus) || "G".equals(bizstatus) || "H".equals(bizstatus))) {
				this.getView().showTipNotification(ResManager.loadKDString("此任务尚未出报告，请等待该任务中的所有评委完成评分后再试。", "SrmScorerWorkBenchList_4", "scm-srm-formplugin", new Object[0]));
				return;
			} else {
				// The score report bill is opened read-only in a new tab using the selected task's
				// own key as its key.
				OpenFormUtil.openBillPage(this.getView(),"srm_scorerpt",primaryKeyValues[0], BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,null);

			}
		}
	}

	/**
	 * Returns whether orgId is among the bos_org records whose fispurchase is "1" and on which the
	 * current user holds permId for entityKey in the srm app.
	 */
	public boolean isCurOrgHasPerm(String entityKey, String permId, long orgId) {
		long userId = RequestContext.get().getCurrUserId();
		String appId = AppMetadataCache.getAppInfo("srm").getId();
		QFilter qFilter = new QFilter("fispurchase", "=", "1");
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "02", appId, entityKey, permId);
		// A user with all-organization permission gets no id restriction, so only the fispurchase
		// condition applies.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			qFilter.and("id", "in", hasPermOrgResult.getHasPermOrgs());
		}

		Set<Long> purOrgs = new HashSet<>(16);

		// The DataSet is closed by try-with-resources; column 0 is the id, the only selected
		// field.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("orgUtil", "bos_org","id", new QFilter[]{qFilter},"number")) {
			dataSet.forEach(row -> {
				purOrgs.add(row.getLong(0));
			});
		}
		return purOrgs.contains(orgId);
	}

	//转交弹窗
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key is read from the event source, which is cast to AbstractOperate.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if (StringUtils.equalsIgnoreCase("transfer", key)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();

			EntryGrid grid = this.getView().getControl("score_entry");
			// An empty selection cancels the transfer operation.
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"SrmScorerWorkBenchList_9", "scm-srm-formplugin", new Object[0]));
				args.setCancel(true);
			} else {
				// 判断选择的任务是否可以转交
				DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,entry.subentry.id",
                        new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())
                                .and("entry.subentry.scorer", "=", RequestContext.get().getCurrUserId())
                                .and("entry.subentry.scorerscored", "=", false)
                                .and("entry.subentry.abstain", "=", false)});
				// Without any such row the operation is cancelled; otherwise it is not cancelled
				// and the dialog opens.
				if ((srm_scores == null) || (srm_scores.size() == 0)) {
					this.getView().showTipNotification(ResManager.loadResFormat("您选择的任务已全部评分，请重新选择。",
							"SrmScorerWorkBenchList_1", "scm-srm-formplugin", new Object[0]));
					args.setCancel(true);
				} else {

					Map<String, Object> paramMap = new HashMap<>();
					StringBuilder transferInfo = new StringBuilder();
					// Each row becomes "taskId-subentryId", joined with "&", so task 101 with
					// sub-entries 5 and 6 gives "101-5&101-6".
					for (DynamicObject rowData : srm_scores) {
						if (transferInfo.length() > 0) {
							transferInfo.append("&");
						}
						String billId = rowData.getString("id");
						String detailid = rowData.getString("entry.subentry.id");
						transferInfo.append(billId);
						transferInfo.append("-");
						transferInfo.append(detailid);
					}
					paramMap.put("curscorer", RequestContext.get().getCurrUserId());
					paramMap.put("transferinfo", transferInfo.toString());
					// The "transfer" callback id routes the dialog's close to closedCallBack.
					OpenFormUtil.openDynamicPage(this.getView(), "srm_scorertasktransfer", ShowType.Modal, paramMap,
							new CloseCallBack(this, "transfer"));
				}
			}
		}

	}

	//转交弹窗回调
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the "transfer" action is handled; other ids do nothing.
		switch (actionId) {
		case "transfer":
			// 转交的评委id
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return means the dialog closed without a transfer, so nothing is shown,
			// published or refreshed.
			if (returnData != null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("评委转交成功。", "SrmScorerWorkBenchList_10", "scm-srm-formplugin", new Object[0]));
				
				// 所有转交的任务名称
				Set<String> scoreTaskNameSet = new HashSet<>(16);
				// Task names are read from the rows selected when the dialog closes.
				DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "name", new QFilter[] {
						new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues()) });
				for (DynamicObject srm_score : srm_scores) {
					String scoreTaskName = srm_score.getString("name");
					scoreTaskNameSet.add(scoreTaskName);
				}
				
				// Names come from a HashSet, so duplicates are removed and order is not fixed; two
				// tasks give a text like "A、B".
				StringBuilder scoreTaskNames = new StringBuilder();
				for (String scoreTaskName : scoreTaskNameSet) {
					if (scoreTaskNames.length() > 0) {
						scoreTaskNames.append("、");
					}
					scoreTaskNames.append(scoreTaskName);
				}
				// 事件订阅消息
				Map<String, String> param = new HashMap<>(16);
				param.put("scorers", returnData.toString());
				param.put("scoretasknames", scoreTaskNames.toString());
				String json = JacksonJsonUtil.toJSON(param);
				// The JSON holds the returned scorers and the joined task names and is published
				// to the srm_scorertransfer_msg event subscription.
				EventServiceHelper.triggerEventSubscribe("srm_scorertransfer_msg", json);
				// Refreshing reloads the list so it reflects the transfer.
				this.getView().invokeOperation("refresh");
			}
		default:
			break;
		}
	}


}
