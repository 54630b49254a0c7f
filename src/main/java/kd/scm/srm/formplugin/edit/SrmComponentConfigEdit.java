/*
 * Form plugin for the portal component configuration page. Before binding it fills in the desktop
 * and mobile portal addresses and a tip text. After binding it shows or hides the
 * registration-template and category buttons according to the supplier version flag. Listeners
 * added in registerListener send F7 detail views of the three component fields to dealviewDetail,
 * and send button clicks to click, which opens related list or help forms. beforeDoOperation
 * refuses a save unless the sort entries meet the ordering and uniqueness rules it checks.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;
import kd.scm.srm.common.SrmCommUtil;

public class SrmComponentConfigEdit extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both addresses are built from the current domain context URL and the account id of the
        // current request, so they follow whichever account is logged in. They are set before
        // binding so they are shown when the form renders.
        String domainUrlWithoutSlash = UrlService.getDomainContextUrl();
        String accountId = RequestContext.get().getAccountId();
        getModel().setValue("portaladdress", domainUrlWithoutSlash + "/kingdee/pur/srmportal/" + "srmportal.html?userId=guest&accountId=" + accountId + "&needReset=true");
        getModel().setValue("mobportaladdress", domainUrlWithoutSlash + "/mobile.html?form=mobsp_apphomepage_new&accountId=" + accountId);
        getModel().setValue("urltips", ResManager.loadKDString("该门户网址可配置为短地址方便使用（如：https://XXXX.portal.example/srm）。若要修改，需提单联系运维部门。", "SrmComponentConfigEdit_3", "scm-srm-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three component fields share one detail handler, so each of them opens the
        // component's own form instead of the default detail view.
        BasedataEdit component = this.getControl("component");
        component.addBeforeF7ViewDetailListener(x -> this.dealviewDetail(x));

        BasedataEdit topcomp = this.getControl("topcomp");
        topcomp.addBeforeF7ViewDetailListener(x -> this.dealviewDetail(x));

        BasedataEdit bottomcomp = this.getControl("bottomcomp");
        bottomcomp.addBeforeF7ViewDetailListener(x -> this.dealviewDetail(x));

        // Each of the four buttons registers this plugin as its click listener, and click
        // dispatches on the button key.
        Button button = this.getControl("srmhelp");
        button.addClickListener(this);

        Button srmregtpl = this.getControl("srmregtpl");
        srmregtpl.addClickListener(this);

        Button auditorg = this.getControl("auditorg");
        auditorg.addClickListener(this);

        Button categoryset = this.getControl("categoryset");
        categoryset.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both buttons follow the supplier version flag: they are visible only while that feature
        // is enabled.
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        if (enableSupplieSrmVersion) {
            this.getView().setVisible(true, "srmregtpl", "categoryset");
        } else {
            this.getView().setVisible(false, "srmregtpl", "categoryset");
        }
    }

    // Opens the component's own form instead of the default F7 detail view
    private void dealviewDetail(BeforeF7ViewDetailEvent detailEvent) {

        SrmCommUtil.isModifyPermission();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The default detail view is cancelled first. From here on the handler either opens the
        // form itself or only shows a message.
        detailEvent.setCancel(true);
        Boolean isView = false;
        // The two statuses are compared by their values. The page counts as read-only only when it
        // was shown in view status.
        if (OperationStatus.VIEW.getValue() == status.getValue()) {
            isView = true;
        }
        Object pkId = detailEvent.getPkId();
        // The form to open is the entity number configured on the component's group. If the group
        // has no such number, a message is shown and no form opens.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_portal_component", "id,group,group.compobject.number", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
        String componentEntity = dynamicObject.getString("group.compobject.number");
        if (StringUtils.isEmpty(componentEntity)) {
            this.getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("组件类型不存在。", "SrmComponentConfigEdit_4", "scm-srm-formplugin", new Object[0]), "SrmComponentConfigEdit_0", "scm-srm-formplugin", new Object[0]));
            return;
        }
        // In view status a modal view-status form is opened directly. Otherwise the form opens
        // through OpenFormUtil, with a close callback keyed callbackid that comes back to this
        // plugin.
        if (isView) {
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId(componentEntity);
            bsp.setPkId(pkId);
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.setStatus(OperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        } else {
            OpenFormUtil.openBasePage(this.getView(), componentEntity, pkId, BillOperationStatus.VIEW, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        if ("save".equals(key)) {
            // These rules apply only to the save operation, and only when the sort entries are
            // non-empty. All three checks run without returning early, so one save can raise
            // several notifications, and any failing check cancels the save.
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(entryentity)) {
                DynamicObject dynamicObject = entryentity.get(0);
                String group = dynamicObject.getString("component.group.number");
                // Example: entries ordered filtergroup, then swipesgroup, fail here because the
                // first row's group number is filtergroup.
                if (!"swipesgroup".equals(group)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("排序组件中，轮播图组件需要排在第一位。", "SrmComponentConfigEdit_5", "scm-srm-formplugin", new Object[0]), "SrmComponentConfigEdit_1", "scm-srm-formplugin", new Object[0]));
                }

                // Rows are collected by component group number. More than one filter bar row, or
                // more than one process guide row, cancels the save; zero or one of each passes.
                List<DynamicObject> filterGroup = entryentity.stream().filter(x -> "filtergroup".equals(x.getString("component.group.number"))).collect(Collectors.toList());
                List<DynamicObject> todoGroup = entryentity.stream().filter(x -> "todogroup".equals(x.getString("component.group.number"))).collect(Collectors.toList());

                if (!CollectionUtils.isEmpty(filterGroup) && filterGroup.size() > 1) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("排序组件中，筛选栏类型组件只可以配置一个。", "SrmComponentConfigEdit_6", "scm-srm-formplugin", new Object[0]), "SrmComponentConfigEdit_1", "scm-srm-formplugin", new Object[0]));
                }

                if (!CollectionUtils.isEmpty(todoGroup) && todoGroup.size() > 1) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("排序组件中，流程引导图类型组件只可以配置一个。", "SrmComponentConfigEdit_7", "scm-srm-formplugin", new Object[0]), "SrmComponentConfigEdit_1", "scm-srm-formplugin", new Object[0]));
                }
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check, so closing the page never prompts about changed
        // data.
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            String key = btn.getKey();

            if ("srmhelp".equals(key)) {
                // The help form opens in a new main tab, with biztype passed as a custom
                // parameter.
                BillShowParameter fs = new BillShowParameter();
                fs.setFormId("srm_srmhelp");
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fs.getCustomParams().put("biztype", "2");
                this.getView().showForm(fs);
            }
            if ("srmregtpl".equals(key)) {
                // Each of the remaining buttons opens a list form assembled by BillFormUtil, with
                // both optional arguments left null.
                this.getView().showForm(BillFormUtil.assembleShowListFormParam("pbd_supplierregconfig", null, null));
            }
            if ("auditorg".equals(key)) {
                this.getView().showForm(BillFormUtil.assembleShowListFormParam("srm_audit_org", null, null));
            }
            if ("categoryset".equals(key)) {
                this.getView().showForm(BillFormUtil.assembleShowListFormParam("srm_materialgroupqua", null, null));
            }
        }
    }
}
