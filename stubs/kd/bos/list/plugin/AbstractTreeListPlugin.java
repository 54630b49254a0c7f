/* Stand-in for the host platform (kd.bos): the base of tree-list plug-ins. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.TreeModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
