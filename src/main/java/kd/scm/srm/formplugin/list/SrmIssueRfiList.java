/*
 * Inquiry-letter list plugin with two jobs. First, when the list is opened with the custom
 * parameter fromAdmitancePanelFlag, filterContainerInit presets the common filters and fills the
 * fast filters from the searchText and searchField parameters. It then records a page-cache flag
 * so that later initialisations leave the filters alone. Second, it resends the invitation mail.
 * After a successful resendemail operation, resendemail validates the selected bill and opens a
 * confirm box with id confirmResendEmail. confirmCallBack then checks that the registered user and
 * registration records still exist before confirmResendEmail extends the mail validity, saves the
 * bill and sends the message.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.common.SrmIssueRfiUtil;
import kd.scm.srm.common.SrmSendEmailUtil;

/**
 * <pre>
 * 询价函
 * kd.scm.srm.formplugin.list.SrmIssueRfiList
 * </pre>
 **/
public class SrmIssueRfiList extends AbstractListPlugin {
	
	/**
	 * Page-cache key that marks the admission-panel presets as already applied; once it holds a
	 * value, isFromAdmitancePanel returns false.
	 */
	private static final String NEED_CLEAR_FILTER_STR = "needClearFilter";
	
	/**
	 *  单选最大记录数
	 */
	private static final int maxSelectLength = 1;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Presets apply only when the list was opened from the admission panel and have not been
		// applied yet on this page.
		if (!isFromAdmitancePanel()) {
			return;
		}
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn commonFilterColumn : commonFilterColumns) {
			String fieldName = commonFilterColumn.getFieldName();
			// Clearing these defaults removes the usual organisation and creation-time
			// restriction, so bills from every organisation and date are listed.
			if ("org.name".equals(fieldName) || "org.number".equals(fieldName) || "org.id".equals(fieldName) || "createtime".equals(fieldName)) {
				commonFilterColumn.setDefaultValue("");
			}
			if ("billstatus".equals(fieldName)) {
				commonFilterColumn.setDefaultValue("C");
			}
			if ("haveconfirm".equals(fieldName)) {
				commonFilterColumn.setDefaultValues(new Object[]{"N"});
			}
		}
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
		String searchStr = "";
		String searchField = "";
		if (null != customParamsMap) {
			Object searchTextObj = customParamsMap.get("searchText");
			searchStr = null == searchTextObj ? searchStr : searchTextObj.toString();
			// If searchField is absent, String.valueOf yields the text "null", which matches none
			// of the branches below, so no fast filter is filled.
			searchField = String.valueOf(customParamsMap.get("searchField"));
		}
		// Without search text the method ends before the cache flag is set, so the common-filter
		// defaults are applied again on the next filter initialisation.
		if (StringUtils.isBlank(searchStr)) {
			return;
		}
		for (FilterColumn fastFilterColumn : fastFilterColumns) {
			String fieldNameStr = fastFilterColumn.getFieldName();
			if ("suppliername".equals(fieldNameStr) && ("supname").equals(searchField)) {
				fastFilterColumn.setDefaultValue(searchStr);
			}
			if ("org.name".equals(fieldNameStr) && ("orgname").equals(searchField)) {
				fastFilterColumn.setDefaultValue(searchStr);
			}
			// With searchField "all", the same text goes into both the supplier-name and the
			// organisation-name fast filters.
			if ("all".equals(searchField)) {
				if ("suppliername".equals(fieldNameStr)) {
					fastFilterColumn.setDefaultValue(searchStr);
				}
				if ("org.name".equals(fieldNameStr)) {
					fastFilterColumn.setDefaultValue(searchStr);
				}
			}
		}
		// Setting the flag only after the fast filters are filled stops later initialisations from
		// overwriting the filters the user edits.
		this.getView().getPageCache().put(NEED_CLEAR_FILTER_STR, "1");
	}

	/**
	 * Returns false once the cache flag is set; otherwise returns the Boolean custom parameter, or
	 * false when it or the parameter map is absent.
	 */
	private Boolean isFromAdmitancePanel() {
		Boolean result = Boolean.FALSE;
		String needClearFilterFlag = this.getPageCache().get(NEED_CLEAR_FILTER_STR);
		if (StringUtils.isNotBlank(needClearFilterFlag)) {
			return result;
		}
		Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
		if (null != customParamsMap) {
			Object flagObj = customParamsMap.get("fromAdmitancePanelFlag");
			result = null == flagObj ? Boolean.FALSE : (Boolean) flagObj;
		}
		return result;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Follow-up actions run only when the platform operation itself succeeded.
		if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			switch (operateKey) {
			case "resendemail":
				resendemail();
				break;
			case "rfimsgconfig":
				OpenFormUtil.openListPage(getView(), "srm_rfimsgconfig", ShowType.MainNewTabPage, null, null, null);
				break;
			default:
			}
		}
	}

	/**
	 * 从询价函列表页面点重发邮件按钮：
	 * 校验选中的询价函是否允许重发，不允许时提示校验信息；
	 * 允许时弹出确认框，确认后将邮件有效期更新为7天并重发询价函邮件。
	 */
	private void resendemail() {
		IFormView view = this.getView();
		// A null result means no usable selection, and the method ends silently.
		DynamicObject issuerfiBill = BillFormUtil.getSelectData(view, "srm_issuerfi");
		if (issuerfiBill == null) {
			return;
		}
		Map<String, Object> checkMap = SrmIssueRfiUtil.verifyResendEmail(issuerfiBill);
		// The verifier reports through the string values "true" and "false" under the key succed;
		// any other value shows neither the tip nor the confirm box.
		if ("false".equals(checkMap.get("succed"))) {
			view.showTipNotification(checkMap.get("message").toString());
			return;
		} else if ("true".equals(checkMap.get("succed"))) {
			view.showConfirm(ResManager.loadKDString("将重新发送邀约邮件，邮件有效期为7天，是否确认？", "SrmIssueRfiList_0", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("confirmResendEmail"));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the OK answer (MessageBoxResult.Yes) of the resend confirmation goes on; Cancel
		// does nothing.
		if ("confirmResendEmail".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			DynamicObject issuerfiBill = BillFormUtil.getSelectData(this.getView(), "srm_issuerfi");
			if (issuerfiBill != null) {
				String email = issuerfiBill.getString("email");
				// The bill's email is matched against the user number and against the
				// registration's phone field; the three branches tell which of the two records is
				// missing.
				boolean hasSrmUser = QueryServiceHelper.exists("srm_user", new QFilter[]{new QFilter("number", "=", email)});
				boolean hasSrmSupplierReg = QueryServiceHelper.exists("srm_supplierreg", new QFilter[]{new QFilter("phone", "=", email)});
				if (!hasSrmUser && !hasSrmSupplierReg) {
					this.getView().showTipNotification(ResManager.loadKDString("注册用户和注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_2", "scm-srm-formplugin", new Object[0]));
					return;
				} else if (!hasSrmUser) {
					this.getView().showTipNotification(ResManager.loadKDString("注册用户不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_3", "scm-srm-formplugin", new Object[0]));
					return;
				} else if (!hasSrmSupplierReg) {
					this.getView().showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_4", "scm-srm-formplugin", new Object[0]));
					return;
				}
			}
			boolean sent = confirmResendEmail();
			// The view is refreshed even when nothing was sent, because the new validity has
			// already been saved.
			this.getView().updateView();
			if (sent) {
				this.getView().showSuccessNotification(ResManager.loadKDString("重发成功。", "SrmIssueRfiList_1", "scm-srm-formplugin", new Object[0]));
			}
		}
	}

	private boolean confirmResendEmail() {
		IFormView view = this.getView();
		DynamicObject issuerfiBill = BillFormUtil.getSelectData(view, "srm_issuerfi");
		// 更新邮件有效期，更新为7天
		issuerfiBill.set("mailvalidity", DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7));
		// The new validity is saved before the registration lookup, so it stays stored even when
		// the lookup below finds nothing and no mail goes out.
		SaveServiceHelper.save(new DynamicObject[]{issuerfiBill});

		// 查询供应商
		String suppliername = issuerfiBill.getString("suppliername");
		// The registration is matched by supplier name. When none is found, no mail is sent and
		// the user is told so; the caller then refreshes without a success message.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("adm_supplierreg", "id", new QFilter[]{new QFilter("name", "=", suppliername)});
		if (Objects.isNull(dynamicObject)) {
			view.showTipNotification(ResManager.loadKDString("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", "SrmIssueRfiList_4", "scm-srm-formplugin", new Object[0]));
			return false;
		}
		Long id = dynamicObject.getLong("id");

		// 重新发送邮件
		long rfimsgconfigId = issuerfiBill.getLong("rfimsgconfig.id");
		// The mail is built from the bill, the registration id found above and the message
		// configuration linked on the bill.
		SrmSendEmailUtil.sendRfiMessage(issuerfiBill, id, rfimsgconfigId);
		return true;
	}
}
