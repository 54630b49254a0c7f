/* Stand-in for the host platform (kd.bos): a decimal field; a value set into it takes the field's scale (the host's default, 10). */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, BigDecimal.ZERO);
    }

    public int getScale() {
        // Fixed at 10 here; the platform returns the field's own scale.
        return 10;
    }
}
