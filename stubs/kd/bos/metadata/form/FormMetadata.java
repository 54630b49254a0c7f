/* Stand-in for the host platform (kd.bos): a form's design metadata; its items are the head fields' editors, then the other controls. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(FormMeta meta) {
        for (IDataEntityProperty p : meta.type.getProperties()) {
            LocaleString name = p.getDisplayName() == null ? new LocaleString(p.getName()) : p.getDisplayName();
            items.add(p instanceof EntryProp ? new ControlAp<>(p.getName(), name) : new FieldAp(p.getName(), name));
        }
        for (String key : meta.controls.keySet()) {
            if (meta.type.getProperty(key) == null) {
                items.add(new ControlAp<>(key, new LocaleString(key)));
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
