/*
 * Opens bills, base data, dynamic forms and lists from a view. Every public method builds its own
 * show parameter and ends in show, which sets the form id, show type, optional custom parameters
 * and close callback, then calls showForm. Bill and base-data pages first pass through openBill to
 * set the primary key and statuses.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开页面
 */
public class OpenFormUtil {

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        openBill(view, new BillShowParameter(), formId, pkId, status, showType, params, closeCallBack);
    }

    public static void openBasePage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        // Base-data pages reuse the bill path, because a BaseShowParameter is accepted where a
        // BillShowParameter is expected.
        openBill(view, new BaseShowParameter(), formId, pkId, status, showType, params, closeCallBack);
    }

    private static void openBill(IFormView view, BillShowParameter parameter, String formId, Object pkId, BillOperationStatus status,
            ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        // VIEW and ADDNEW map to the matching operation status; any other bill status, null
        // included, opens in EDIT.
        parameter.setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW
                : status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        show(view, parameter, formId, showType, params, closeCallBack);
    }

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        show(view, new FormShowParameter(), formId, showType, params, closeCallBack);
    }

    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, QFilter filter,
            CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // The filter limits the rows the list shows.
        parameter.getListFilterParameter().setFilter(filter);
        // setBillFormId picks the listed entity; passing the parameter's own form id makes show
        // leave the list's form unchanged.
        show(view, parameter, parameter.getFormId(), showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // A null map keeps whatever custom parameters the parameter already holds.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
