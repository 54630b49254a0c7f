/* Stand-in for the host platform (kd.bos): a node of a tree view (parent id, id, text, children). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.parentid = id;
        children.add(child);
    }

    /** This node or a node under it with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId.equals(id)) {
            return this;
        }
        for (TreeNode c : children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode n = c.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
