/*
 * Base-data edit plugin. Before the pass, nopass or returnmodify operation, it saves the current
 * entity. After binding, it enables panel "flexpanelap12". On close, it turns off the
 * unsaved-change check.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SrmQuestionsEdit extends AbstractBasePlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 得到点击的操作标识
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		if ("pass".equals(operateKey) || "nopass".equals(operateKey)
				|| "returnmodify".equals(operateKey)) {

			DynamicObject bill = this.getModel().getDataEntity(true);

			bill.getString("questionremark2");
			// The save runs before the operation itself, so pending edits on the form are stored
			// first.
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().setEnable(true, new String[] { "flexpanelap12" });
	}

	/*
	 * @see kd.bos.base.AbstractBasePlugIn#beforeClosed(kd.bos.form.events.BeforeClosedEvent)
	 * 取消提示是否保存的设置
	 */

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(false);
	}
	
}
