/* Stand-in for the host platform (kd.bos): the grid of an entry. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }
}
