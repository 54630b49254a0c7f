/* Stand-in for the host platform (kd.bos): the editor of a combo field; it holds the items offered. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
