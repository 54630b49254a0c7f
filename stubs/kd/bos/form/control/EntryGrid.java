/* Stand-in for the host platform (kd.bos): the grid of an entry. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends AbstractGrid {
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    private int pageRow = 20;

    /** Rows shown on one page. */
    public int getPageRow() {
        return pageRow;
    }

    /** The user turns the grid to a page (from 0): the host fetches its rows. */
    public void turnPage(int page) {
        fetchPageData(page * pageRow, pageRow);
    }

    /** Fetches a page of rows; a grid whose plug-in pages the rows itself overrides it. */
    protected void fetchPageData(int startRowIndex, int pageRows) {
    }

    /** Clicks a row as the user would: it becomes the selection, then entryRowClick. */
    public void entryRowClick(int row) {
        ((FormView) view).clickRow(key, row);
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** The grid's state: the selected rows. */
    public static final class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
