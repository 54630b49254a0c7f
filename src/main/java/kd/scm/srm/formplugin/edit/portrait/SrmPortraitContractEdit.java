/*
 * Fills the contract tab of a supplier portrait from a statistics context cached on the parent
 * page. On creation it averages each contract's span from createtime to validdate per supplier and
 * writes that average, in days, to a label. It then copies prepaid, total and paid amounts and the
 * currency from the context into fields and shows the first page of a contract grid. getFilter
 * builds the shared query condition used by the average and by the grid. createEntryEntity loads
 * one page of purchase contracts into the grid and, on the first page, the total row count used
 * for paging.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.util.Date;
import java.util.EventObject;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/**
 * 合同-标签-统计 插件
 *
 */
public final class SrmPortraitContractEdit extends AbstractBillPlugIn implements IEntryGridControl {

	@Override
	public void initialize() {
		super.initialize();
		// Registers the grid as a custom control, and onGetControl below supplies it.
		this.getView().addCustomControls(new String[] { "entryentity" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取父页面值
		SrmPortraitContext context = ISrmPortraitStatistic
				.getContextFromCache(this.getView().getParentView().getPageCache());
		// The Algo context is scoped around all DataSet work and closes when the method ends, and
		// a missing context skips everything.
		try (AlgoContext algoContext = Algo.newContext()) {
			if (context != null) {
				QFilter qFilter = getFilter(context);
				try (@SuppressWarnings("deprecation")
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "createtime,validdate,supplier,org", new QFilter[] { qFilter }, null); 
						DataSet map = dataSet.map(new MapFunction() {
							public Object[] map(Row row) {
								Date createtime = row.getDate("createtime");
								Date validdate = row.getDate("validdate");
								// A contract missing either date counts as 0 ms in the average
								// rather than being left out.
								long avgTime = 0;
								if (createtime != null && validdate != null) {
									 // A contract created ten days before it became valid gives
									 // 864,000,000 ms.
									 avgTime = validdate.getTime() - createtime.getTime();
								}							
								return new Object[] { avgTime, row.get("supplier"), row.get("org") };
							}

							public RowMeta getResultRowMeta() {
								return new RowMeta(new String[] { "avgtime", "supplier", "org" },
										new DataType[] { DataType.LongType, DateType.LongType, DateType.LongType });
							}
						})) {
					// Grouping by supplier gives one averaged row per supplier.
					GroupbyDataSet avgtime = map.groupBy(new String[] { "supplier" }).avg("avgtime");
					Label avgTimeLabel = (Label) this.getView().getControl("intimevalue");
					Formatter formatter = null;
					try (DataSet finish = avgtime.finish()) {
						// Each grouped row writes the same label, so the text left is that of the
						// last row read, and with no rows the label is not touched.
						for (Row row : finish) {
							long value = row.getLong("avgtime");
							try {
								// Divides by 86,400,000 ms per day, so 864,000,000 ms shows as
								// "10.00". A fresh Formatter is made for each row and closed in
								// finally.
								formatter = new Formatter();
								// 毫秒换算为天
								avgTimeLabel.setText(
										formatter.format("%.2f", value / (24 * 60 * 60 * 1000.00))
												.toString());
							} catch (Exception ex) {
								// A formatting failure shows "0.00" instead of breaking the form.
								avgTimeLabel.setText("0.00");
							} finally {
								if (formatter != null) {
									formatter.close();
								}
							}
						}
					}
				}
						
				// These amounts arrive already computed in the context's custom parameters. No
				// query here produces them.
				this.getView().getModel().setValue("prepay", context.getCustomParam().get("paidpreallamount"));
				this.getView().getModel().setValue("amount", context.getCustomParam().get("totalallamount"));
				this.getView().getModel().setValue("pay", context.getCustomParam().get("paidallamount"));
				this.getView().getModel().setValue("curr", context.getCurrId());
				EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
				// 页面一次展示行数
				int pageRow = grid.getPageRow();
				// 第一次展示时起始行为0
				int startRowIndex = 0;
				// The first page starts at row 0 and uses the grid's own page size.
				this.onFetchPageData(startRowIndex, pageRow, true);
			}
		}
	}


	/**
	 * 组装公共过滤条件
	 */
	private QFilter getFilter(SrmPortraitContext context) {
		// Only contracts whose validstatus is B or C are counted.
		Set<String> validstatus = new HashSet<>();
		validstatus.add("B");
		validstatus.add("C");

		// Starts from the context's common conditions on supplier, org and createtime. Status,
		// validdate and settlement currency are then added on top.
		QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "createtime",
				context);
		qFilter.and("validstatus", "in", validstatus);
		qFilter.and("billstatus", "=", "C"); // 已审核
		qFilter.and("validdate", "is not null", null); // 生效日期不为空
		qFilter.and("settlecurrency", "=", context.getCurrId());
		return qFilter;
	}

	private void createContractDetail(SrmPortraitContext context, QFilter qFilter) {

	}

	@Override
	public void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage) {
		// 获取父页面值
		SrmPortraitContext context = ISrmPortraitStatistic
				.getContextFromCache(this.getView().getParentView().getPageCache());
		QFilter qfilter = getFilter(context);
		qfilter.and("settlecurrency", "=", context.getCurrId());
		// Starts with no declared fields, and each set call below adds the value for field and row
		// i.
		TableValueSetter ts = new TableValueSetter(new String[0]);

		// The database does the paging: it skips startRowIndex rows and returns at most pageRows,
		// newest biztime first. totalallamount is aliased to match the grid field totalamount.
		try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "conm_purcontract",
				"org,billname,contparties,contparties.name,biztime,biztimebegin,biztimeend,settlecurrency,totalallamount totalamount,"
						+ "closestatus,supplier,auditdate",
				new QFilter[] { qfilter }, "biztime desc", startRowIndex, pageRows);) {
			int i = 0;
			for (Row row : dataSet) {
				ts.set("org", row.getLong("org"), i);
				ts.set("billname", row.getString("billname"), i);
				ts.set("contpartiesname", row.getString("contparties.name"), i);
				ts.set("biztime", row.getDate("biztime"), i);
				ts.set("biztimebegin", row.getDate("biztimebegin"), i);
				ts.set("biztimeend", row.getDate("biztimeend"), i);
				ts.set("settlecurrency", row.getLong("settlecurrency"), i);
				ts.set("totalamount", row.getBigDecimal("totalamount"), i);
				ts.set("closestatus", row.getString("closestatus"), i);
				i++;
			}
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		this.getView().getModel().beginInit();
		((AbstractFormDataModel) this.getView().getModel()).batchCreateNewEntryRow("entryentity", ts);
		this.getView().getModel().endInit();
		// The total is counted only for the first page, and later pages keep the row count stored
		// then.
		if (isFirstPage) {
			int rowCount = ORM.create().count(this.getClass().getName(), "conm_purcontract", "id",
					new QFilter[] { qfilter }, WithDistinctable.get());
			dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
		}
		// Page size and start index are recorded on every fetch so that the grid's state matches
		// the window just loaded.
		dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
		dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Hands the lookup for entryentity to the shared custom-control handler.
		this.onCustomGetControl(e, "entryentity", this.getView());
	}

}
