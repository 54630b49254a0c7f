/* Stand-in for the host platform (kd.bos): hears tree node checks. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
