/* Stand-in for the host platform (kd.bos): the editor of a text field; its button click reaches the click listeners. */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public String getFieldKey() {
        return key;
    }
}
