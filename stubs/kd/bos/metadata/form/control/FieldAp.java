/* Stand-in for the host platform (kd.bos): the design metadata of a field's editor. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    public FieldAp(String key, LocaleString name) {
        super(key, name);
    }
}
