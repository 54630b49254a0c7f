/*
 * Tells whether a bill has no workflow process instance, using the text of its primary key as the
 * business key for the lookup.
 */
package kd.scm.common.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 工作流
 */
public class PurWorkFlowUtils {

    /**
     * 单据没有审批流程实例时为true
     */
    public static boolean isNoApproval(IFormView view, IDataModel model) {
        return WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(model.getDataEntity().getPkValue())) == null;
    }
}
