/* Stand-in for the host platform (kd.bos): a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Object getValue(Object dataEntity);
}
