/* Stand-in for the host platform (kd.bos): hears tree node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
