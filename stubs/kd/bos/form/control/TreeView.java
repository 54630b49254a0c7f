/*
 * Stand-in for the host platform (kd.bos): a tree view holding its nodes, the focused node, the
 * expanded and checked node ids. The stand-in host fires node clicks and checks at its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean multi;
    private boolean rootVisible = true;

    /** What the user sees of the tree: the focused, expanded and checked nodes. */
    public static class TreeState {
        private String focusNodeId;
        private final Set<String> expandedNodeIds = new LinkedHashSet<>();
        private final Set<String> checkedNodeIds = new LinkedHashSet<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<>(expandedNodeIds);
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with the id anywhere in the tree, or null. */
    public TreeNode getNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Adds nodes under their parents when the parent is in the tree, else at the top. */
    public void addNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            TreeNode parent = n.getParentid() == null ? null : getNode(n.getParentid());
            if (parent != null) {
                parent.addChild(n);
            } else {
                nodes.add(n);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.checkedNodeIds.clear();
        state.expandedNodeIds.clear();
        state.focusNodeId = null;
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
    }

    public void expand(String nodeId) {
        state.expandedNodeIds.add(nodeId);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void checkNodesWithoutChild(List<TreeNode> list) {
        for (TreeNode n : list) {
            state.checkedNodeIds.add(n.getId());
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(TreeNodeClickListener.class, listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener(TreeNodeCheckListener.class, listener);
    }

    /** The user clicks a node: it takes the focus, then treeNodeClick. */
    public void clickNode(String nodeId) {
        state.focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(getListeners(TreeNodeClickListener.class))) {
            l.treeNodeClick(e);
        }
    }

    /** The user checks (or unchecks) a node, then treeNodeCheck. */
    public void checkNode(String nodeId, boolean checked) {
        if (checked) {
            state.checkedNodeIds.add(nodeId);
        } else {
            state.checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(getListeners(TreeNodeCheckListener.class))) {
            l.treeNodeCheck(e);
        }
    }
}
