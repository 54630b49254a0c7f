/* Stand-in for the host platform (kd.bos): an entry (a collection of rows of its own type). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private String keyFieldId;
    /** Display-only entry: filled by the plug-ins, never saved. */
    private boolean dbIgnore;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }

    public void setKeyFieldId(String keyFieldId) {
        this.keyFieldId = keyFieldId;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
