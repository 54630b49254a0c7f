/* Stand-in for the host platform (kd.bos): the list control of a list form. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.events.ListHyperLinkClickListener;

public class BillList extends AbstractGrid {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener listener) {
        addListener(ListHyperLinkClickListener.class, listener);
    }
}
