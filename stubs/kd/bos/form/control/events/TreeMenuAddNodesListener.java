/* Stand-in for the host platform (kd.bos): hears the nodes a tree menu is about to show. */
package kd.bos.form.control.events;

public interface TreeMenuAddNodesListener {
    void addNodes(TreeMenuAddNodesEvent e);
}
