/*
 * Edits a recruitment bill whose notice text lives in the "content" field and is shown in the
 * "richtexteditorap" rich-text control. The text is copied into the field before save or submit,
 * and back into the editor after binding and after each operation. The push, push1688 and
 * terminate toolbar items are allowed only on audited bills in recruiting status. Terminate opens
 * a modal end page whose close callback reloads the bill. The "status_tabap" tab that matches the
 * lowercase bizstatus is re-activated after binding, callbacks and status-changing operations.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmRecruitStatusEnum;
import kd.scm.common.util.BillFormUtil;

/**
 * @Description 招募公告编辑
 * 
 */
public class SrmRecruitEdit extends AbstractBillPlugIn {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel dataModel = this.getModel();
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey) {
		case "save":
		case "submit":
            // The model stores the field, not the editor, so the editor's current text must be
            // copied in before save or submit.
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            String text = richTextEditor.getText();
            dataModel.setValue("content", text);
		    break;
		default:
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		// Only these three items are checked; any other item passes through unchanged.
		if (key.equals("bar_push") || key.equals("bar_push1688") || key.equals("bar_terminate")) {
			DynamicObject obj = getModel().getDataEntity();
			if (obj == null) {
				evt.setCancel(true);
				return;
			}
			String billstatus = obj.getString("billstatus");
			String bizstatus = obj.getString("bizstatus");
			int pushnotice = obj.getInt("pushnotice");
			int push1688 = obj.getInt("push1688");
			switch (key) {
			case "bar_push":
				// A push needs billstatus equal to the audit value, bizstatus equal to recruiting,
				// and pushnotice 0. With pushnotice 1, for example, a tip is shown and the click
				// is cancelled.
				if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
						&& bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) && pushnotice == 0)) {
					getView().showTipNotification(ResManager.loadKDString("只有项目状态为招募中，未发布过公告的招募单才能发布公告。", "SrmRecruitEdit_0", "scm-srm-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "bar_push1688":
				// Same rule as bar_push, but it tests the push1688 flag instead of pushnotice.
				if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
						&& bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) && push1688 == 0)) {
					getView().showTipNotification(ResManager.loadKDString("只有项目状态为招募中，未发布过1688的招募单才能发布到1688。", "SrmRecruitEdit_1", "scm-srm-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "bar_terminate":
				// Terminating checks only the two statuses; the push flags do not matter.
				if (!(billstatus.equals(BillStatusEnum.AUDIT.getVal())
						&& bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()))) {
					getView().showTipNotification(ResManager.loadKDString("项目状态为招募中的招募单才能结束。", "SrmRecruitEdit_2", "scm-srm-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
			default:
				break;
			}
		}
	}
	
	

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "bar_terminate":// 结束招募
			// Reached only when beforeItemClick did not cancel, so the end page opens only for
			// audited, recruiting bills.
			terninate();
			break;
		case "preview":// 预览
			// The preview opens the adm_recruit form on the same primary key, so a new bill that
			// has not been saved has no usable id here.
			Long id = (Long) this.getModel().getValue("id");
			showDetailPage(id);
			break;
		default:
            break;
		}
	}

	/**
	 * 打开招募公告预览页
	 * 
	 * @param id
	 *            招募单主键
	 */
	private void showDetailPage(Long id) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("adm_recruit");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("公告预览", "SrmRecruitEdit_3", "scm-srm-formplugin", new Object[0]));
		showParameter.setPkId(id);
		// setHasRight(true) is set on the preview's show parameter.
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel dataModel = this.getModel();
		// A new bill defaults to the organization of the current request.
		dataModel.setValue("org", Long.valueOf(RequestContext.get().getOrgId()));
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		// The editor gets a single space while the field is set to an empty string.
		richTextEditor.setText(" ");
		this.getModel().setValue("content", "");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The freshly bound bill is marked unchanged before the editor is filled from "content".
		this.getModel().setDataChanged(false);
		// The tab key is the lowercase status plus "tab"; for example, a status "X" activates tab
		// "xtab".
		BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabValue() + "tab");
		IDataModel dataModel = this.getModel();
		if (dataModel.getValue("content") != null) {
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
			richTextEditor.setText(dataModel.getValue("content").toString());
		}
	}

	/**
	 * 打开招募结束页面
	 */
	private void terninate() {
		// "callbackid" is the action id that closedCallBack matches in order to reload the bill.
		openDealPage("srm_recruitend", "callbackid");
	}

	/**
	 * 打开处理页面
	 * 
	 * @param pageKey
	 *            ：页面唯一标识
	 * @param actionId
	 *            ：返回标识
	 */
	private void openDealPage(String pageKey, String actionId) {
		Map<String, Object> paramMap = new HashMap<>();
		// The end page receives the bill's primary key as "billid".
		paramMap.put("billid", getModel().getDataEntity().getPkValue());
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
				new CloseCallBack(this, actionId), ShowType.Modal));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		IFormView view = this.getView();
		BillModel model = (BillModel) this.getModel();
		switch (actionId) {
		case "callbackid":
			// Reloading by primary key brings in the changes the end page made before the view
			// refreshes.
			model.load(model.getPKValue());
			view.updateView();
			break;
		default:
			break;
		}

		// This runs for every callback, not only "callbackid": the tab is re-activated and the
		// model flagged unchanged.
		BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabValue() + "tab");
		model.setDataChanged(false);
	}

	/**
	 * 获取当前招募单据的招募状态tab的值
	 * 
	 * @return 小写的招募状态，为空时返回空串
	 */
	protected String getStatusTabValue() {
		DynamicObject recruitObject = getModel().getDataEntity();
		String bizStatus = recruitObject.getString("bizstatus");
		// A null status yields "", which makes the tab key plain "tab".
		return bizStatus == null ? "" : bizStatus.toLowerCase();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		IDataModel model = this.getModel();
		String text = (String) model.getValue("content");
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		// 重新设置富文本内容
		if (null != text) {
			richTextEditor.setText(text);
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "audit":
		case "unaudit":
		case "push":
		case "terminate":
			// After these status-changing operations, the tab for the new bizstatus is
			// re-activated.
			BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabValue() + "tab");
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
	}
}
