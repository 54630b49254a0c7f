/*
 * Copies the values recorded on a supplier change bill into the open form. Each change line
 * becomes one of three things: a header value; an edit to the existing entry row whose id equals
 * srcbillentryid; or a value on a new row when that id is 0. toValue converts the stored text to
 * the field's type. Row deletions are only collected during the loop and are applied after it.
 */
package kd.scm.common.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商快速变更(srm_supplierchg)
 */
public class SupplierFastChgEdit extends AbstractBasePlugIn {

    /**
     * 带入变更单(自定义参数supchange_id)的变更后值:表头字段、分录修改行与新增行,删除的分录行移除;只改页面数据,不保存
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Object supchangeId = this.getView().getFormShowParameter().getCustomParams().get("supchange_id");
        if (supchangeId == null) {
            return;
        }
        // Because entry fields are selected, the query returns one flat row per change line.
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supchange",
                "entryentity.entryname,entryentity.fieldname,entryentity.newvalue,entryentity.srcbillentryid,entryentity.srcentryid",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(supchangeId.toString()))});
        IDataModel model = this.getModel();
        // 新增行: 分录#srcentryid -> 行号
        Map<String, Integer> addedRows = new HashMap<>(16);
        // Holds the indexes to delete, per entry; deleting after the loop keeps every index found
        // during it pointing at the same row.
        Map<String, List<Integer>> deletedRows = new HashMap<>(16);
        // Every change runs between beginInit and endInit, so any new exit from the loop must
        // still reach endInit.
        model.beginInit();
        for (DynamicObject row : rows) {
            String entryName = row.getString("entryentity.entryname");
            String fieldName = row.getString("entryentity.fieldname");
            String newValue = row.getString("entryentity.newvalue");
            // A blank field name, or one the model has no property for, skips the line.
            IDataEntityProperty prop = StringUtils.isBlank(fieldName) ? null : model.getProperty(fieldName);
            if (prop == null) {
                continue;
            }
            if (StringUtils.isBlank(entryName)) {
                model.setValue(fieldName, toValue(prop, newValue));
                continue;
            }
            long srcBillEntryId = row.getLong("entryentity.srcbillentryid");
            // Stays -1 when no existing row has that id, and the line is then skipped.
            int rowIndex = -1;
            if (srcBillEntryId == 0L) {
                // Lines for one new row share a key: two lines with srcentryid 5 in entry E both
                // use E#5, so createNewEntryRow runs only once.
                rowIndex = addedRows.computeIfAbsent(entryName + "#" + row.getInt("entryentity.srcentryid"),
                        k -> model.createNewEntryRow(entryName));
            } else {
                DynamicObjectCollection entry = model.getEntryEntity(entryName);
                for (int i = 0; i < entry.size(); i++) {
                    if (entry.get(i).getLong("id") == srcBillEntryId) {
                        rowIndex = i;
                    }
                }
            }
            if (rowIndex < 0) {
                continue;
            }
            // 原有行的主键字段清空即删除该行
            if (srcBillEntryId != 0L && StringUtils.isBlank(newValue)
                    && fieldName.equals(((EntryProp) model.getProperty(entryName)).getKeyFieldId())) {
                deletedRows.computeIfAbsent(entryName, k -> new ArrayList<>()).add(rowIndex);
            } else {
                // New rows always take this branch, because deletion needs a nonzero
                // srcbillentryid.
                model.setValue(fieldName, toValue(prop, newValue), rowIndex);
            }
        }
        for (Map.Entry<String, List<Integer>> deleted : deletedRows.entrySet()) {
            model.deleteEntryRows(deleted.getKey(), deleted.getValue().stream().mapToInt(Integer::intValue).toArray());
        }
        model.endInit();
    }

    /**
     * 变更单中的文本值转为字段的类型(基础资料由模型按id取)
     */
    private static Object toValue(IDataEntityProperty prop, String value) {
        Object def = ((DynamicProperty) prop).getDefaultValue();
        // Blank text comes back as is, even for number and boolean fields.
        if (StringUtils.isBlank(value) || !(def instanceof Number || def instanceof Boolean)) {
            return value;
        }
        if (def instanceof Boolean) {
            // 1 and true in any letter case give true; 0, false and any other text give false.
            return "1".equals(value) || Boolean.parseBoolean(value);
        }
        BigDecimal number = new BigDecimal(value);
        // BigDecimal defaults keep the exact number; Long and other Number defaults drop the
        // fraction, so 12.7 becomes 12. Non-numeric text throws out of afterLoadData.
        return def instanceof BigDecimal ? number : def instanceof Long ? (Object) number.longValue() : (Object) number.intValue();
    }
}
