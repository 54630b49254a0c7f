/*
 * Dialog plugin that, after a successful commit operation, returns the remark field to the parent
 * form and closes itself; the commit control gets its item-click listener during registration.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 终止原因窗口
 *
 */
public class SrmEndProgressCmfPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button confirm = this.getView().getControl("commit");
		confirm.addItemClickListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("commit".equals(operateKey)) {
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			// After a failed commit, nothing is returned to the parent and the dialog stays open.
			if (operationResult.isSuccess()) {
				String value = (String)this.getModel().getValue("remark");
				// The data is returned before the close call so that the parent gets the remark
				// when the dialog closes.
				getView().returnDataToParent(value);
				this.getView().close();
			}

		}

	}
}
