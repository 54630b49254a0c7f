/*
 * Opens the supplier portrait from the shut supplier list for the one library supplier, which
 * links to master supplier Acme priced in CNY. contract() and order() seed purchase contracts and
 * orders dated relative to now; opening the portrait stores a SrmPortraitContext in the page cache
 * and shows a contract tab and an order tab as child forms. Tests read totals from the context,
 * and labels, entry rows, paging state and chart series from the tabs.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/** The supplier portrait (viewportrait on the supplier list) with its contract and order tabs. */
class SupplierPortraitTest {
    /**
     * Milliseconds per day as a long, so ageDays * DAY is computed in long arithmetic and cannot
     * overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * JUnit builds a new instance per test method by default, so each test dates its data from its
     * own now.
     */
    private final Date now = new Date();
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject bd;
    private DynamicObject srm;

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
        org = Records.save("bos_org", "id", 100L, "name", "Org A");
        cny = Records.save("bd_currency", "name", "CNY");
        bd = Records.save("bd_supplier", "name", "Acme", "currency", cny);
        DynamicObject qualified = Records.save("bd_supplierstatus", "id", 880835238786237440L, "enable", true);
        // The library supplier points at bd, whose id is the one the portrait context carries.
        srm = Records.save("srm_supplier", "name", "Acme", "status", "C", "auditstatus", "C", "supplier_status", qualified, "supplier", bd);
    }

    private DynamicObject contract(String name, Object supplier, String billstatus, int ageDays, int spanDays, String total) {
        // Created ageDays before now and valid for spanDays after that; ageDays 5 with spanDays 10
        // ends validity five days ahead.
        Date created = new Date(now.getTime() - ageDays * DAY);
        // Each contract adds 1 to the paid and 10 to the prepaid amount, so the prepaid total is
        // ten times the number of counted contracts.
        return Records.save("conm_purcontract", "billname", name, "supplier", supplier, "org", org, "billstatus", billstatus, "validstatus", "C",
                "createtime", created, "validdate", new Date(created.getTime() + spanDays * DAY), "biztime", created, "contparties", bd,
                "settlecurrency", cny, "totalallamount", new BigDecimal(total), "paidallamount", BigDecimal.ONE, "paidpreallamount", BigDecimal.TEN);
    }

    private void order(Date billdate, String cfmstatus, String billstatus, int amount) {
        Records.save("pur_order", "supplier", bd, "org", org, "curr", cny, "billdate", billdate, "cfmstatus", cfmstatus, "billstatus", billstatus,
                "sumtaxamount", BigDecimal.valueOf(amount));
    }

    /** viewportrait on the shut supplier list (licence), driven on its plug-in as SupplierListTest does. */
    private FormView portrait() {
        // The click needs one selected row; the form returned is the portrait page itself, whose
        // tabs are its own shown forms.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_supplier");
        ListView list = (ListView) Host.open(p);
        list.refresh();
        list.selectRows(srm.getPkValue());
        list.clickItem("toolbarap", "viewportrait");
        return list.lastShownForm();
    }

    @Test
    void viewPortraitOpensThePageWithItsContextAndTabs() {
        contract("C1", bd, "C", 5, 10, "100");
        contract("C2", bd, "C", 6, 10, "50.5");
        contract("saved", bd, "A", 5, 10, "7");
        // Only C1 and C2 count: one contract is saved (billstatus A) and one belongs to another
        // supplier.
        contract("other", Records.save("bd_supplier", "name", "Other"), "C", 5, 10, "9");
        // One confirmed and one unconfirmed order count, while the fully saved one does not.
        order(now, "B", "C", 1);
        order(now, "A", "D", 1);
        order(now, "A", "A", 1);

        FormView page = portrait();
        assertEquals("srm_portrait", page.getFormId());
        assertEquals(Arrays.asList("srm_portrait_contract", "srm_portrait_order"),
                page.getShownForms().stream().map(FormView::getFormId).collect(Collectors.toList()));
        // The order tab, shown last, targets orderpanel and has the portrait page as parent.
        assertEquals("orderpanel", page.lastShownForm().getFormShowParameter().getOpenStyle().getTargetKey());
        assertSame(page, page.lastShownForm().getParentView());
        SrmPortraitContext ctx = ISrmPortraitStatistic.getContextFromCache(page.getPageCache());
        assertEquals(bd.getPkValue(), ctx.getSupplierId());
        assertEquals(cny.getPkValue(), ctx.getCurrId());
        // The window spans twelve months back from dateTo.
        assertEquals(DateUtil.addMonth(ctx.getDateTo(), -12), ctx.getDateFrom());
        // 100 + 50.5 = 150.5; compareTo ignores scale.
        assertEquals(0, new BigDecimal("150.5").compareTo((BigDecimal) ctx.getCustomParam().get("totalallamount")));
        // 10 prepaid from each of the two counted contracts.
        assertEquals("20", ctx.getCustomParam().get("paidpreallamount").toString());
        assertEquals("1 1", ctx.getCustomParam().get("confirm") + " " + ctx.getCustomParam().get("unconfirm"));
    }

    @Test
    void contractTabShowsTheAverageSpanAndPagesTheContracts() {
        // Contract Ci is created 30 - i days ago with a span of i days, so spans 0..20 sum to 210
        // and average 210 / 21 = 10, shown as "10.00".
        for (int i = 0; i < 21; i++) {
            contract("C" + i, bd, "C", 30 - i, i, "1");
        }
        // Created 400 days ago, it lies outside the twelve-month window, leaving the amount at 21.
        contract("expired", bd, "C", 400, 1, "1");
        FormView tab = portrait().getShownForms().get(0);
        assertEquals("10.00", tab.<Label>getControl("intimevalue").getText());
        assertEquals("21", String.valueOf(tab.getModel().getValue("amount")));
        assertEquals(cny.getPkValue(), ((DynamicObject) tab.getModel().getValue("curr")).getPkValue());
        DynamicObjectCollection rows = tab.getModel().getEntryEntity("entryentity");
        // A page holds 20 rows, newest first: C20 was created 10 days ago.
        assertEquals(20, rows.size());
        assertEquals("C20 Acme", rows.get(0).getString("billname") + " " + rows.get(0).getString("contpartiesname"));
        // The entry state still counts all 21 rows while holding one page.
        assertEquals(21, tab.getModel().getDataEntity().getDataEntityState().getEntryRowCount());

        // Page index 1 is the second page, starting at row 20 with the oldest contract C0.
        tab.<EntryGrid>getControl("entryentity").turnPage(1);
        rows = tab.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("C0", rows.get(0).getString("billname"));
        assertEquals(org.getPkValue(), rows.get(0).getDynamicObject("org").getPkValue());
        assertEquals(20, tab.getModel().getDataEntity().getDataEntityState().getEntryStartRowIndex());
    }

    @Test
    void orderTabChartsEveryMonthOfTheYearAndRedrawsOnUnitChange() {
        // the start month (no category of its own) and each of the twelve months after it
        order(DateUtil.formatEndDate(DateUtil.addMonth(now, -12)), "B", "C", 5);
        // Order k is dated k - 12 months from today, so k = 12 falls in the current month and the
        // amounts 100 to 1200 fill the twelve categories in order.
        for (int k = 1; k <= 12; k++) {
            // Only k = 1 is unconfirmed; the other eleven plus the start-month order give 12
            // confirmed.
            order(DateUtil.addMonth(TimeServiceHelper.today(), k - 12), k == 1 ? "A" : "B", "E", k * 100);
        }
        FormView tab = portrait().getShownForms().get(1);
        assertEquals("12 1", tab.<Label>getControl("confirm").getText() + " " + tab.<Label>getControl("unconfirm").getText());
        HistogramChart chart = tab.getControl("histogramchartap");
        // Shown items are the series, the value axis and the month axis, in that order.
        Number[] data = ((BarSeries) chart.getShown().get(0)).getData();
        assertEquals(Arrays.asList(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200),
                Arrays.stream(data).map(Number::intValue).collect(Collectors.toList()));
        String[] months = ((Axis) chart.getShown().get(2)).getCategorys();
        // The last category is the current month.
        assertEquals(DateUtils.formatDate(now, "yyyy-MM"), months[11]);
        assertEquals("订单金额(元)", ((Axis) chart.getShown().get(1)).getName());

        // Switching the unit redraws rather than appends, so three shown items remain.
        tab.setFieldValue("unit", "10000");
        assertEquals(3, chart.getShown().size());
        // 1200 / 10000 = 0.12, kept at four decimals.
        assertEquals(new BigDecimal("0.1200"), ((BarSeries) chart.getShown().get(0)).getData()[11]);
        assertEquals("订单金额(万元)", ((Axis) chart.getShown().get(1)).getName());
    }
}
