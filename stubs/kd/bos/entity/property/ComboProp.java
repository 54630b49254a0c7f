/* Stand-in for the host platform (kd.bos): a combo field with its items (value and caption). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item with the given value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }

    public void addItem(String value, String caption) {
        comboItems.add(new ValueMapItem("", value, new LocaleString(caption)));
    }
}
