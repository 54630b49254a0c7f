/*
 * Form plugin for system parameters that fills the category level combo from material group data
 * and restricts the role pickers. When iscategory is on, either at new-data time or when the field
 * changes to true, setCategory loads the distinct nonzero levels of groups under standard JBFLBZ
 * and replaces the combo's items. The registration region is shown only when the supplier version
 * flag is on. Three role base-data fields share one F7 listener, which adds a roletype filter.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * 系统参数插件
 *
 */
public class SrmParameter extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit suppotentialroles = this.getControl("suppotentialroles");
        suppotentialroles.addBeforeF7SelectListener(this);
        BasedataEdit supradminroles = this.getControl("supradminroles");
        supradminroles.addBeforeF7SelectListener(this);
        BasedataEdit supuserrole = this.getControl("supuserrole");
        supuserrole.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置物料分类层级下拉框值
        Boolean iscategory = (Boolean) this.getModel().getDataEntity().getBoolean("iscategory");
        if(iscategory){
            setCategory();
        }
		boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
		if (enableSupplieSrmVersion){
			this.getView().setVisible(Boolean.TRUE, "regcountflex");
		} else {
			this.getView().setVisible(Boolean.FALSE, "regcountflex");
		}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry's new value is read, and it is cast to Boolean.
        // Switching iscategory to false does not clear the combo items.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(name) {
            case "iscategory":
                if((Boolean)newValue) {
                    setCategory();
                }
                break;
        }
        
    }
    
    /**
     * 设置分类层级下拉框选项
     */
    protected void setCategory() {
        List<String> levels = new ArrayList<String>();
        // Loads the level of every material group whose standard number is JBFLBZ, leaving out
        // level 0; the request trace id is used as the query key.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bd_materialgroup", "level",
                new QFilter[] {new QFilter("standard.number", "=", "JBFLBZ")
                    .and(new QFilter("level", "!=", 0))}, "level");
            DataSet group = dataSet.groupBy(new String[] {"level"}).finish()){
            while(group.hasNext()) {
                Row next = group.next();
                levels.add(next.getString("level"));
            }
        }
        ComboEdit comboEdit = this.getControl("categorylevel");
        // If the control is missing or no level rows come back, the existing combo items are kept
        // rather than cleared.
        if(comboEdit != null && !levels.isEmpty()) {
            List<ComboItem> items = new ArrayList<>(1024);
            for(String level : levels) {
                ComboItem comboItem = new ComboItem();
                comboItem.setId(level);
                comboItem.setValue(level);
                // The caption fills the level into the localized pattern " %1级"; for level 2, %1
                // becomes 2.
                comboItem.setCaption(
                        new LocaleString(ResManager.loadResFormat(ResManager.loadKDString(" %1级", "SrmParameter_1", "scm-srm-formplugin", new Object[0]), "SrmParameter_0", "scm-srm-formplugin", new Object[] {level})));
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
        }
    }

	/**
	 * BeforeF7Select(弹出过滤供应商管理员角色、供应商角色和供应商用户角色)
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if ("suppotentialroles".equals(name) || "supradminroles".equals(name) || "supuserrole".equals(name)) {
			// All three role fields get the same filter, roletype matching 3, added to the list's
			// existing filters; other fields open with the default list.
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("roletype", "match", "3"));
		}
	}

}
