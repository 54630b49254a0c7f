/*
 * Lets a user re-push inspection bill data by hand through a service flow. When the repush
 * operation finishes, the plugin opens the srm_repush_params form as a modal dialog and registers
 * itself for its close callback. When that dialog closes with return data, closedCallBack reads a
 * date range and an operator from the returned map and passes them to
 * ApiAccessor.invokeServiceFlow. The callback action id is the same string as the dialog's form
 * id, and this shared value is what ties the two handlers together.
 */
package kd.scm.srm.formplugin.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;

public class SrmInspectbillSyncListPlugin extends AbstractFormPlugin {

    /**
     * Used both as the dialog form id and as the close-callback action id that closedCallBack
     * switches on.
     */
    public static final String SRM_REPUSH_PARAMS = "srm_repush_params";
    public static final String REPUSH_BTN = "repush";
    /**
     * Default service flow number: it is handed to the dialog as a custom parameter and is also
     * used as the fallback when the dialog returns none.
     */
    public static final String KD_SRM_INSPECTBILL_ACQUISITION_MANUAL = "KD_SRM_INSPECTBILL_ACQUISITION_MANUAL";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case REPUSH_BTN:
                // 额外重推
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("iscserviceflownumber", KD_SRM_INSPECTBILL_ACQUISITION_MANUAL);
                formShowParameter.setFormId(SRM_REPUSH_PARAMS);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, SRM_REPUSH_PARAMS));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Closing the dialog without returning data skips the whole re-push.
        if (returnData != null) {
            String actionId = e.getActionId();
            switch (actionId) {
                case SRM_REPUSH_PARAMS:
                    // The cast assumes the dialog returns a Map keyed by datefrom, dateto,
                    // opreator and iscserviceflow.
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    Date datefrom = (Date) data.get("datefrom");
                    Date dateto = (Date) data.get("dateto");
                    String opreator = (String) data.get("opreator");
                    // The service flow receives its arguments by position, so the order of
                    // datefrom, dateto and opreator must match what the flow expects.
                    List<Object> param = new ArrayList<>();
                    param.add(datefrom);
                    param.add(dateto);
                    param.add(opreator);
                    String iscserviceflow = (String) data.get("iscserviceflow");
                    // A missing or blank flow number falls back to the default constant.
                    if (StringUtils.isBlank(iscserviceflow)) {
                        iscserviceflow = KD_SRM_INSPECTBILL_ACQUISITION_MANUAL;
                    }
                    try {
                        ApiAccessor.invokeServiceFlow(iscserviceflow, param);
                    } catch (Exception e1) {
                        this.getView().showTipNotification(e1.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
