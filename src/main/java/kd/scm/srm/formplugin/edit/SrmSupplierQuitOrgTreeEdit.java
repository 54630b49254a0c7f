/*
 * Backs the supplier-quit form, where the user picks the business areas a supplier leaves. Once
 * both an org and a supplier are set, it builds a multi-select tree of the orgs where the supplier
 * is in use and nests each org under its nearest used superior in the supplier's control view.
 * Tree checks are written as comma-joined ids into checknodeids and checknodeids_tag. The tag is
 * read back to re-check nodes and to keep those orgs in the tree when it is rebuilt. It also
 * limits the scope combo to partial quit, or to partial plus whole quit for the root org or an
 * eligible creator org, and a system parameter decides whether the entry rows or the tree is
 * cleared.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 供应商退出-选择退出业务区域
 *
 */
public class SrmSupplierQuitOrgTreeEdit extends AbstractBillPlugIn implements TreeNodeCheckListener {

    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * Computed once per plugin instance, during construction, so every getParentOrgId call on this
     * form walks the same org view.
     */
    private final String ORG_VIEWNUMBER = getViewNumber();

    private String getViewNumber(){
        // Looks up the control view configured for bd_supplier; when no bd_basedataview row
        // matches, the fixed fallback "16" is used.
        DynamicObject bd_basedataview = QueryServiceHelper.queryOne("bd_basedataview", "basedata.name,basedata.number,ctrlview.number,ctrlview.name",
                new QFilter[]{new QFilter("basedata.number", "=", "bd_supplier")});
        if(bd_basedataview!=null) {
            return bd_basedataview.getString("ctrlview.number");
        }
        return "16";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes check and uncheck events of the tree to treeNodeCheck, which keeps
        // checknodeids_tag current for later rebuilds.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Both cases work the same way: the changed side comes from the change set and the other
        // side from the data entity. If either id is zero or the new value is null, the tree is
        // emptied and the scope combo drops to partial quit only.
        switch (key) {
            case "org": {
                long supplierId = this.getModel().getDataEntity().getLong("supplier.id");
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    long orgId = newValue.getLong("id");
                    if (orgId != 0 && supplierId != 0) {
                        this.initTree(orgId, supplierId);
                        this.initQuitScope(orgId, supplierId);
                    } else {
                        this.clearTree();
                        this.clearQuitScope();
                    }
                } else {
                    this.clearTree();
                    this.clearQuitScope();
                }
            }
            break;
            case "supplier": {
                long orgId = this.getModel().getDataEntity().getLong("org.id");
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    long supplierId = newValue.getLong("id");
                    if (orgId != 0 && supplierId != 0) {
                        this.initTree(orgId, supplierId);
                        this.initQuitScope(orgId, supplierId);
                    } else {
                        this.clearTree();
                        this.clearQuitScope();
                    }
                } else {
                    this.clearTree();
                    this.clearQuitScope();
                }
            }
            break;
            default:break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the tree from the saved org and supplier. The scope combo is set later, in
        // afterBindData.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long orgId = dataEntity.getLong("org.id");
        long supplierId = dataEntity.getLong("supplier.id");
        if(orgId != 0 && supplierId != 0) {
            this.initTree(orgId, supplierId);
        }else{
            this.clearTree();
        }
        // This runs after the tree is built, so unless the parameter is "B" the tree just built is
        // cleared again.
        this.initQuitEntryAndTree();
    }

    private void initQuitEntryAndTree(){
        // Only the value "B" hides pl_org, shows flexpanelap2 and clears the entry rows. Any other
        // value, or null, does the reverse and clears the tree.
        Object supmanagerparam = ParamUtil.getParamObj("XV1IC150UR4", "supmanagerparam");
        if (supmanagerparam!=null && "B".equals(supmanagerparam.toString())) {
            this.getView().setVisible(false, new String[]{"pl_org"});
            this.getView().setVisible(true, new String[]{"flexpanelap2"});
            this.clearEntry();
        } else {
            this.getView().setVisible(true, new String[]{"pl_org"});
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            this.clearTree();
        }

    }

    /**
     * All contributing org ids must be in usedSupOrgSet before nodes are built, because
     * getParentOrgId only stops at superiors found in that set. Superiors outside it are skipped,
     * so the tree shows used orgs only.
     */
    private void initTree(Long rootId, Long supplierId) {
        this.clearTree();
        // 1.获取注册具有数据权限组织
        List<Long> bd_supplier_orgIds = BaseDataServiceHelper.getCreateOrgList("bd_supplier", "0efa1992000000ac");

        // 当前组织是否为供应商创建组织
        boolean isCu = bd_supplier_orgIds.contains(rootId);
        Set<Long> usedSupOrgSet = new HashSet<>(16);
        // 已使用注册业务范围中的组织
        this.getCategoryLibOrg(usedSupOrgSet, supplierId);
        // 若当前组织是注册组织
        if (isCu) {
            // 已使用认证业务范围/权属中的组织
            this.getQualifyHouseOrg(usedSupOrgSet, supplierId);
        }
        // 已选择退出的组织
        this.getSelectedOrg(usedSupOrgSet);
        // 当前组织
        usedSupOrgSet.add(rootId);
        // Only ids that have a bos_org row get a node. The root node is taken from that map by
        // rootId.
        Map<Long, TreeNode> treeNodeMap = this.buildTreeNode(usedSupOrgSet);
        TreeNode root = treeNodeMap.get(rootId);
        // Only nodes linked under the root node reach the view, because just the root is added to
        // the tree control.
        this.buildTree(treeNodeMap, usedSupOrgSet);

        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        treeView.addNode(root);
        treeView.setRootVisible(true);
        // 展开全部树节点
        for (long nodeId: usedSupOrgSet) {
            treeView.expand(String.valueOf(nodeId));
        }
        // 默认勾选节点
        String checknodeids_tag = this.getModel().getDataEntity().getString("checknodeids_tag");
        if (StringUtils.isNotBlank(checknodeids_tag)) {
            String[] checkNodeIds = checknodeids_tag.split(",");
            List<TreeNode> checkTreeNodes = new ArrayList<>(10);
            for (String checkNodeId : checkNodeIds) {
                // Only the id matters here; parent id and text are left empty because the nodes
                // serve just to tell the control which ids to check.
                checkTreeNodes.add(new TreeNode("", checkNodeId, ""));
            }
            treeView.checkNodesWithoutChild(checkTreeNodes);
        }
    }

    /**
     * 已使用的 供应商注册-注册业务范围
     *
     * @param usedSupOrgSet 已使用注册业务范围中的组织
     * @param supplierId    供应商id
     */
    private void getCategoryLibOrg(Set<Long> usedSupOrgSet, Long supplierId) {
        // Starts from an always-true filter so the conditions can be chained with and(). Only rows
        // of this supplier with auditstatus "1" count.
        QFilter qf = QFilter.of("1=1");
        qf.and("supplier.id", "=", supplierId);
        qf.and("auditstatus", "=", "1");
        DynamicObjectCollection srm_supcategory = QueryServiceHelper.query("srm_supcategory", "org", new QFilter[]{qf});
        for (DynamicObject data : srm_supcategory) {
            long org = data.getLong("org");
            usedSupOrgSet.add(org);
        }
    }

    /**
     * 已使用的 供应商注册-认证业务范围/权属
     *
     * @param usedSupOrgSet 已使用认证业务范围/权属中的组织
     * @param supplierId    供应商id
     */
    private void getQualifyHouseOrg(Set<Long> usedSupOrgSet, Long supplierId) {
        QFilter qf = QFilter.of("1=1");
        qf.and("srmsupplier.id", "=", supplierId);
        // Qualification records count only when their supplier_status is one of these three fixed
        // status ids.
        List<Long> supplierStatusList = new ArrayList<>(10);
        supplierStatusList.add(880835238786237440L);
        supplierStatusList.add(1899356501294748672L);
        supplierStatusList.add(880835462149703680L);
        qf.and("supplier_status.id", "in", supplierStatusList);
        DynamicObjectCollection srm_supplier_qualifyhouse = QueryServiceHelper.query("srm_supplier_qualifyhouse",
                "createorg", new QFilter[]{qf});
        for (DynamicObject data : srm_supplier_qualifyhouse) {
            long org = data.getLong("createorg");
            usedSupOrgSet.add(org);
        }
    }

    /**
     * 已选择的退出业务区域
     *
     * @param usedSupOrgSet 已使用组织
     */
    private void getSelectedOrg(Set<Long> usedSupOrgSet) {
        // 默认勾选节点
        String checknodeids_tag = this.getModel().getDataEntity().getString("checknodeids_tag");
        if (StringUtils.isNotBlank(checknodeids_tag)) {
            // The tag is the comma-joined id list that treeNodeCheck writes, so "101,205" adds 101
            // and 205. A non-numeric piece would make Long.parseLong throw NumberFormatException.
            String[] selectedNodeOrgIds = checknodeids_tag.split(",");
            for (String selectedNodeOrgId : selectedNodeOrgIds) {
                usedSupOrgSet.add(Long.parseLong(selectedNodeOrgId));
            }
        }
    }

    /**
     * 构建树节点
     *
     * @param usedSupOrgSet 已使用组织id
     */
    private Map<Long, TreeNode> buildTreeNode(Set<Long> usedSupOrgSet) {
        // A single bos_org query returns names for all ids at once. The map is keyed by Long so
        // buildTree can look up parents by org id.
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org","id,name",
                new QFilter[]{new QFilter("id", "in", usedSupOrgSet)});
        for (DynamicObject data : bos_org) {
            String id = data.getString("id");
            String name = data.getString("name");
            TreeNode treeNode = new TreeNode("", id, name);
            treeNodeMap.put(Long.parseLong(id), treeNode);
        }
        return treeNodeMap;
    }

    private void buildTree(Map<Long, TreeNode> treeNodeMap, Set<Long> usedSupOrgSet) {
        // Each node's own id is taken out of the set during its parent lookup and put back
        // afterwards, so the set is unchanged for the next entry. For example, with set {1,5,9},
        // if 9's superior is 7 (not in the set) and 7's superior is 5, node 9 becomes a child of
        // 5.
        for (Map.Entry<Long, TreeNode> entry : treeNodeMap.entrySet()) {
            Long curOrgId = entry.getKey();
            usedSupOrgSet.remove(curOrgId);
            Long parentOrgId = getParentOrgId(usedSupOrgSet, curOrgId);
            usedSupOrgSet.add(curOrgId);
            // A result of 0 means no used superior was found, so the node stays unattached and
            // appears only if it is the root.
            if(parentOrgId!=0) {
                TreeNode parentTreeNode = treeNodeMap.get(parentOrgId);
                TreeNode curTreeNode = treeNodeMap.get(curOrgId);
                parentTreeNode.addChild(curTreeNode);
            }
        }
    }

    /**
     * 根据id递归查询上级组织，直到找到已使用组织中的上级
     *
     * @param usedSupOrgSet   已使用组织
     * @param curOrgId      组织id
     */
    private Long getParentOrgId(Set<Long> usedSupOrgSet, long curOrgId) {
        // Makes one service call per level and climbs until it reaches a superior in the set or an
        // org with no superior. Either end condition returns 0.
        if (curOrgId == 0){
            return 0L;
        }
        List<Long> curOrgIdList = new ArrayList<>(10);
        curOrgIdList.add(curOrgId);
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg(ORG_VIEWNUMBER, curOrgIdList);
        // 上级组织
        Long curParentOrgId = directSuperiorOrg.get(curOrgId);
        if (curParentOrgId == null){
            return 0L;
        }else {
            if (usedSupOrgSet.contains(curParentOrgId)) {
                return curParentOrgId;
            } else {
                return getParentOrgId(usedSupOrgSet, curParentOrgId);
            }
        }
    }

    private void clearTree() {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
    }

    private void clearEntry(){
        // 退出范围明细
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Empties the entryentity collection of the model directly.
        entryEntity.clear();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        TreeView.TreeState treeState = treeView.getTreeState();
        // Reads the full checked list after every event rather than just the toggled node. For
        // example, checked ["101","205"] stores "101,205" in both fields.
        List<String> checkedNodeIds = treeState.getCheckedNodeIds(); //获取勾选数据
        StringBuilder nodeIds = new StringBuilder();
        for (String checkNodeId : checkedNodeIds) {
            if(nodeIds.length()>0){
                nodeIds.append(",");
            }
            nodeIds.append(checkNodeId);
        }
        this.getModel().setValue("checknodeids",nodeIds.toString());
        this.getModel().setValue("checknodeids_tag",nodeIds.toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the scope options after binding from the saved org and supplier. beforeBindData
        // only handles the tree.
        super.afterBindData(e);
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        long supplierId = this.getModel().getDataEntity().getLong("supplier.id");
        this.initQuitScope(orgId, supplierId);
    }

    /**
     * 退出模式
     *
     * @param orgId         当前组织id
     * @param supplierId    当前操作供应商id
     */
    private void initQuitScope(Long orgId, Long supplierId) {
        // Whole quit ("1") is offered only to the root org, or to the supplier's creator org when
        // no superior or same-level org in view "02" has an audited category row for this
        // supplier. Every other case gets partial quit ("2") only.
        if (orgId == 0 || supplierId == 0){
            this.clearQuitScope();
            return;
        }
        long supplierCreateorgId = this.getModel().getDataEntity().getLong("supplier.createorg.id");
        if (this.isRootOrg(orgId) || (orgId == supplierCreateorgId && !this.existSuperiorAndSameLevelOrg(orgId, supplierId))) {
            this.allOrgQuitScope();
        }else {
            this.clearQuitScope();
        }
    }

    /**
     * 是否为根组织
     *
     * @param orgId 组织id
     */
    private boolean isRootOrg(Long orgId){
        // Uses equals because orgId is a boxed Long.
        return orgId.equals(OrgUnitServiceHelper.getRootOrgId());
    }

    /**
     * 清空退出模式
     */
    private void clearQuitScope(){
        // Replaces the combo's items with partial quit alone, value "2", with its label loaded
        // from the resource bundle.
        ComboEdit comboEdit = (ComboEdit) this.getControl("scope");
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("部分退出", "SrmSupplierQuitOrgTreeEdit_1", "scm-srm-formplugin", new Object[0])), "2"));
        comboEdit.setComboItems(data);
    }

    /**
     * 全部退出模式
     */
    private void allOrgQuitScope(){
        ComboEdit comboEdit = (ComboEdit) this.getControl("scope");
        List<ComboItem> data = new ArrayList<>();
        // Partial quit ("2") is listed first, followed by whole quit ("1").
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("部分退出", "SrmSupplierQuitOrgTreeEdit_1", "scm-srm-formplugin", new Object[0])), "2"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("整体退出", "SrmSupplierQuitOrgTreeEdit_2", "scm-srm-formplugin", new Object[0])), "1"));
        comboEdit.setComboItems(data);
    }

    private boolean existSuperiorAndSameLevelOrg(Long orgId, Long supplierId) {
        // 上级组织
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgId);
        // 同级组织
        QFilter qFilter1 = new QFilter("org", "=", orgId).and(new QFilter("view.number", "=", "02"));
        DynamicObject bos_org_structure = QueryServiceHelper.queryOne("bos_org_structure", "id,org,level,view",
                new QFilter[]{qFilter1});
        if (Objects.nonNull(bos_org_structure)){
            int level = bos_org_structure.getInt("level");
            List<Long> orgByLevel = OrgUnitServiceHelper.getOrgByLevel("02", level, false, false);
            allSuperiorOrgs.addAll(orgByLevel);
        }
        if (!CollectionUtils.isEmpty(allSuperiorOrgs)) {
            // orgId is a Long, so List.remove(Object) is chosen and removes the org's own id, not
            // an index. An empty list returns false without any query.
            allSuperiorOrgs.remove(orgId);
            return QueryServiceHelper.exists("srm_supcategory", new QFilter[]{new QFilter("org.id", "in", allSuperiorOrgs)
                    .and(new QFilter("supplier", "=", supplierId)).and(new QFilter("auditstatus", "=", "1"))});
        }else{
            return false;
        }

    }
}
