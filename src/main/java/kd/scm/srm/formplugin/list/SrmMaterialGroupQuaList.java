/*
 * Tree list for the material-category qualification settings. The tree shows only supplier-visible
 * categories of the JBFLBZ standard, and its built-in new, edit and delete buttons are hidden. A
 * tblnew click first passes checkNew in beforeItemClick, which checks the add permission and
 * requires a focused non-root node. itemClick then opens the modal edit form for that node.
 * Clicking a category code in the list opens the same form for that row's category. Closing the
 * form refreshes the list through the newdata callback.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 物料分类-资质设置列表插件
 * kd.scm.srm.formplugin.list.SrmMaterialGroupQuaList
 */
public class SrmMaterialGroupQuaList extends AbstractTreeListPlugin{
    /**
     * Node id compared with the tree's focused node to recognise the root.
     */
    private static String NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //不提供编辑，隐藏按钮
        getView().setVisible(false,"btnnew","btnedit","btndel");
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        //不提供编辑，隐藏按钮
        getView().setVisible(false,"btnnew","btnedit","btndel");
    }

    @Override
    public void initialize() {
        super.initialize();
        //只显示供应商可见、分类标准编码为JBFLBZ的物料分类
        String materialGroupNumber = "JBFLBZ";
        QFilter qFilter = new QFilter("suppliervisible", "=", true);
        qFilter.and(new QFilter("standard.number", "=", materialGroupNumber));
        // The filter is added in initialize, so it is in place before the tree is first loaded.
        getTreeModel().getTreeFilter().add(qFilter);
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if("tblnew".equals(itemKey)){
            checkNew(evt);
        }
    }
    /**
     * 新增前校验
     * @param evt beforeItemClick事件
     * */
    private void checkNew(BeforeItemClickEvent evt){
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks the current user's permission item on srm_materialgroupqua with no organisation
        // given; failure cancels the click before any node check.
        boolean permission = PermissionServiceHelper.checkPermission(currUserId, null, "XV1IC150UR4", "srm_materialgroupqua", "47156aff000000ac");
        if(!permission){
            String msg = ResManager.loadKDString("无“品类-资质关系设置”的“新增”权限，请联系管理员。", "SrmMaterialGroupQuaList_1", "scm-srm-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            evt.setCancel(true);
            return;
        }
        TreeView treeView = getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        //根节点不允许新增 无nodeid 暂取该id作为比较
        if(null == nodeId || NODE.equals(nodeId)){
            getView().showTipNotification(ResManager.loadKDString("请选择非根节点的品类后再新增。", "SrmMaterialGroupQuaList_0", "scm-srm-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        // Reached only when checkNew did not cancel the click; passing 0 tells openEditForm to use
        // the focused tree node.
        if("tblnew".equals(operateKey)){
            //打开编辑页
            openEditForm(0);
        }
        if("jumpmaterialgroup".equals(operateKey)){
            getView().showForm(BillFormUtil.assembleShowListFormParam("bd_materialgroup",null,null));
        }
    }

    /**
     * 打开编辑页
     * @param groupId 品类id 有值取该值 无值取左侧树选中品类
     * */
    private void openEditForm(long groupId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("srm_materialgroupquaedit");

        if(0 == groupId){
            TreeView treeView = getView().getControl("treeview");
            // Relies on checkNew having rejected a null focus; the node id is parsed directly as
            // the category id.
            groupId = Long.parseLong(treeView.getTreeState().getFocusNodeId());
        }
        parameter.setCustomParam("materialgroup",groupId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id newdata is matched in closedCallBack to refresh the list.
        CloseCallBack closeCallBack = new CloseCallBack(this, "newdata");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("newdata".equals(actionId)) {
            // The list refreshes whenever the edit form closes, whether or not anything was saved
            // there.
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink handling is cancelled for every field, so only the category-code
        // column reacts to clicks.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        //点击品类编码打开所选行品类的编辑页
        if("group_number".equals(fieldName)){
            BillList billList = (BillList)this.getControl("billlistap");
            if(null != billList.getCurrentSelectedRowInfo()){
                // The clicked row is the list's current row, whatever rows are ticked.
                ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                if(null != primaryKeyValue){
                    QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(primaryKeyValue)));
                    // The list row is a qualification record, so its category id is read from
                    // group.id before the edit form is opened.
                    DynamicObject materialgroupqua = QueryServiceHelper.queryOne("srm_materialgroupqua", "group.id", qFilter.toArray());
                    if(null != materialgroupqua){
                        openEditForm(materialgroupqua.getLong("group.id"));
                    }
                }
            }
        }
    }
}
