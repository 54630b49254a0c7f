/* Stand-in for the host platform (kd.bos): a tree menu (navigation bar) and the nodes it shows. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;

public class TreeMenu extends Control {
    private List<TreeMenuNode> nodes = new ArrayList<>();

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        addListener(TreeMenuAddNodesListener.class, listener);
    }

    /** Shows the nodes in place of the earlier ones; the listeners hear them first. */
    public void addNodes(List<TreeMenuNode> nodes) {
        TreeMenuAddNodesEvent e = new TreeMenuAddNodesEvent(this, nodes);
        for (TreeMenuAddNodesListener l : getListeners(TreeMenuAddNodesListener.class)) {
            l.addNodes(e);
        }
        this.nodes = nodes;
    }

    public List<TreeMenuNode> getNodes() {
        return nodes;
    }
}
