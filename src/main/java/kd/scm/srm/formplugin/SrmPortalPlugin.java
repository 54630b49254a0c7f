/*
 * Portal form plugin for the supplier login and registration entry points. afterBindData points
 * the login hyperlink at the domain's login page with the current account id, and clicks on the
 * temporary-login and register controls open forms. Registering first looks for effective, audited
 * help notices that require registration. If any exist, it opens the notice page with their ids,
 * and only an agree reply in the close callback opens the registration form with agree set;
 * without such notices the registration form opens directly.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.OpenFormUtil;

public class SrmPortalPlugin extends AbstractFormPlugin {

    private static final String REGIST = "regist";

    private static final String LOGIN_TMP = "login_tmp";

    private static final String LOGIN = "login";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only regist and login_tmp get click listeners; login is a hyperlink whose target is set
        // in afterBindData instead.
        addClickListeners(REGIST);
        addClickListeners(LOGIN_TMP);
    }

    @Override
    public void afterBindData(EventObject evt) {
        //跳转供应商登录页
        String url = UrlService.getDomainContextUrl() + "/login.html";
        String accountId = RequestContext.get().getAccountId();
        StringBuilder urlStr = new StringBuilder();
        // For example, account id 123 gives the domain context URL followed by
        // /login.html?accountId=123.
        urlStr.append(url).append("?accountId=").append(accountId);
        Hyperlink login = this.getView().getControl(LOGIN);
        login.setUrl(urlStr.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
            case LOGIN_TMP:
                OpenFormUtil.openDynamicPage(this.getView(), "adm_login", ShowType.Modal, null, null);
                break;
            case REGIST:
                QFilter qFilter = new QFilter("biztype", "=", "2");
                qFilter.and(new QFilter("status", "=", "1"));//生效
                // Only notices that pass all four conditions count, and any match sends the user
                // to the notice page before registration.
                qFilter.and(new QFilter("billstatus", "=", "C"));//审核通过
                qFilter.and(new QFilter("necessaryreg", "=", true));//需要注册
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_srmhelp",
                        "id,necessaryreg", new QFilter[] {qFilter});
                if(!CollectionUtils.isEmpty(dynamicObjects)){
                    StringBuilder noticeIds = new StringBuilder(32);
                    for(DynamicObject dynamicObject : dynamicObjects) {
						// The ids are joined with a trailing comma, so ids 11 and 22 give
						// "11,22,"; the parameter map gets the StringBuilder itself, not a String.
						noticeIds.append(dynamicObject.get("id").toString()).append(",");
                    }
                    Map<String, Object> parm = new HashMap<>(1);
                    parm.put("noticeId", noticeIds);
                    parm.put("type", "oldsrm");
                    // The close callback with action id callbackid sends the notice page's result
                    // to closedCallBack.
                    OpenFormUtil.openBillPage(this.getView(), "srm_srmhelp_query_reg", null, BillOperationStatus.EDIT, ShowType.MainNewTabPage, parm,
                        new CloseCallBack(this, "callbackid"));//打开注册公告页面
                }else {
                    OpenFormUtil.openDynamicPage(this.getView(), "adm_register", ShowType.Modal, null, null);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Other action ids and a null return are ignored; any reply other than agree leaves the
        // user on the portal without opening registration.
        if ("callbackid".equals(closedCallBackEvent.getActionId()) && Objects.nonNull(returnData)) {
            if("agree".equals(returnData.toString())) {
                Map<String, Object> parm = new HashMap<>(1);
                // The agree flag is passed as the string true, which sets this path apart from the
                // direct open, which passes no parameters.
                parm.put("agree", "true");
                OpenFormUtil.openDynamicPage(this.getView(), "adm_register", ShowType.Modal, parm, null);
            }
        }
    }
}
