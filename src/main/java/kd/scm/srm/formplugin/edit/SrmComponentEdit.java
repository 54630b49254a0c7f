/*
 * Form plugin for a portal component record. A new record gets default org values, and it also
 * gets a preset group when the caller passes a group_id custom parameter. In the entry grid,
 * choosing an entry type writes that type's combo item name into the row's entry name. Changing an
 * entry name copies the name to the header button field that matches the row's type.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.scm.common.util.SrmCommonUtil;

public class SrmComponentEdit extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        SrmCommonUtil.setOrgDefaultValue(getModel());
        FormShowParameter fsp = getView().getFormShowParameter();
        // Without this parameter the group keeps whatever value the new record was created with.
        if (fsp.getCustomParam("group_id") != null) {
            getModel().setValue("group", fsp.getCustomParam("group_id"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        switch (property.getName()) {
            case "entrytype":
                ChangeData[] changeSet = e.getChangeSet();
                for (ChangeData changeData : changeSet) {
                    DynamicObject dataEntity = changeData.getDataEntity();
                    DynamicProperty entrytype = dataEntity.getDynamicObjectType().getProperty("entrytype");
                    if (entrytype instanceof ComboProp) {
                        // The new value is looked up among the combo items to get its display
                        // name. Each changed row is handled with its own row index, so several
                        // rows changed at once are all updated.
                        String itemByName = ((ComboProp) entrytype).getItemByName(String.valueOf(changeData.getNewValue()));
                        getView().getModel().setValue("entryname", itemByName, changeData.getRowIndex());
                    }
                }
                break;
            case "entryname":
                ChangeData[] changeSet2 = e.getChangeSet();
                for (ChangeData changeData : changeSet2) {
                    doEntryNameChange(changeData.getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    private void doEntryNameChange(int rowIndex) {
        Object entrytype = getModel().getValue("entrytype", rowIndex);
        Object entryname = getModel().getValue("entryname", rowIndex);
        // Types 2, 3 and 5 map to the registration, registration query and login button names;
        // other types change nothing. Each header field holds only one value, so when several rows
        // share a type, the row renamed last wins.
        if ("2".equals(entrytype)) {
            getModel().setValue("regbuttonname", entryname);
        }
        if ("3".equals(entrytype)) {
            getModel().setValue("regquerybutton", entryname);
        }
        if ("5".equals(entrytype)) {
            getModel().setValue("loginbutton", entryname);
        }
    }
}
