/*
 * Fills the supplier grade tab of a supplier form each time that tab is selected, and opens the
 * source bill behind a grade link. Current grades come from enabled supplier grade records, and
 * history comes from two sources over the last two years: audited grade entry bills and finished
 * score reports that sync to grades. All queries are limited to the organizations the user may
 * view for supplier grades. initEntry copies each query row into an entry grid by matching
 * property names and marks history rows with source type "A" or "B". clickHyper reads that source
 * type back to choose which bill to open.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;

public class SrmSupGradeTabEdit extends AbstractBasePlugIn implements TabSelectListener, HyperLinkClickListener {

    private static final String TABAP ="tabap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab is looked up by key and only gets a listener when it exists. The two entry grids
        // are used without such a check.
        Tab tab = this.getView().getControl(TABAP);
        if (Objects.nonNull(tab)) {
            tab.addTabSelectListener(this);
        }
        EntryGrid supgradeentrygrid = (EntryGrid) this.getControl("supgradeentry");
        supgradeentrygrid.addHyperClickListener(this::hyperLinkClick);
        EntryGrid historysupgradeentry = (EntryGrid) this.getControl("historysupgradeentry");
        historysupgradeentry.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Data is loaded on every selection of this tab, so the grade grids always show the
        // current query results.
        if ("supgradeinfo".equals(tabKey)) {
            long bdsupplier = this.getModel().getDataEntity().getLong("supplier.masterid");
            List<Long> orgs = OrgUtil.getAllViewPermissionOrgs("bd_suppliergrade");
            DynamicObjectCollection supgrades = this.querySupplierGrade(bdsupplier, orgs);
            this.initEntry(supgrades, "supgradeentry");
            // 查询历史等级
            DynamicObjectCollection gradeHistoryData = this.queryGradeHistoryData(orgs, bdsupplier);
            // 查询评审单评审结果
            DynamicObjectCollection scoreRptHistoryData = this.queryScoreRptHistoryData(orgs, bdsupplier);
            // Rows from both history queries share one grid, with grade entry rows first, so the
            // history is only filled when both results are non-null.
            if (Objects.nonNull(gradeHistoryData) && Objects.nonNull(scoreRptHistoryData)) {
                gradeHistoryData.addAll(scoreRptHistoryData);
                this.initEntry(gradeHistoryData, "historysupgradeentry");
            }

        }
    }

    // 初始化表格
    private void initEntry(DynamicObjectCollection supgradeData, String entryName){
        // endInit is called in both branches below, so the model never stays in init mode, and the
        // old rows are always cleared even when the new data is empty.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        if (!CollectionUtils.isEmpty(supgradeData)) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            DataEntityPropertyCollection properties = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties();
            // These are the target entry's field names. Each one whose name contains "grade_" is
            // filled from the source property named by the text after that marker.
            List<String> props = (List)properties.stream().map((x) ->x.getName()).collect(Collectors.toList());

            for (int i = 0; i < supgradeData.size(); i++) {
                DynamicObject supgrade = supgradeData.get(i);
                supgrade.getDataEntityType().getName();
                List<String> supgradeNames = supgrade.getDataEntityType().getProperties().stream().map(x -> x.getName()).collect(Collectors.toList());
                for (String prop : props) {
                    if ("seq".equals(prop)) {
                        // seq is 1-based and follows the order of the query rows, so the third row
                        // gets seq 3.
                        vs.set("seq", i + 1, i);
                    }
                    if ("historysupgradeentry".equals(entryName)) {
                        // Only the grade entry history query selects "id", so its rows are marked
                        // "A" and score report rows are marked "B". clickHyper uses this mark to
                        // pick the bill type.
                        if (supgradeNames.contains("id")) {
                            vs.set("hgrade_sourcetype",  "A", i);
                        } else {
                            vs.set("hgrade_sourcetype",  "B", i);
                        }
                    }
                    // Splitting on "grade_" maps target to source names. For example,
                    // "hgrade_evagrade" splits into "h" and "evagrade", and "grade_source" splits
                    // into "" and "source". A name without the marker gives one part and is
                    // skipped.
                    String[] grade_s = prop.split("grade_");
                    if (grade_s.length > 1
                            && supgradeNames.contains(grade_s[1])) {
                        Object value = supgrade.get(grade_s[1]);
                        // Null source values are not set, so the field keeps the default of the
                        // newly created row.
                        if (Objects.nonNull(value)) {
                            vs.set(prop, value, i);
                        }
                    }
                }
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(entryName, vs);
            this.getModel().endInit();
            this.getView().updateView(entryName);
        } else {
            this.getModel().endInit();
            this.getView().updateView(entryName);
            BizLog.log(" initEntry gradeData is null");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form does not check for changed data, so rows written by initEntry do not
        // bring up a prompt.
        e.setCheckDataChange(Boolean.FALSE);
    }

    // 点击分录超链
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Both grids send their link clicks here, and each link field is paired with the entry and
        // source-type field of its own grid.
        if ("grade_source".equals(fieldName)) {
            this.clickHyper(rowIndex, "supgradeentry","grade_sourcetype","grade_source");
        }
        if ("hgrade_source".equals(fieldName)) {
            this.clickHyper(rowIndex, "historysupgradeentry","hgrade_sourcetype","hgrade_source");
        }
    }

    public void clickHyper(int rowIndex, String entryName, String sourcetype,String source){
        DynamicObjectCollection supgradeentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        if (!CollectionUtils.isEmpty(supgradeentry)) {
            DynamicObject dynamicObject = supgradeentry.get(rowIndex);
            if (Objects.nonNull(dynamicObject)) {
                String grade_sourcetype = dynamicObject.getString(sourcetype);
                String grade_source = dynamicObject.getString(source);
                // The source field holds a bill number. Type "A" looks it up among grade entry
                // bills and type "B" among score reports. The match is opened read-only in a new
                // main tab, and any other type, a blank number or an unknown bill opens nothing.
                if ("A".equals(grade_sourcetype) && !StringUtils.isEmpty(grade_source)) {
                    DynamicObject dynamicObjectdb = QueryServiceHelper.queryOne(
                            "bd_suppliergrade_enter", "id", new QFilter[]{new QFilter("billno", "=", grade_source)});
                    if (Objects.nonNull(dynamicObjectdb)) {
                        OpenFormUtil.openBillPage(this.getView(), "bd_suppliergrade_enter", dynamicObjectdb.get("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    }

                } else if ("B".equals(grade_sourcetype) && !StringUtils.isEmpty(grade_source)) {
                    DynamicObject dynamicObjectdb = QueryServiceHelper.queryOne(
                            "srm_scorerpt", "id", new QFilter[]{new QFilter("billno", "=", grade_source)});
                    if (Objects.nonNull(dynamicObjectdb)) {
                        OpenFormUtil.openBillPage(this.getView(), "srm_scorerpt", dynamicObjectdb.get("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    }
                }
            }
        }
    }

    /**
     * 供应商年度实际等级 (获取近两年累次评定单分析等级)
     */
    public DynamicObjectCollection queryGradeHistoryData(List<Long> orgs, Long bdsupplierid){
        // Only audited (status "C") grade entry bills created between two years ago and now count.
        // The query returns one row per bill entry, and its aliases match the suffixes of the
        // history grid's field names.
        QFilter qFilter = new QFilter("org.id", "in", orgs);
        qFilter.and(new QFilter("bdsupplier.masterid", "=", bdsupplierid));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        Date today = TimeServiceHelper.now();
        Date twoYearsBefore = KDDateUtils.addYears(today, -2);
        qFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        qFilter.and(new QFilter("createtime", "<=", today));
        return QueryServiceHelper.query(
                "bd_suppliergrade_enter", "id,billno as source,createtime,org,entryentity.category as category,entryentity.evagrade as evagrade,entryentity.datetimefrom as datetimefrom," +
                        "entryentity.datetimeto as datetimeto", new QFilter[]{qFilter});
    }

    /**
     * 供应商等级（获取当前有效的供应商等级）
     */
    public DynamicObjectCollection querySupplierGrade(Long supplierId, List<Long> orgs) {
        // Returns null instead of querying when there is no supplier or no permitted organization.
        if (Objects.isNull(supplierId) || CollectionUtils.isEmpty(orgs)) {
            BizLog.log("querySupplierGrade supplierId is null or orgs is empty");
            return null;
        }
        QFilter qFilter = new QFilter("bdsupplier.masterid", "=", supplierId);
        qFilter.and(new QFilter("createorg", "in", orgs));
        qFilter.and("enable", "=", "1");
        return QueryServiceHelper.query(
                "bd_suppliergrade", "id,bdsupplier,createorg,category,evagrade,datetimefrom,datetimeto,sourcetype,source,modifytime,enable", new QFilter[]{qFilter});
    }

    /**
     * 供应商绩效评审评审结果（近两年数据）
     */
    public DynamicObjectCollection queryScoreRptHistoryData(List<Long> orgs, Long bdsupplierid){
        Date today = TimeServiceHelper.now();
        Date twoYearsBefore = KDDateUtils.addYears(today, -2);
        // 获取综评单，评级结果
        QFilter scorptQFilter = new QFilter("org.id", "in", orgs);
        scorptQFilter.and(new QFilter("supplier.masterid", "=", bdsupplierid));
        // Only score reports with business status "G" whose scheme syncs to supplier grades count.
        // auditgrade is aliased to evagrade so it fills the same history column as the grade entry
        // bills.
        scorptQFilter.and(new QFilter("bizstatus", "=", "G"));
        scorptQFilter.and(new QFilter("scheme.synsupgrade", "=", true)); //需要同步到供应商等级管理
        scorptQFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        scorptQFilter.and(new QFilter("createtime", "<=", today));
        return QueryServiceHelper.query("srm_scorerpt",
                "org,createtime,billno as source,datetimefrom,datetimeto,auditgrade as evagrade,category",
                new QFilter[]{scorptQFilter});
    }

}
