/*
 * Tree list for scoring schemes. The tree is limited to the evatype group, and list rows are
 * limited to enabled evaluation types. Toolbar handling works in three steps. tblnew is gated by
 * SrmCommonUtil.verifycurrentNode, and tblindex and tblgrade open the index and grade lists in new
 * tabs. changescorer is blocked when any selected scheme is still in save status. After that
 * operation, the rows that succeeded are passed to the modal srm_changeusers form, and closing
 * that form refreshes the list.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 类描述 ：评分方案列表插件
 */
public class SrmSchemeList extends AbstractTreeListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                // The new click is cancelled whenever the current-node check fails.
                evt.setCancel(!SrmCommonUtil.verifycurrentNode((IListView)this.getView()));
                break;
            case "tblindex":
                CloseCallBack closeCallBack = new CloseCallBack(this, "tblindex");
                OpenFormUtil.openListPage(this.getView(), "srm_index", ShowType.MainNewTabPage, null, null, closeCallBack);
                break;
            case "tblgrade":
                OpenFormUtil.openListPage(this.getView(), "srm_grade", ShowType.MainNewTabPage, null, null,
                    new CloseCallBack(this, "tblgrade"));
                break;
            case "changescorer": // 修改评分员
                // checkStatus blocks the change for the whole selection if even one selected row
                // is still in save status.
                if (checkStatus()) {
                    this.getView().showMessage(ResManager.loadKDString("所选择的的数据中有保存状态的数据，不能进行变更，请重新选择。", "SrmSchemeList_0", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * 检验是否存在为保存状态的数据
     * @return 存在返回为true，不存在返回为false
     */
    private boolean checkStatus() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Uses a single exists query, with the selected ids in an "in" filter and the save status,
        // instead of loading the rows.
        Object[] selectids = list.getSelectedRows().getPrimaryKeyValues();

        QFilter idFilter = new QFilter("id", "in", selectids);
        QFilter statusFilter = new QFilter("status", "=", BillStatusEnum.SAVE.getVal());
        ORM orm = ORM.create();
        return orm.exists("srm_scheme", new QFilter[] { idFilter, statusFilter });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "changescorer": // 修改评分员
                // The dialog opens only if some row succeeded, and receives the successful ids.
                if (e.getOperationResult().getSuccessPkIds().size() <= 0) {
                    return;
                }
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("selectids", e.getOperationResult().getSuccessPkIds().toArray());
                // The callback id callbackid makes closedCallBack refresh the list when the scorer
                // form closes.
                OpenFormUtil.openDynamicPage(this.getView(), "srm_changeusers", ShowType.Modal, paramMap, new CloseCallBack(this, "callbackid"));
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("callbackid")) {
            this.getView().invokeOperation("refresh");
        } else if ("tblclass".equals(actionId)) {
            // Removes the tblclass entry from the page cache when a form opened with that action
            // id closes.
            this.getPageCache().remove("tblclass");
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // The group filter is reapplied on both initialisation and node refresh, so refreshed
        // nodes keep the same restriction.
        setTreeFilter();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        setTreeFilter();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows whose evaluation type is disabled are excluded from every list query.
        e.addCustomQFilter(new QFilter("evatype.enable", "=", true));
    }

    private void setTreeFilter() {
        // The filter is added only when the tree model has a group property.
        if (this.getTreeModel().getGroupProp() != null) {
            this.getTreeModel().getTreeFilter().add(new QFilter("group.number", "=", "evatype"));
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the tree's own button panel.
        this.getView().setVisible(false, "flexpanel_treebtn");
    }
}
