/*
 * Lets a form plug-in page an entry grid itself: the plug-in implements createEntryEntity to fill
 * one page of rows, and onCustomGetControl swaps in a grid whose page requests route back to it
 * through onFetchPageData. The default grid is replaced only when onCustomGetControl is called
 * with the matching key.
 */
package kd.scm.srm.formplugin.edit.portrait;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;

/**
 * 分页单据体: the plug-in fills one page of rows itself; the grid asks for each page.
 */
public interface IEntryGridControl {

    void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage);

    default void onFetchPageData(int startRowIndex, int pageRows, boolean isFirstPage) {
        createEntryEntity(startRowIndex, pageRows, isFirstPage);
    }

    /**
     * Supplies the grid under the key: on a page change it drops the shown rows and fetches the page.
     */
    default void onCustomGetControl(OnGetControlArgs e, String key, IFormView view) {
        if (key.equals(e.getKey())) {
            EntryGrid grid = new EntryGrid() {
                @Override
                protected void fetchPageData(int startRowIndex, int pageRows) {
                    // Rows are cleared first so the new page replaces the old one instead of being
                    // appended, and updateView then redraws it. isFirstPage is always passed as
                    // false for pages fetched by the grid.
                    view.getModel().deleteEntryData(key);
                    onFetchPageData(startRowIndex, pageRows, false);
                    view.updateView(key);
                }
            };
            grid.setKey(key);
            grid.setView(view);
            e.setControl(grid);
        }
    }
}
