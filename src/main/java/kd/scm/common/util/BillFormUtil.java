/*
 * Small form helpers: switching a tab page, building show parameters for list and dynamic forms,
 * and loading the single row selected in a list. Both builders set the form, the show type, the
 * custom parameters (only when given) and the close callback, then return the parameter unshown.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单工具
 */
public class BillFormUtil {

    /**
     * tabKey must name a Tab control on the view; tabPageKey is the page to activate.
     */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activateTab(tabPageKey);
    }

    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // Lists always open in a new main tab page, unlike the dynamic-form builder, which takes
        // the show type as an argument.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * 列表中选中的唯一一行(完整数据);未选或多选时提示并返回null
     */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        // The view must be a list view; on any other view the cast fails.
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        if (rows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "BillFormUtil_0", "scm-common"));
            return null;
        }
        // Loads the full object of the given entity by the row's primary key, not just the listed
        // columns.
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }
}
