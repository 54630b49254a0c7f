/* Stand-in for the host platform (kd.bos): a date or date-time field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name, null);
    }
}
