/*
 * Drives the edit form of the srm_aptitudeexam bill. It narrows basedata pickers, fills entries
 * from the chosen supplier, business type and aptitude standard configs, and switches fields
 * between the legacy flow and the new access-node flow. Supplier, category, material and
 * entry-type changes arrive through propertyChanged, which hands off to helpers that rewrite the
 * category entry, bank entry, node entry and the review entry entryentity1. Ending the process is
 * a chain: a successful doendprogress opens a modal reason dialog, and its close callback runs the
 * endprogress operation and refreshes the bill. Save and submit first purge invalid review rows
 * and, under the new flow, sort the node rows.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmSupplierGroup;
import kd.scm.srm.common.SrmBillListUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * 资质审查插件
 */
public class SrmAptitudeExamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Field key of the supplier basedata, shared by listener registration, the F7 filter branch
     * and the propertyChanged switch.
     */
    private static final String SUPPLIER = "supplier";
    private static final String TAXRATEID = "taxrateid";

    /**
     * Hooks every picker handled by beforeF7Select and the node grid's hyperlinks. Each basedata
     * field is registered only if the form layout contains it, so a field missing from the layout
     * is skipped without error.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierf7 = this.getControl(SUPPLIER);
        BasedataEdit group = this.getControl("group");
        BasedataEdit category = this.getControl("category");
        BasedataEdit entertype = this.getControl("entertype");
        BasedataEdit matirialField = this.getControl("material");
        BasedataEdit accessnodeField = this.getControl("accessnode");
        if (supplierf7 != null) {
            supplierf7.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (group != null) {
            group.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (category != null) {
            category.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (entertype != null) {
            entertype.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if(matirialField != null){
            matirialField.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if(accessnodeField != null){
            accessnodeField.addBeforeF7SelectListener(this::beforeF7Select);
        }
        // Hyperlink clicks from the node entry grid go to hyperLinkClick, which reacts only to its
        // nodestatus column.
        EntryGrid purSumGrid = (EntryGrid) getView().getControl(SrmConstant.ENTRY_NODE);
        purSumGrid.addHyperClickListener(this);
        // Adds a further before-F7 listener from SrmCommUtil on the supplier field, passing the
        // org field key alongside it.
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, SUPPLIER, "org");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // Copies the ispurorg and iscategory system switches onto the new bill header; a key
        // absent from the map sets the field to null.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        this.getModel().setValue("ispurorg", paraMap.get("ispurorg"));
        this.getModel().setValue("iscategory", paraMap.get("iscategory"));
        // Prefills the review entry from the org's aptitude standard configs once the new bill
        // exists.
        this.initEntryData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the reason dialog opened by doEndProgress carries this action id. Closing that
        // dialog without returning data leaves the bill untouched.
        if (StringUtils.equals("endprogress", actionId) && null != closedCallBackEvent.getReturnData()) {
            // The dialog's return value, converted to text, becomes the end reason passed to the
            // operation.
            String data = String.valueOf(closedCallBackEvent.getReturnData());
            DynamicObject dyo = getModel().getDataEntity(true);
            OperateOption option = OperateOption.create();
            // Options for the server operation are isStrict false, ishasright true and the reason
            // under endreason; the operation runs on this bill's primary key only.
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("endreason", data);
            OperationResult operationResult = OperationServiceHelper.executeOperate("endprogress", "srm_aptitudeexam", new Object[]{dyo.getPkValue()}, option);
            // The operation result goes to CommonUtil.check before the refresh operation reloads
            // the bill.
            CommonUtil.check(operationResult);
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 点击准入节点状态，打开该节点对应的相关单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        // Documents open only from the node-status column when its value is "1"; other columns and
        // other statuses are ignored.
        if ("nodestatus".equals(fieldName)) {
            EntryGrid grid = (EntryGrid) args.getSource();
            String value = (String) grid.getModel().getValue(fieldName);
            if ("1".equals(value)) {
                // The access node of the grid's current row supplies bizobject_id, which is used
                // as the form id of the related documents, while this bill's primary key
                // identifies the source.
                DynamicObject accesscode = (DynamicObject) grid.getModel().getValue("accessnode");
                String number = accesscode.getString("bizobject_id");
                Object billId = getModel().getDataEntity().getPkValue();
                this.openBill(String.valueOf(billId), number);
            }
        }
    }

    /**
     * Opens the documents of form pageKey that are linked to this bill. Exactly one match opens
     * that bill read-only in a new tab; any other count, including zero, opens a list filtered to
     * the matched ids, e.g. ids 5 and 8 give the filter id in [5, 8]. A null result opens nothing.
     */
    private void openBill(String billId, String pageKey) {
        DynamicObjectCollection dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");
        if (dyn != null) {
            if (dyn.size() == 1) {
                Long id = dyn.get(0).getLong("id");
                OpenFormUtil.openBillPage(this.getView(), pageKey, id, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
            } else {
                List<Long> idList = new ArrayList<>(16);
                for (DynamicObject billData : dyn) {
                    // Ids are read as strings and parsed, so each id value must be numeric text.
                    idList.add(Long.parseLong(billData.getString("id")));
                }
                QFilter qf = new QFilter("id", "in", idList);
                OpenFormUtil.openListPage(this.getView(), pageKey, ShowType.MainNewTabPage, null, qf, null);
            }
        }
    }

    /**
     * Adds list filters to the picker that is about to open, chosen by the field key; keys with no
     * branch leave the picker unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (SUPPLIER.equals(fieldKey)) {
            // 过滤黑名单中的供应商数据
            QFilter supFilter = new QFilter("auditstatus", "in", "C");
            // Audited blacklist entries (auditstatus C) are matched to suppliers by name, not by
            // id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_blackenterprise", "id,name", new QFilter[]{supFilter});
            if (Objects.isNull(dynamicObjects)) {
                return;
            }
            // Blank names are dropped, and if no names remain no filter is added. For example,
            // blacklist names A and B give the filter name not in [A, B].
            List<String> sname = dynamicObjects.stream().map(x -> x.getString("name")).filter(key -> StringUtils.isNotBlank(key)).collect(Collectors.toList());
            if (Objects.nonNull(sname) && sname.size() > 0) {
                QFilter filter = new QFilter("name", "not in", sname);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        } else if ("group".equals(fieldKey)) {
            DynamicObject aptitudeBill = getModel().getDataEntity();
            DynamicObject purorg = aptitudeBill.getDynamicObject("org");
            // Supplier-group filtering is handed to SrmSupplierGroup with the bill org's id, or
            // with null when no org is chosen yet.
            SrmSupplierGroup.beforeF7Select(beforeF7SelectEvent, purorg == null ? null : purorg.getLong("id"));
        } else if ("category".equals(fieldKey)) {
            // 增加物料标准过滤
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            // The level filter applies only when the org is in category mode and a level is
            // configured; otherwise only the standard filter from the previous step holds.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (!SrmCategoryConfigUtil.isCategory(org)) {
                return;
            }
            String level = SrmCategoryConfigUtil.getCategoryLeve(org);
            if (level == null || level.equals("")) {
                return;
            }
            // The configured level arrives as text and is compared as an integer, e.g. "2" becomes
            // level = 2.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("level", "=", Integer.valueOf(level)));
        } else if ("entertype".equals(fieldKey)) {
            QFilter filter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("material".equals(fieldKey)) {
            // 增加物料标准过滤
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            // Unlike the category branch, this branch does not call isCategory; it acts whenever
            // the org's level is non-empty numeric text.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            String level = SrmCategoryConfigUtil.getCategoryLeve(org);
            if (!StringUtils.isNotEmpty(level) || !StringUtils.isNumeric(level)) {
                return;
            }
            // Materials are restricted to those whose group sits at that level. For example, level
            // "2" with groups 11 and 12 at that level yields group.id in [11, 12]; if no groups
            // sit at the level, no filter is added.
            DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "id", new QFilter[]{new QFilter("level", "=", Integer.parseInt(level))});
            if (CollectionUtils.isEmpty(groups)) {
                return;
            }
            List<Long> ids = groups.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("group.id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("accessnode".equals(fieldKey)){
            // Excludes nodes already present in the node entry, so each access node can be picked
            // only once per bill. Rows with an empty node are skipped, and an empty entry adds no
            // filter.
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection dyns = billObj.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
            if(dyns == null || dyns.isEmpty()){
                return;
            }
            List<Long> nodeIds = new ArrayList<>(dyns.size());
            DynamicObject temp;
            for(DynamicObject dyn : dyns){
                temp = dyn.getDynamicObject("accessnode");
                if(temp == null){
                    continue;
                }
                nodeIds.add(temp.getLong("id"));
            }
            if(nodeIds.isEmpty()){
                return;
            }
            showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("id", "not in", nodeIds);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For type "1" the org and the category of every existing row are enabled; other types
        // leave their enable state as it is.
        if (this.getModel().getValue("type").equals("1")) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"org"});
            DynamicObjectCollection entrycate = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entrycate.size(); i++)   //先全部设为true，默认都是按单据行来审核
            {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"category"});
            }
        }
        // 设置评审历史记录表头是否存在必填标签
        this.setMetaEntryFieldEditIsMustInput("entryentity1", "issatisfied");

        //开启新准入流程，则隐藏原准入流程字段；新准入流程按ischgflow控制准入节点按钮的显示和节点的编辑
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        // ischgflow comes from the business type, copied in the entertype change. Under the new
        // flow it decides whether the node toolbar shows and whether node rows can be edited.
        boolean ischgflow = this.getModel().getDataEntity(true).getBoolean("ischgflow");
        if (enableNewAccessFlow) {
            // New flow: the legacy step flags and their has-fields are hidden, while the node
            // panel and auto-push are shown.
            this.getView().setVisible(Boolean.FALSE, new String[]{"isscene", "issample", "ismaterial", "isapprove"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"ispurorg", "iscategory", "hasscene", "hassample", "hasmaterial", "hasapprove"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"pl_accessnode", "isautopush"});
            this.getView().setVisible(ischgflow, new String[]{"bar_accesssnode"});
            // Each existing node row gets its accessnode cell enabled or locked by ischgflow; rows
            // added later are not covered by this loop.
            int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(SrmConstant.ENTRY_NODE).getRowCount();
            for(int rowindex = 0; rowindex < size;rowindex++){
                this.getView().setEnable(ischgflow, rowindex, new String[]{"accessnode"});
            }
        } else {
            // Legacy flow shows the step flags again and hides the node panel; the node toolbar
            // and the row enable states are not touched here.
            this.getView().setVisible(Boolean.TRUE, new String[]{"isscene", "issample", "ismaterial", "isapprove"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"ispurorg", "iscategory", "hasscene", "hassample", "hasmaterial", "hasapprove"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"pl_accessnode", "isautopush"});
        }


    }

    private void setEntryEntityEnable() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Row index of the first change; only the entry-field cases below use it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        String propertyName = args.getProperty().getName();
        String categorytype = "";
        long categoryId;
        switch (propertyName) {
            case SUPPLIER:
                // Order matters here. Bank rows and the group lock come first, then updateType
                // rebuilds the category entry. The status pass after it overwrites the default
                // status "9" that updateType writes on copied rows with the statuses looked up for
                // this supplier and org.
                this.setBillEntryFromSupplier();
                this.updateType();
                updateAllEntryOrgAndCategoryStatus();
                this.getView().updateView();
                break;
            case "category": {
                // For a category row (type B) the org and category statuses are recomputed for the
                // new category; material rows (type A) keep the statuses set by the material
                // branch.
                categoryId = SrmCommonUtil.getPkValue(args.getChangeSet()[0].getDataEntity().getDynamicObject("category"));
                categorytype = this.getModel().getEntryRowEntity("entryentity", rowIndex).getString("categorytype");
                if (categorytype.equals("B")) {
                    updateOrgAndCategoryOrMaterialStatus("B", rowIndex, categoryId);
                }
                DynamicObjectCollection entrydyos = this.getModel().getEntryEntity("entryentity");
                DynamicObject changedrow = entrydyos.get(args.getChangeSet()[0].getRowIndex());
                DynamicObjectCollection targetentrydyos = this.getModel().getEntryEntity("entryentity1");
                DynamicObject catedyo = changedrow.getDynamicObject("category");
                // Entry fields are aliased to plain names, so each query row pairs one config
                // header with one of its entry rows.
                String selectfiled = "evafactorconfig,assesscontent,entryentity.category category,entryentity.target target,entryentity.categorynote categorynote";
                // A bill without an org reads as org 0, which owns no configs.
                long orgid = SrmCommonUtil.getPkValue((DynamicObject) this.getModel().getValue("org"));
                DynamicObjectCollection pbdaptitudestdconfigs = QueryServiceHelper.query("pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id", "=", Long.valueOf(orgid)).and(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")))});
                // Keys of the review rows already present, built by joining config id and category
                // id, e.g. config 100 with category 200 gives "100200".
                Set<String> ketSet = new HashSet<>(16);
                for (DynamicObject row : targetentrydyos) {
                    String key = (row.getString("evafactorconfig.id") + row.getString("examcategory.id"));
                    ketSet.add(key);
                }
                // Counts only the rows actually queued, so the setter's rows stay numbered without
                // gaps from 0.
                int rowindex = 0;
                TableValueSetter vs = new TableValueSetter(new String[0]);
                for (DynamicObject pbdaptitudestdconfig : pbdaptitudestdconfigs) {
                    long category = pbdaptitudestdconfig.getLong("category");

                    // Rows with category 0 do not depend on a category and are left to
                    // initEntryData. Only rows for the newly chosen category are queued here, and
                    // rows whose key is already present are skipped, so picking the same category
                    // again adds no duplicates.
                    if (category != 0 && (catedyo != null && catedyo.getString("id").equals(pbdaptitudestdconfig.getString("category")))) {
                        String key = (pbdaptitudestdconfig.getString("evafactorconfig")) + pbdaptitudestdconfig.getString("category");
                        if(ketSet.contains(key)){
                            continue;
                        }
                        vs.set("evafactorconfig", pbdaptitudestdconfig.getLong("evafactorconfig"), rowindex);
                        vs.set("assesscontent", pbdaptitudestdconfig.getString("assesscontent"), rowindex);
                        vs.set("examcategory", category, rowindex);
                        vs.set("target", pbdaptitudestdconfig.getString("target"), rowindex);
                        vs.set("examremark", pbdaptitudestdconfig.getString("categorynote"), rowindex);
                        rowindex++;
                    }
                }
                // The batch insert runs between beginInit and endInit, and then only the review
                // grid is redrawn; an empty setter still goes through this path.
                this.getModel().beginInit();
                AbstractFormDataModel modelvs = (AbstractFormDataModel) this.getModel();
                modelvs.batchCreateNewEntryRow("entryentity1", vs);
                this.getModel().endInit();
                getView().updateView("entryentity1");
                break;
            }
            case "taxrateid":
                // Clearing the tax rate also clears the stored rate value.
                if (Objects.isNull(getModel().getValue("taxrateid"))) {
                    getModel().setValue("taxrate", null);
                }
                break;
            case "categorytype":
                // A row whose type is cleared loses both its category and its material.
                categorytype = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex).getString("categorytype");
                if (StringUtils.isBlank(categorytype)) {
                    getModel().setValue("category", null, rowIndex);
                    getModel().setValue("material", null, rowIndex);
                }
                break;
            case "material":
                DynamicObject materialObj = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObject("material");
                if (materialObj != null) {
                    Long materialId = materialObj.getLong("id");
                    // Finds the material's group under the material group standard numbered
                    // JBFLBZ; the row is set to type A whether or not a group is found.
                    DynamicObject materialDyo = QueryServiceHelper.queryOne("bd_materialgroupdetail", "group.id", new QFilter[]{new QFilter("standard.number", "=", "JBFLBZ"), new QFilter("material.id", "=", materialId)});
                    getModel().setValue("categorytype", "A", rowIndex);
                    if (materialDyo != null) {
                        Long groupId = materialDyo.getLong("group.id");
                        DynamicObject mateGroup = BusinessDataServiceHelper.loadSingle("bd_materialgroup", "fullname,masterid,name,number", new QFilter[]{new QFilter("id", "=", groupId)});
                        // Setting the category here raises this method's category case for the
                        // same row, which appends matching review rows; the status update there is
                        // skipped because the row type is already A.
                        getModel().setValue("category", mateGroup, rowIndex);
                    }
                    // Statuses are then computed from the material id, not from the group id.
                    updateOrgAndCategoryOrMaterialStatus("A", rowIndex, materialId);
                }else{
                    // Clearing the material also clears the category that was derived from it.
                    getModel().setValue("category", null, rowIndex);
                }
                break;
            case "entertype":
                IDataModel model = this.getModel();
                DynamicObject billObj = this.getModel().getDataEntity(true);
                DynamicObject entertype = billObj.getDynamicObject("entertype");
                // Removing the entry type removes all node rows.
                if (entertype == null) {
                    model.deleteEntryData(SrmConstant.ENTRY_NODE);
                }else{
                    boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
                    // The step flags and ischgflow are copied from the chosen business type.
                    DynamicObject info = BusinessDataServiceHelper.loadSingle("srm_biztype", "ischgflow,isaptitude,isscene,issample,ismaterial,isapprove,entryentity.accessnode", new QFilter[]{new QFilter("id", "=", entertype.getLong("id"))});
                    model.setValue("ischgflow", info.getBoolean("ischgflow"));
                    model.setValue("isscene", info.getBoolean("isscene"));
                    model.setValue("issample", info.getBoolean("issample"));
                    model.setValue("ismaterial", info.getBoolean("ismaterial"));
                    model.setValue("isapprove", info.getBoolean("isapprove"));
                    model.setValue("entertype", entertype.getLong("id"));
                    // Under the new flow the node entry is rebuilt from the type's node list in
                    // its order, leaving out any node whose business object is srm_aptitudeexam
                    // itself. For example, nodes X, Y and Z, where X points at srm_aptitudeexam,
                    // yield rows for Y and Z only.
                    if (enableNewAccessFlow) {
                        DynamicObjectCollection accessnodes = info.getDynamicObjectCollection("entryentity");
                        model.deleteEntryData(SrmConstant.ENTRY_NODE);
                        DynamicObject node;
                        String number;
                        TableValueSetter vs = new TableValueSetter(new String[0]);
                        int rowindex =0;
                        for(DynamicObject dyn : accessnodes){
                            node = dyn.getDynamicObject("accessnode");
                            number = node.getString("bizobject_id");
                            if("srm_aptitudeexam".equals(number)){
                                continue;
                            }
                            vs.set("accessnode",node.getLong("id"),rowindex);
                            rowindex++;
                        }
                        AbstractFormDataModel modelvs = (AbstractFormDataModel) model;
                        modelvs.batchCreateNewEntryRow("entry_node", vs);
                    }
                }
                // A full view refresh shows the copied flags and the rebuilt node rows.
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 设置评审历史记录表头是否存在必填标签
        this.setMetaEntryFieldEditIsMustInput("entryentity1", "issatisfied");
        // A successful doendprogress only opens the reason dialog; the endprogress operation
        // itself runs later in closedCallBack.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("doendprogress") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.doEndProgress();
        }
    }

    /**
     * The callback id "endprogress" must match the check in closedCallBack, or the returned reason
     * is never used.
     */
    private void doEndProgress() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_endprogresscomf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "endprogress"));
        this.getView().showForm(param);
    }

    /**
     * Derives the bill type and the category rows from the supplier. With a certification
     * application the type is "0" and categories come from that application. Without one the
     * category entry is emptied and the type follows the supplier's regtype: "0" stays "0" and
     * anything else becomes "1". When no supplier is chosen, nothing changes.
     */
    private void updateType() {
        DynamicObject supplier = getModel().getDataEntity(true).getDynamicObject("supplier");
        if(supplier != null){
            DynamicObject certifiapply = supplier.getDynamicObject("certifiapply");
            String regtype = supplier.getString("regtype");
            DynamicObjectCollection curcateentry = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (certifiapply != null) {
                getModel().setValue("type", "0");  //认证类型
                getModel().setValue("certifiapply_id", supplier.getDynamicObject("certifiapply").getLong("id"));
                String billno = certifiapply.getString("number");
                // The application bill is found by a billno equal to the certifiapply number.
                DynamicObject certifiapplybill = BusinessDataServiceHelper.loadSingle("srm_certificationapply", "category,material,categorytype", new QFilter[]{new QFilter("billno", "=", billno)});
                DynamicObjectCollection cateentry = certifiapplybill.getDynamicObjectCollection("categoryentity");
                // Both the category entry and the review entry are emptied before refilling, so
                // rows from a previously chosen supplier do not carry over.
                curcateentry.clear();
                getModel().getDataEntity().getDynamicObjectCollection("entryentity1").clear();
                String suppliernumber =  getModel().getDataEntity(true).getString("supplier.number");
                // Re-reads the supplier's audit status by its number for the check below.
                DynamicObject dyo = QueryServiceHelper.queryOne("srm_supplier", "auditstatus", new QFilter[]{new QFilter("number", "=", suppliernumber)});
                String auditstatus = dyo.getString("auditstatus");
                String type = getModel().getDataEntity(true).getString("type");
                if(!auditstatus.equals("Z")){ //未注册的供应商不用重新填充已有品类
                    if("0".equals(type)||"0".equals(regtype) ){//已认证或者已登记才全部填充认证品类
                        // Each application category row becomes a bill row with its category, type
                        // and material, statuses "9" and isenter "1".
                        for (DynamicObject caterow : cateentry) {
                            DynamicObject currow = curcateentry.addNew();
                            currow.set("category", caterow.getDynamicObject("category"));
                            currow.set("orgstatus", "9");   //准入状态 默认准入
                            currow.set("categorytype", caterow.getString("categorytype"));//类型
                            currow.set("material", caterow.getDynamicObject("material"));
                            currow.set("categorystatus", "9");
                            currow.set("isenter", "1");
                        }
                    }
                }
                getView().updateView();
            } else {
                curcateentry.clear();
                getModel().setValue("type", "0".equals(regtype) ? "0" : "1");
                getModel().setValue("certifiapply", null);
            }

        }
    }

    /**
     * Recomputes statuses for every category-entry row: type B rows by category id, type A rows by
     * material id. Rows with no type, another type, or an empty key field are left as they are.
     */
    private void updateAllEntryOrgAndCategoryStatus() {
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject dyn = getModel().getEntryRowEntity("entryentity", i);
            if (dyn != null) {
                DynamicObject category = dyn.getDynamicObject("category");
                DynamicObject material = dyn.getDynamicObject("material");
                String categorytype = dyn.getString("categorytype");
                if (categorytype != null) {
                    if (categorytype.equals("B")) {
                        if (category != null) {
                            updateOrgAndCategoryOrMaterialStatus("B", i, (Long) category.getPkValue());
                        }
                    } else {
                        if (material != null && categorytype.equals("A")) {
                            updateOrgAndCategoryOrMaterialStatus("A", i, (Long) material.getPkValue());
                        }
                    }
                }
            }
        }
    }


    /**
     * @param type           品类：B  物料：A
     * @param currentRow
     * @param categoryOrMaterialId
     */
    private void updateOrgAndCategoryOrMaterialStatus(String type, int currentRow, long categoryOrMaterialId) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        long orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));
        //更新准入状态
        DynamicObject orgObj = SrmCategoryLibUtil.querySupplierCategory(supplierId, orgId, 0L);
        // The org-level admission record is looked up with category id 0. If none is found the row
        // is marked ONGOING; otherwise its audit status is copied.
        if (orgObj == null) {
            this.getModel().setValue("orgstatus", SrmCategoryEnum.ONGOING.getVal(), currentRow);
        } else {
            this.getModel().setValue("orgstatus", orgObj.get("auditstatus"), currentRow);
        }
        //更新品类/物料状态
        DynamicObject obj = SrmCategoryLibUtil.querySupplierCategoryOrMaterial(supplierId, orgId, categoryOrMaterialId, type);
        // The category-level or material-level record sets categorystatus. isenter becomes 1 when
        // there is no record or the record is QUITED or INVALID, and 0 for any other existing
        // status.
        if (obj == null) {
            this.getModel().setValue("categorystatus", SrmCategoryEnum.ONGOING.getVal(), currentRow);
            this.getModel().setValue("isenter", 1, currentRow);
        } else {
            String auditStatus = obj.getString("auditstatus");
            this.getModel().setValue("categorystatus", auditStatus, currentRow);
            if (SrmCategoryEnum.QUITED.getVal().equals(auditStatus) || SrmCategoryEnum.INVALID.getVal().equals(auditStatus)) {
                this.getModel().setValue("isenter", 1, currentRow);
            } else {
                this.getModel().setValue("isenter", 0, currentRow);
            }
        }
    }


    public void beforePropertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getNewValue();
    }

    // 从单据的供应商带出对应的银行信息到银行信息页签
    private void setBillEntryFromSupplier() {
        // Does nothing when no supplier is chosen or the supplier cannot be loaded, leaving the
        // group enable state and the bank rows as they were.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject(SUPPLIER));
        if (supplierId == 0)
            return;
        DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
        if (supplierObj == null)
            return;
        Long groupId = supplierObj.getLong("group_id");
        //已生效 待审批 不可变更
        String auditstatus = supplierObj.getString("auditstatus");
        // The supplier group is locked once the supplier has a group and its audit status is
        // SUCCESS, APTITUDE or UNAPROVE; otherwise it stays editable.
        if (groupId != null && groupId != 0 && (SrmSupplierStatusEnum.SUCCESS.getValue().equals(auditstatus) || SrmSupplierStatusEnum.APTITUDE.getValue().equals(auditstatus) || SrmSupplierStatusEnum.UNAPROVE.getValue().equals(auditstatus))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"group"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"group"});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        model.setValue("bizpartner", supplierObj.getLong("bizpartner_id"));
        // Bank rows are always cleared first, so a supplier with no bank accounts leaves the entry
        // empty.
        model.deleteEntryData("entry_bank");
        DynamicObjectCollection bankEntries = supplierObj.getDynamicObjectCollection("entry_bank");
        if (bankEntries == null || bankEntries.size() == 0) return;
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < bankEntries.size(); i++) {
            DynamicObject entry = bankEntries.get(i);
            String accounttype = entry.getString("accounttype");
            String account = entry.getString("account");
            String accountname = entry.getString("accountname");
            DynamicObject bank = entry.getDynamicObject("bank");
            DynamicObject curr = entry.getDynamicObject("acccurr");
            boolean isdefault = entry.getBoolean("isdefault");
            String banknote = entry.getString("banknote");
            // seq starts at 1, e.g. the third account gets seq 3. Bank and currency are set by id
            // only when present.
            vs.set("seq", i + 1, i);
            vs.set("accounttype", accounttype, i);
            vs.set("account", account, i);
            vs.set("accountname", accountname, i);
            if (bank != null) {
                vs.set("bank", bank.getLong("id"), i);
            }
            if (curr != null) {
                vs.set("acccurr", curr.getLong("id"), i);
            }
            vs.set("isdefault", isdefault, i);
            vs.set("banknote", banknote, i);
        }
        model.batchCreateNewEntryRow("entry_bank", vs);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Before save or submit under the new flow, node rows are reordered by AccessNodeUtil and
        // the view is redrawn, so the screen shows the order that gets saved.
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow && ("save".equals(operateKey) || "submit".equals(operateKey))){
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            AccessNodeUtil.sortAccessNode(dynamicObject, SrmConstant.ENTRY_NODE, false);
            this.getView().updateView();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // The save and submit toolbar buttons purge invalid review rows before their operation
        // runs; a save started another way skips this cleanup.
        switch (key) {
            case "bar_save":
            case "barsubmit":
                deleteInvalidRows();
                break;
            case "bar_supinfo":
                // Opens the supplier read-only in the srm_supplierreg form, keyed by the
                // supplier's primary key; without a supplier only a tip is shown.
                DynamicObject supplier = getModel().getDataEntity().getDynamicObject("supplier");
                if (supplier == null) {
                    getView().showTipNotification(ResManager.loadKDString("请填写“供应商”后再进行查询。", "SrmAptitudeExamEdit_0", "scm-srm-formplugin", new Object[0]));
                    break;
                } else {
                    OpenFormUtil.openBillPage(getView(), "srm_supplierreg", supplier.getPkValue(), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Runs only in category mode. It removes review rows that lack an exam category or a config,
     * and any later row that repeats an earlier category-plus-config key, keeping the first. For
     * example, rows (cat 5, cfg 7), (cat 5, cfg 7) and (no category) delete indices 1 and 2.
     */
    private void deleteInvalidRows() {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (!SrmCategoryConfigUtil.isCategory(org)) {
            return;
        }
        IEntryOperate entryOp = this.getModel();
        DynamicObjectCollection targetrows = this.getModel().getEntryEntity("entryentity1");
        // Capacity is twice the row count, e.g. 5 rows give 10, to limit rehashing.
        Set<String> isrepeatset = new HashSet<>(targetrows.size() << 1);
        List<Integer> delIndex = new ArrayList<>(10);
        for (int j = 0; j < targetrows.size(); j++) {
            DynamicObject targetrow = targetrows.get(j);
            if (targetrow.getDynamicObject("examcategory") == null || targetrow.getDynamicObject("evafactorconfig") == null) {
                delIndex.add(j);
            } else {
                //重复项处理
                String cateandevaconfig = targetrow.getDynamicObject("examcategory").getString("id") + targetrow.getDynamicObject("evafactorconfig").getString("id");
                if (isrepeatset.contains(cateandevaconfig) || StringUtils.isBlank(cateandevaconfig))
                    delIndex.add(j);
                else
                    isrepeatset.add(cateandevaconfig);
            }
        }
        // Indices are collected first and removed in one call, so deleting does not shift
        // positions that are still being scanned.
        int[] delRepeatIndexRows = new int[delIndex.size()];
        for (int j = 0; j < delIndex.size(); j++) {
            delRepeatIndexRows[j] = delIndex.get(j);
        }
        entryOp.deleteEntryRows("entryentity1", delRepeatIndexRows);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    /**
     * Prefills the review entry from the org's enabled, audited aptitude configs. Outside category
     * mode it adds category-independent rows, but only when the review entry is empty. In category
     * mode it acts only for type "0": it locks the org and the row categories and adds config rows
     * that match the bill's categories.
     */
    private void initEntryData() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (!SrmCategoryConfigUtil.isCategory(org)) {
            if (Objects.nonNull(org)) {
                Long orgid = org.getLong("id");
                String selectfiled = "evafactorconfig,assesscontent,entryentity.category,entryentity.target,entryentity.categorynote";
                DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id", "=", orgid).and(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")))});
                DynamicObjectCollection entrycolls = this.getModel().getEntryEntity("entryentity1");
                if (entrycolls.size() != 0) {  // 有数据的情况下基本就不用重复获得了，可以进行手动编辑了
                    return;
                }
                TableValueSetter vs = new TableValueSetter(new String[0]);
                int rowindex = 0;

                for (DynamicObject dyo : dyos) {

                    DynamicObjectCollection entrydyos = dyo.getDynamicObjectCollection("entryentity");
                    // Only a config's first entry row is examined. Configs without entries are
                    // skipped, and a config whose first row has no category yields a review row
                    // with that row's target and note. For example, configs whose first rows have
                    // categories 0, 9 and 0 give two review rows.
                    if (entrydyos.size() == 0) continue;
                    DynamicObject entrydyo = entrydyos.get(0);
                    if (0L == entrydyo.getLong("category.id")) {
                        vs.set("evafactorconfig_id", dyo.getLong("evafactorconfig.id"), rowindex);
                        vs.set("assesscontent", dyo.getString("assesscontent"), rowindex);
                        vs.set("target", entrydyo.getString("target"), rowindex);
                        vs.set("examremark", entrydyo.getString("categorynote"), rowindex);
                        rowindex++;
                    }
                }
                // Same init-mode batch insert as in the category change, followed by a redraw of
                // the review grid.
                this.getModel().beginInit();
                AbstractFormDataModel modelvs = (AbstractFormDataModel) this.getModel();
                modelvs.batchCreateNewEntryRow("entryentity1", vs);
                this.getModel().endInit();
                this.getView().updateView("entryentity1");
            }

        } else {
            //带出方案
            if (this.getModel().getValue("type").equals("0")) //已认证类型
            {
                // Type "0" locks the org and the category of every existing row.
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
                DynamicObjectCollection entrycate = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entrycate.size(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"category"});
                }
                if (Objects.nonNull(org)) {
                    Long orgid = org.getLong("id");
                    String selectfiled = "evafactorconfig,assesscontent,category,target,categorynote";
                    DynamicObject[] pbdaptitudestdconfigs = BusinessDataServiceHelper.load("pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id", "=", orgid).and(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")))});
                    DynamicObjectCollection entrydyos = this.getModel().getEntryEntity("entryentity");
                    Set<String> entrycateidset = new HashSet<>(entrydyos.size() << 1);
                    DynamicObjectCollection targetentrydyos = this.getModel().getEntryEntity("entryentity1");
                    // Fills only when the bill has category rows and no review rows yet, so a bill
                    // that already holds review rows is never refilled.
                    if (entrydyos.size() != 0 && targetentrydyos.size() == 0) {//不为空的情况下才开始赋值
                        DynamicObject category;
                        for (DynamicObject entrydyo : entrydyos) {
                            category = entrydyo.getDynamicObject("category");
                            if (category != null) {
                                entrycateidset.add(category.getString("id"));
                            }
                        }
                        DynamicObjectCollection configcolls;
                        DynamicObject newcate;
                        for (DynamicObject pbdaptitudestdconfig : pbdaptitudestdconfigs) {
                            configcolls = pbdaptitudestdconfig.getDynamicObjectCollection("entryentity");
                            // Each config entry row whose category is among the bill's categories
                            // becomes a review row. It carries the config's factor and content
                            // plus that entry row's category, target and note. For example, bill
                            // categories {3, 4} with config rows for 3 and 5 add one row, for 3.
                            for (DynamicObject entryrow : configcolls) {
                                category = entryrow.getDynamicObject("category");
                                if (category != null) {
                                    if (entrycateidset.contains(category.getString("id"))) {
                                        newcate = targetentrydyos.addNew();
                                        newcate.set("evafactorconfig", pbdaptitudestdconfig.getDynamicObject("evafactorconfig"));
                                        newcate.set("assesscontent", pbdaptitudestdconfig.getString("assesscontent"));
                                        newcate.set("examcategory", entryrow.getDynamicObject("category"));
                                        newcate.set("target", entryrow.getString("target"));
                                        newcate.set("examremark", entryrow.getString("categorynote"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 设置指定单据体的指定字段编辑是否为必填标签
    private void setMetaEntryFieldEditIsMustInput(String entryName, String... FieldName) {

        if (FieldName == null) return;
        // Marks each named field as must-input exactly when the entry has rows: 0 rows clear the
        // marker, and 1 or more set it. Each name must match a field edit on the form.
        int size = getModel().getDataEntity(true).getDynamicObjectCollection(entryName).getRowCount();
        boolean flag = false;
        if (size != 0) {
            flag = true;
        }
        for (int i = 0; i < FieldName.length; i++) {
            FieldEdit fieldEdit = this.getControl(FieldName[i]);
            fieldEdit.setMustInput(flag);
        }
    }
}
