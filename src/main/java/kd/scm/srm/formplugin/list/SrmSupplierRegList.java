/*
 * Controls the supplier registration ("srm_supplierreg") list. Before the list opens it runs a
 * feature license check and cancels the opening with the check's message and fallback form when
 * there is no license. It removes the audit status values returned by getHideAuditstatusValue from
 * the "auditstatus" filter combo. Before the audit, unsubmit and reject toolbar clicks, it reads
 * executeresult for the selected rows and cancels the click with a tip when none are found or when
 * every row has "2" or "3". After each data bind it shows either the "phone" column or the
 * "newphone" and "newemail" columns, depending on the supplier version setting.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * 供应商注册列表
 *
 */
public class SrmSupplierRegList extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = FeatureCheckUtil.checkSRMFeatureByVersion("XV1IC150UR4", "srm_supplierreg",
                RequestContext.get().getCurrUserId(), "7.0");
        // A null check result gives no verdict, so the form opens; only a result that reports no
        // license cancels it.
        if (checkResult != null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    /**
     * 审核状态过滤项中隐藏 G，H，I，J，K，L
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);

        String listFieldKey = args.getListFieldKey();
        if ("auditstatus".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // Removing through the iterator lets items be dropped while walking the combo list;
            // List.remove inside a for-each loop would throw ConcurrentModificationException.
            for (Iterator<ValueMapItem> iterator = comboItems.iterator(); iterator.hasNext();) {
                ValueMapItem next = iterator.next();
                String value = next.getValue();

                // The hidden set comes from the protected getHideAuditstatusValue, so a subclass
                // can change it by overriding that method.
                if (this.getHideAuditstatusValue().contains(value)) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only these three toolbar keys are checked; any other item click passes unchanged.
        if (key.equals("tblaudit") || key.equals("tblunsubmit") || key.equals("tblreject")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> billIdList = new ArrayList<>(16);
            for (int i = 0; i < primaryKeyValues.length; i++) {
                // Primary keys are turned into longs through their string form before being used
                // in the "in" filter.
                billIdList.add(Long.parseLong(primaryKeyValues[i].toString()));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("srm_supplierreg", "executeresult",
                    new QFilter[] {new QFilter("id", "in", billIdList) });

            boolean flag = false;
            for (DynamicObject dyo : query) {
                String executeresult = dyo.getString("executeresult");
                // flag becomes true as soon as one row has a blank executeresult or one other than
                // "2" or "3", and the loop stops there.
                if (StringUtils.isBlank(executeresult) || (!executeresult.equals("2") && !executeresult.equals("3"))) {
                    flag = true;
                    break;
                }
            }
            // An empty query means no selection or no matching rows; the click is cancelled with a
            // "choose data" tip, and because the loop above does not run on an empty set, this
            // check comes first in effect.
            if (query.isEmpty()) {
                evt.setCancel(true);
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("请选择要执行的数据。", "SrmSupplierRegList_0",
                        "scm-srm-formplugin", new Object[0]));
                this.getView().showTipNotification(msg.toString());
                return;
            }
            // When every found row has "2" or "3", the click is cancelled and the tip is built as
            // the base text, then the action name for the clicked key, then the instruction to
            // check the execution result.
            if (!flag) {
                evt.setCancel(true);
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("任务执行失败，无法执行。", "SrmSupplierRegList_1",
                        "scm-srm-formplugin", new Object[0]));
                if (key.equals("tblaudit")) {
                    msg.append(ResManager.loadKDString("审批通过", "SrmSupplierRegList_2", "scm-srm-formplugin",
                            new Object[0]));
                } else if (key.equals("tblunsubmit")) {
                    msg.append(ResManager.loadKDString("退回修改", "SrmSupplierRegList_3", "scm-srm-formplugin",
                            new Object[0]));
                } else if (key.equals("tblreject")) {
                    msg.append(ResManager.loadKDString("驳回终止", "SrmSupplierRegList_4", "scm-srm-formplugin",
                            new Object[0]));
                }
                msg.append(ResManager.loadKDString("操作，请点击列表执行结果查看执行详情，解决异常后重试。", "SrmSupplierRegList_6",
                        "scm-srm-formplugin", new Object[0]));
                this.getView().showTipNotification(msg.toString());
                return;
            }

        }
    }

    /**
     * 需要在过滤项中隐藏的审核状态值
     */
    protected List<String> getHideAuditstatusValue() {
        // Builds a new list on every call, and listColumnCompareTypesSet calls it once per combo
        // item.
        List<String> values = new ArrayList<>(16);
        values.add("G");
        values.add("H");
        values.add("I");
        values.add("J");
        values.add("K");
        values.add("L");
        return values;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Column visibility is set again after each data bind, so it follows the current supplier
        // version setting.
        initPhoneAndEmail();
    }

    /**
     * 根据商家版本切换显示：启用时“电话”隐藏，“联系电话”和“企业邮箱”显示；否则“电话”显示，“联系电话”和“企业邮箱”隐藏
     */
    private void initPhoneAndEmail() {
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        if (enableSupplieSrmVersion) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"phone" });
            this.getView().setVisible(Boolean.TRUE, new String[] {"newphone", "newemail" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"phone" });
            this.getView().setVisible(Boolean.FALSE, new String[] {"newphone", "newemail" });
        }

    }


}
