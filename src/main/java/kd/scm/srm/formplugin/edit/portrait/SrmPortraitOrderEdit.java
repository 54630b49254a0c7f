/*
 * Draws the order tab of a supplier portrait as a monthly bar chart of order amounts, scaled by
 * the unit chosen in the "unit" radio. It also copies the confirmed and unconfirmed counts from
 * the parent's cached context into labels. Both form creation and a change of the unit go through
 * changeBarInfo. That method turns the value into an integer and its caption, then calls
 * createIndicatorInfo. createIndicatorInfo builds one slot per month with monthsBetween, sums
 * pur_order amounts per year-month and fills the matching slots. It then binds the categories and
 * values to the histogram chart.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/**
 * 订单-标签-统计 插件
 *
 */
public final class SrmPortraitOrderEdit extends AbstractBillPlugIn {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Only a change of the unit radio redraws, once for each non-null new value.
		if("unit".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			for (ChangeData data : changeSet) {
				Object newValue = data.getNewValue();
				if (Objects.nonNull(newValue)) {
					changeBarInfo(newValue);
				}
			}
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		 Object radioValue = this.getModel().getValue("unit");
		 // An empty radio is treated as unit 1.
		 Integer unitValue = 1;
		 if(Objects.nonNull(radioValue)) {
			 unitValue = Integer.valueOf(String.valueOf(radioValue));
		 }
		 changeBarInfo(unitValue);
	}
	private void changeBarInfo(Object unitValue) {
		// A value that is not numeric falls back to unit 1 instead of throwing.
		Integer value = 1;
		try {
			if(Objects.nonNull(unitValue)) {
			value = Integer.valueOf(String.valueOf(unitValue));
			}
		} catch (NumberFormatException e) {
			value = 1;
		}
		// 根据radiogroup 设置 单位信息
		IDataEntityProperty radiogroup = this.getModel().getProperty("unit");
		String itemByName = "";
		if(radiogroup instanceof ComboProp) {
			// The selected item's caption goes into the y-axis title, and it stays empty when the
			// property is not a combo.
			itemByName = ((ComboProp)radiogroup).getItemByName(String.valueOf(value));
		}
		createIndicatorInfo(value,itemByName);
	}
	
	private void createIndicatorInfo(Integer unitValue,String label) {
		// 获取父页面值
		SrmPortraitContext context = ISrmPortraitStatistic
				.getContextFromCache(this.getView().getParentView().getPageCache());
		if (context == null) {
			return;
		}
		// 构造 公共过滤条件
		QFilter qFilter = getQfilter(context);
		// 确认响应数/未确认响应数
		createOrderIndicatorInfo(context);

		BigDecimal total = BigDecimal.ZERO;
		int months = monthsBetween(context.getDateFrom(), context.getDateTo());
		// 订单汇总
		Map<String, Integer> indexMap = new HashMap<>(12);
		// Each month slot starts at 0, so a month with no orders shows an empty bar.
		String[] cat = new String[months];
		Number[] counts = new Number[months];
		// Slots start one month after dateFrom's month. A range three whole months long labels the
		// next three months, and dateFrom's own month gets no slot.
		for (int i = 0; i < months; i++) {
			String s = DateUtils.formatDate(DateUtil.addMonth(context.getDateFrom(), i + 1), "yyyy-MM");
			cat[i] = s;
			counts[i] = 0;
			indexMap.put(s, i);
		}
		// A null filter leaves the chart as it was, although the labels above are already set.
		if (qFilter != null) {
			try (AlgoContext algoContext = Algo.newContext()) {
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pur_order",
						"id,billdate,sumtaxamount", new QFilter[] { qFilter }, "billdate");
						DataSet billdate = dataSet.map(new MapFunction() {
							public Object[] map(Row row) {
								String month = "";
								String yearAndMonth = "";
								// A missing billdate maps to an empty key that matches no slot.
								if (row.getDate("billdate") != null) {
									month = DateUtils.formatDate(row.getDate("billdate"), "MM");
									yearAndMonth = DateUtils.formatDate(row.getDate("billdate"), "yyyy-MM");
								}
								return new Object[] { yearAndMonth, month, row.get("id"),
										row.getBigDecimal("sumtaxamount") };
							}

							public RowMeta getResultRowMeta() {
								return new RowMeta(
										new String[] { "yearandmonth", "month", "id", "sumtaxamount" },
										new DataType[] { DataType.StringType, DataType.StringType, DateType.LongType,
										DateType.BigDecimalType });
							}
						})) {
					// Sums sumtaxamount per year-month into the column num.
					GroupbyDataSet groupbyDataSet = billdate.groupBy(new String[] { "yearandmonth" });
					groupbyDataSet.sum("sumtaxamount", "num");
					try (DataSet finish1 = groupbyDataSet.finish();) {
						int i = 0;
						for (Row row : finish1) {
							// At most "months" matched rows are read. Months outside the category
							// range are skipped without using up this count.
							if (i >= months) {
								break;
							}
							Integer monthIndex = indexMap.get(row.getString("yearandmonth"));
							if (monthIndex != null && monthIndex >= 0) {
								// Scales the monthly sum by the unit to 4 decimals rounding half
								// up. A sum of 12345.6789 with unit 10000 shows as
								// 1.2346.
								counts[monthIndex] = row.getBigDecimal("num").divide(BigDecimal.valueOf(unitValue), 4,
										BigDecimal.ROUND_HALF_UP);
								total = total.add(row.getBigDecimal("num"));
								i++;
							}
						}
					}
				}
			}

			Control histogramchartap = this.getView().getControl("histogramchartap");
			if (histogramchartap instanceof HistogramChart) {
				HistogramChart chart = (HistogramChart) histogramchartap;
				// The series is created first, and the axes and data are attached to it
				// afterwards.
				BarSeries series = chart.createSeries(ResManager.loadKDString("订单汇总", "SrmPortraitOrderEdit_0", "scm-srm-formplugin"));
				// 创建y轴
					chart.createYAxis(String.format(ResManager.loadKDString("订单金额(%1$s)", "SrmPortraitOrderEdit_1", "scm-srm-formplugin"), label));
				// 创建主要x轴，作为柱状图的x轴
				Axis axis1 = chart.createXAxis(ResManager.loadKDString("年月", "SrmPortraitOrderEdit_2", "scm-srm-formplugin"), AxisType.category);
				// 设置x主轴值
				axis1.setCategorys(cat);
				// 设置series
				series.setData(counts);
				// Keeps axis labels inside the chart area with a 50px left margin.
				Map<String, Object> param = new HashMap<>();
				param.put("containLabel", true);
				param.put("left", "50px");
				chart.addProperty("grid", param);
				// 设置柱子宽度
				series.setBarWidth("20px");
				// Binding pushes the categories, series and layout to the client.
				chart.bindData(null);
			}
		}
	}
	/**
	 * 计算两个日期相差的整月数
	 *
	 * @param firstDate  第一日期(参数无先后顺序)
	 * @param secDate    第二日期(参数无先后顺序)
	 * @return int
	 */
	public static int monthsBetween(Date firstDate, Date secDate) {
		// Both instants become calendar dates in the server's default zone before comparing.
		LocalDate localDate1 = firstDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate localDate2 = secDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		// Argument order does not matter, and only whole months count, so a gap of two months and
		// 29 days gives 2.
		if (localDate2.isAfter(localDate1)) {
			return (int) localDate1.until(localDate2, ChronoUnit.MONTHS);
		} else {
			return (int) localDate2.until(localDate1, ChronoUnit.MONTHS);
		}
	}
	
	private void createOrderIndicatorInfo(SrmPortraitContext context) {
		// 绑定确认 未确认参数
		Label confirm = (Label) this.getView().getControl("confirm");
		Label unconfirm = (Label) this.getView().getControl("unconfirm");
		// String.valueOf shows the text "null" when the context lacks the key.
		confirm.setText(String.valueOf(context.getCustomParam().get("confirm")));
		unconfirm.setText(String.valueOf(context.getCustomParam().get("unconfirm")));
	}

	private QFilter getQfilter(SrmPortraitContext context) {
		if (context != null) {
			// Adds currency and bill statuses C, D and E to the context's common conditions on
			// supplier, org and billdate.
			QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "billdate",
					context);
			if (qFilter != null) {
				qFilter.and("curr", "=", context.getCurrId());
				qFilter.and("billstatus", "in", new String[] { "C", "D", "E" });
			}
			return qFilter;
		}
		return null;
	}

}
