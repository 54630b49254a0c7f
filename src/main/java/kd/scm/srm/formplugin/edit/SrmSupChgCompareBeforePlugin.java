/*
 * Marks rows on a supplier's pre-change comparison page, using the entry lines of the supplier
 * change bill whose id arrives as the custom parameter supchange_id. After data loads, it queries
 * that bill's entry lines. For each line that names an entry, has a nonzero source bill entry and
 * a blank new value, and concerns the entry's key field, it colours the matching grid row red. It
 * does nothing on any other entity or when the parameter is missing.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功 能:供应商变更前对比页面插件类
 */
public class SrmSupChgCompareBeforePlugin extends AbstractBillPlugIn {
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object supchange_id = customParams.get("supchange_id");
		String entityId = this.getView().getEntityId();
		// 仅在变更前页面且传入变更单id时处理
		if (Objects.isNull(supchange_id) || !"srm_supplier_chgbefore".equals(entityId)) {
			return;
		}
        // 打开时根据变更单分录查询
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The id parameter is converted through its string form to a long; one result row comes
        // back per entry line of the change bill.
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supchange",
                "entryentity.entryname,entryentity.fieldname,entryentity.srcbillentryid,entryentity.srcentryid,entryentity.newvalue",
                new QFilter[] {
                        new QFilter("id", "=", Long.valueOf(Long.parseLong(supchange_id.toString()))),
        });
        if (!CollectionUtils.isEmpty(rows)){
            for (DynamicObject row : rows) {
                String entryname = row.getString("entryentity.entryname");
                long srcbillentryid = row.getLong("entryentity.srcbillentryid");
                int srcentryid = row.getInt("entryentity.srcentryid");
                String fieldname = row.getString("entryentity.fieldname");
                String newvalue = row.getString("entryentity.newvalue");
                // Only lines with an entry name, a nonzero source bill entry id and a blank new
                // value are considered.
                if (StringUtils.isNotBlank(entryname) && srcbillentryid != 0 && StringUtils.isBlank(newvalue)){
                    dataEntity.getDynamicObjectCollection(entryname);
                    MainEntityType mainType = (MainEntityType) dataEntity.getDataEntityType();
                    EntryProp entryProp = (EntryProp) mainType.getProperties().get(entryname);
                    // The entry's key field id comes from this page's main entity type, so
                    // entryname must name an entry property of this page.
                    String key = entryProp.getKeyFieldId();
                    // 分录主键字段对应的行标红
                    if (fieldname.equals(key)) {
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
                        // srcentryid is treated as 1-based while grid rows are 0-based, so a value
                        // of 3 styles row index 2.
                        rowStyleBuilder.setRows(new int[]{srcentryid - 1});
                        rowStyleBuilder.setBackColor("#fb5257");
                        rowStyleBuilder.buildStyle();
                        rowStyleBuilder.build();
                        // The style is sent to the client control whose key equals the entry name.
                        rowStyleBuilder.invokeControlMethod(proxy, entryname);
                    }
                }
            }
        }
	}


}
