/*
 * Stand-in for the host platform (kd.bos): the tree of a tree list: the group entity its nodes come
 * from (form metadata "tree": {"entity": ..., "group": list field}), the filters on those nodes.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class TreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final IDataEntityProperty groupProp;
    private final String groupEntity;

    public TreeModel(IDataEntityProperty groupProp, String groupEntity) {
        this.groupProp = groupProp;
        this.groupEntity = groupEntity;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The list field that groups rows under the tree nodes, or null. */
    public IDataEntityProperty getGroupProp() {
        return groupProp;
    }

    public String getGroupEntity() {
        return groupEntity;
    }
}
