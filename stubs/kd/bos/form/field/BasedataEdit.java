/* Stand-in for the host platform (kd.bos): the editor of a base-data field and its lookup listeners. */
package kd.bos.form.field;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        addListener(BeforeF7ViewDetailListener.class, listener);
    }

    /** The user opens the detail of the field's value (row -1 for a head field); returns the event. */
    public BeforeF7ViewDetailEvent viewDetail(int row) {
        Object value = row < 0 ? view.getModel().getValue(key) : view.getModel().getValue(key, row);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        for (BeforeF7ViewDetailListener l : new ArrayList<>(getListeners(BeforeF7ViewDetailListener.class))) {
            l.beforeF7ViewDetail(e);
        }
        return e;
    }
}
