/*
 * Stand-in for the host platform (kd.bos): the view of a list. Opening or refreshing it runs the
 * list plug-ins' setFilter and queries the entity's rows from the store; the user selects rows by
 * pk; operations run on the selected rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Operations;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    /** The row whose hyperlink the user clicked last (the current row); ticking rows clears it. */
    private ListSelectedRow current;
    private List<QFilter> filters = new ArrayList<>();
    private final TreeModel treeModel;
    private final java.util.Map<String, List<kd.bos.entity.ValueMapItem>> filterItems = new java.util.HashMap<>();
    private final List<IListColumn> columns = new ArrayList<>();
    /** the id of the tree's root node (metadata "tree": {"root": ...}) */
    private String rootId = "";
    private final FilterContainerInitArgs filterPanel = new FilterContainerInitArgs();

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        JSONObject tree = meta.raw.getJSONObject("tree");
        treeModel = tree == null ? new TreeModel(null, null)
                : new TreeModel(meta.type.getProperty(tree.getString("group")), tree.getString("entity"));
        if (tree != null && tree.getString("root") != null) {
            rootId = tree.getString("root");
        }
    }

    /** The list's columns (metadata "columns"), as the plug-ins left them in beforeCreateListColumns. */
    public List<IListColumn> getListColumns() {
        return columns;
    }

    /** Fires a list event at the list plug-ins, in order. */
    private void listPlugins(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    /** A lookup list (F7) runs none of the list form's plug-ins. */
    @Override
    protected List<String> pluginNames() {
        return ((ListShowParameter) parameter).isLookUp() ? new ArrayList<>() : meta.listPlugins;
    }

    /** A tree list first builds its tree (initializeTree, initTreeToolbar, then the group nodes), then queries. */
    @Override
    protected void loadData() {
        com.alibaba.fastjson.JSONArray keys = meta.raw.getJSONArray("columns");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            columns.add(new ListColumn(keys.getString(i)));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        listPlugins(p -> p.beforeCreateListColumns(args));
        if (treeModel.getGroupEntity() != null) {
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).initializeTree(e);
                    ((AbstractTreeListPlugin) p).initTreeToolbar(e);
                }
            }
            TreeView tree = getControl("treeview");
            TreeNode root = new TreeNode("", rootId, "");
            tree.addNode(root);
            for (DynamicObject g : Query.heads(treeModel.getGroupEntity(), treeModel.getTreeFilter().toArray(new QFilter[0]))) {
                root.addChild(new TreeNode("", String.valueOf(g.getPkValue()), g.getString("name")));
            }
        }
        buildFilterColumns();
        initFilterPanel();
        refresh();
    }

    /** The filter panel ("filters": {"common": [fields], "fast": [fields]}); filterContainerInit may set its defaults. */
    private void initFilterPanel() {
        JSONObject f = meta.raw.getJSONObject("filters");
        if (f == null) {
            return;
        }
        for (Object k : f.getJSONArray("common")) {
            filterPanel.getCommonFilterColumns().add(new FilterColumn((String) k));
        }
        for (Object k : f.getJSONArray("fast")) {
            filterPanel.getFastFilterColumns().add(new FilterColumn((String) k));
        }
        listPlugins(p -> p.filterContainerInit(filterPanel));
    }

    public FilterContainerInitArgs getFilterPanel() {
        return filterPanel;
    }

    /** The user chooses values of a filter-panel column; the list is queried again. */
    public void setFilterValues(String fieldName, Object... values) {
        for (FilterColumn c : filterPanel.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                c.setDefaultValues(values);
            }
        }
        refresh();
    }

    /** The panel's non-blank values filter the rows: a common column by its values, the fast columns by text (any of them). */
    private void addPanelFilters(List<QFilter> filters) {
        for (FilterColumn c : filterPanel.getCommonFilterColumns()) {
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            values.removeIf(v -> v == null || v.toString().isEmpty());
            if (!values.isEmpty()) {
                filters.add(new QFilter(c.getFieldName(), "in", values));
            }
        }
        QFilter fast = null;
        for (FilterColumn c : filterPanel.getFastFilterColumns()) {
            for (Object v : c.getDefaultValues()) {
                if (v != null && !v.toString().isEmpty()) {
                    QFilter q = new QFilter(c.getFieldName(), "like", "%" + v + "%");
                    fast = fast == null ? q : fast.or(q);
                }
            }
        }
        if (fast != null) {
            filters.add(fast);
        }
    }

    /** The filter panel's combo columns: the plug-ins may drop items (listColumnCompareTypesSet). */
    private void buildFilterColumns() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : meta.type.getProperties()) {
            if (p instanceof kd.bos.entity.property.ComboProp) {
                ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(this, p.getName(),
                        new ArrayList<>(((kd.bos.entity.property.ComboProp) p).getComboItems()));
                listPlugins(l -> l.listColumnCompareTypesSet(e));
                filterItems.put(p.getName(), e.getComboItems());
            }
        }
    }

    /** The items the filter panel offers for a combo field. */
    public List<kd.bos.entity.ValueMapItem> getFilterItems(String fieldKey) {
        return filterItems.get(fieldKey);
    }

    /** The user clicks a node of the list's tree: the list shows that group's rows. */
    public void clickTreeNode(String nodeId) {
        TreeView tree = getControl("treeview");
        tree.clickNode(nodeId);
        refresh();
    }

    /** Runs setFilter (given with the panel's filters) and queries the rows again; the selection keeps the rows still listed. */
    @Override
    public void refresh() {
        List<QFilter> given = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().allFilters());
        // the host hands the filter panel's values to setFilter with the given filters
        addPanelFilters(given);
        SetFilterEvent e = new SetFilterEvent(this, given);
        listPlugins(p -> p.setFilter(e));
        filters = new ArrayList<>(e.getQFilters());
        String focus = treeModel.getGroupProp() == null ? null : this.<TreeView>getControl("treeview").getTreeState().getFocusNodeId();
        if (focus != null && !focus.isEmpty() && !focus.equals(rootId)) {
            filters.add(new QFilter(treeModel.getGroupProp().getName(), "=", Store.toLong(focus)));
        }
        filters.addAll(e.getCustomQFilters());
        rows.clear();
        for (Query.Match m : Query.matches(meta.type.getName(), new ArrayList<>(), filters.toArray(new QFilter[0]), e.getOrderBy())) {
            if (!rows.contains(m.head)) {
                rows.add(m.head);
            }
        }
        selection.removeIf(r -> rows.stream().noneMatch(o -> Store.toLong(o.getPkValue()) == Store.toLong(r.getPrimaryKeyValue())));
    }

    /** The rows the list shows (as stored). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The filters of the last query (the given ones and the plug-ins'). */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** The user ticks rows by pk (the selection is replaced). */
    public void selectRows(Object... pks) {
        selection.clear();
        current = null;
        for (Object pk : pks) {
            selection.add(row(pk));
        }
    }

    /** The list row of a pk, as the host describes it (bill no, number, name, row index). */
    private ListSelectedRow row(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject obj = Store.get(meta.type.getName(), pk);
        if (obj != null) {
            row.setBillNo(obj.getString("billno"));
            row.setNumber(obj.getString("number"));
            row.setName(obj.getString("name"));
        }
        row.setRowKey(rows.indexOf(obj));
        return row;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current != null ? current : selection.isEmpty() ? null : selection.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public String getBillFormId() {
        return meta.formId;
    }

    @Override
    public IListModel getListModel() {
        MainEntityType type = meta.type;
        return () -> type;
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    /** List operations run on the selected rows; the list is queried again afterwards. */
    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        if (meta.operation(operateKey) == null) {
            return super.execute(operateKey, option);
        }
        OperationResult result = Operations.execute(operateKey, meta.type.getName(), selection.getPrimaryKeyValues(), option);
        if (!result.isSuccess()) {
            getNotifications().add(result.getMessage());
        } else if ("new".equals(meta.operation(operateKey).getString("type"))) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.formId);
            bill.setStatus(OperationStatus.ADDNEW);
            showForm(bill);
        }
        refresh();
        return result;
    }

    /** The user clicks a hyperlink column of a row: billListHyperLinkClick, the list's listeners, else the bill opens. */
    public void clickListHyperlink(String fieldKey, Object pk) {
        // the clicked row becomes the current row; the ticked rows stay ticked
        current = row(pk);
        int index = current.getRowKey();
        BillList list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, fieldKey, index);
        listPlugins(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        List<ListHyperLinkClickListener> listeners = list.getListeners(ListHyperLinkClickListener.class);
        for (ListHyperLinkClickListener l : new ArrayList<>(listeners)) {
            l.hyperLinkClick(new ListHyperLinkClickEvent(list, fieldKey, index));
        }
        if (listeners.isEmpty()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.formId);
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }
}
