/*
 * Stand-in for the host platform (kd.bos): the view of an open form. It builds the model and the
 * plug-ins named in the form metadata, fires the host's events in the host's order, and records
 * what a user would see: messages, notifications, confirms, visible and enabled states, shown
 * forms. Its public "user" methods are the actions a user takes (click, set a field, answer ...),
 * each firing what the host fires.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Controls;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Operations;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();

    /** A confirm or message box waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this(message, options, listener, null);
        }

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Set<String> customControls = new LinkedHashSet<>();
    private boolean shut;
    private boolean closed;
    private Object returnData;

    protected FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new BillModel(meta.type);
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        PAGES.put(pageId, this);
    }

    /** Opens a form as the host does: plug-ins from the metadata, then preOpenForm ... afterBindData. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter
                ? new kd.bos.mvc.list.ListView(FormMeta.of(((ListShowParameter) parameter).getBillFormId()), parameter, parent)
                : new FormView(FormMeta.of(parameter.getFormId()), parameter, parent);
        view.start();
        return view;
    }

    protected List<String> pluginNames() {
        return meta.plugins;
    }

    private void start() {
        for (String name : pluginNames()) {
            AbstractFormPlugin plugin = Host.create(name);
            plugin.setView(this);
            plugins.add(plugin);
            model.addDataModelListener(plugin);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            shut = true;
            String msg = pre.getCancelMessage();
            if (msg != null) {
                messages.add(msg);
                if (parent != null) {
                    parent.messages.add(msg);
                }
            }
            if (pre.getCancelFormShowParameter() != null) {
                shownForms.add(open(pre.getCancelFormShowParameter(), parent));
            }
            return;
        }
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData();
        bindData();
        model.setDataChanged(false);
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** Loads the saved bill into the model, then afterLoadData. */
    private void load(Object pk) {
        model.load(pk);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterLoadData(e);
        }
    }

    /** A bill opened with a pk loads it (afterLoadData); otherwise createNewData, then afterCreateNewData. */
    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject e = new EventObject(this);
        if (pk != null && kd.bos.host.Store.toLong(pk) != 0L) {
            load(pk);
            return;
        }
        BizDataEventArgs args = new BizDataEventArgs(this);
        for (AbstractFormPlugin p : plugins) {
            p.createNewData(args);
        }
        if (args.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) args.getDataEntity());
        } else {
            model.createNewData();
            // field defaults of a new object (metadata "defaults"; "$org" is the current org)
            JSONObject defaults = meta.raw.getJSONObject("defaults");
            if (defaults != null) {
                model.beginInit();
                for (String key : defaults.keySet()) {
                    Object v = defaults.get(key);
                    model.setValue(key, "$org".equals(v) ? kd.bos.context.RequestContext.get().getOrgId() : v);
                }
                model.endInit();
            }
            // an app's parameter form (metadata "appParam": the app id) opens on the app's stored parameters
            if (meta.raw.containsKey("appParam")) {
                kd.bos.entity.param.AppParam app = new kd.bos.entity.param.AppParam();
                app.setAppId(meta.raw.getString("appParam"));
                model.beginInit();
                kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(app).forEach((k, v) -> {
                    if (meta.type.getProperty(k) != null) {
                        model.setValue(k, v);
                    }
                });
                model.endInit();
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        // "entityId": the form's own entity when its records live in another one's store ("entity")
        return meta.raw.containsKey("entityId") ? meta.raw.getString("entityId") : meta.type.getName();
    }

    @Override
    public String getFormId() {
        return meta.formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /**
     * The page cache here is a plain map held by this view object, so its values last only as long
     * as the view does; the platform keeps a page's cache in its cache service under the page id.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /** The control under the key: a custom control from the plug-ins, or one made from the metadata; null when the form lacks it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            if (customControls.contains(key)) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (AbstractFormPlugin p : plugins) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            if (c == null) {
                c = Controls.create(meta, key);
            }
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add(message);
        if (listener != null) {
            confirms.add(new Confirm(message, MessageBoxOptions.OK, listener));
        }
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showMessage(message, detail, type);
        if (listener != null) {
            confirms.add(new Confirm(message, options, listener));
        }
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    /**
     * The duration is ignored in this stub, which only records the text; the platform uses it for
     * how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    /**
     * The duration is ignored here as well, unlike the platform, where it sets how long the
     * success tip is shown.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(new Confirm(message, options, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Confirm(detail == null || detail.isEmpty() ? message : message + "\n" + detail, options, listener, customValue));
    }

    /** Messages shown (message boxes), oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Notifications shown (tips, errors, successes), oldest first. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Confirms and answerable message boxes not yet answered, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(open(parameter, this));
    }

    /** Forms this form opened, oldest first. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The form this form opened last, or null. */
    public FormView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (may cancel), the operation, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operateKey, op.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Runs an operation of the form: close, refresh and donothing are the form's own; others are the entity's. */
    protected OperationResult execute(String operateKey, OperateOption option) {
        JSONObject decl = meta.operation(operateKey);
        OperationResult result = new OperationResult();
        if ("close".equals(operateKey)) {
            close();
            return result;
        }
        if ("refresh".equals(operateKey) && decl == null) {
            refresh();
            return result;
        }
        if (decl == null || "donothing".equals(decl.getString("type"))) {
            return decl == null && !"donothing".equals(operateKey) ? failed("操作不存在: " + operateKey) : result;
        }
        DynamicObject data = model.getDataEntity(true);
        // "stored": the operation works on the saved bill, not on the form's data
        result = decl.getBooleanValue("stored") ? Operations.execute(operateKey, meta.type.getName(), new Object[]{data.getPkValue()}, option)
                : Operations.execute(operateKey, meta.type.getName(), new DynamicObject[]{data}, option);
        if (result.isSuccess()) {
            model.setDataChanged(false);
        } else {
            notifications.add(result.getMessage());
        }
        return result;
    }

    protected static OperationResult failed(String message) {
        OperationResult result = new OperationResult();
        result.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo(message, null));
        return result;
    }

    /** Reloads the form's data from the store (a saved bill) or anew. */
    public void refresh() {
        Object pk = model.getPKValue();
        if (kd.bos.host.Store.toLong(pk) != 0L) {
            load(pk);
        } else if (!(parameter instanceof BillShowParameter)) {
            // a dynamic form is built anew (createNewData, afterCreateNewData, binding)
            loadData();
        } else {
            return;
        }
        bindData();
    }

    /**
     * Empty in this stub, unlike the platform, which pushes the model's current values to the
     * client; here nothing is sent, and values are read straight from the model.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    /** Closes the form: beforeClosed (may cancel), then the opener's closedCallBack with the returned data. */
    @Override
    public void close() {
        if (!closed && beforeClosed() != null) {
            closed();
        }
    }

    /**
     * The user closes the form (its close button): beforeClosed; when the plug-ins leave the
     * data-change check on and the data changed, the host asks first and the form stays open.
     */
    public void userClose() {
        BeforeClosedEvent before = beforeClosed();
        if (before == null) {
            return;
        }
        if (before.isCheckDataChange() && model.isDataChanged()) {
            confirms.add(new Confirm("数据已修改，是否放弃修改并退出？", MessageBoxOptions.YesNo, null));
            return;
        }
        closed();
    }

    private BeforeClosedEvent beforeClosed() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        return before.isCancel() ? null : before;
    }

    private void closed() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : new ArrayList<>(parent.plugins)) {
                Object target = callBack.getPlugin();
                if (target == p || p.getClass().getName().equals(target)) {
                    p.closedCallBack(event);
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** True when a plug-in kept the form from opening (preOpenForm cancelled). */
    public boolean isShut() {
        return shut;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Empty in this stub, as is hideLoading; the platform shows a loading mask with this text on
     * the client, and hideLoading takes it away.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            customControls.add(key);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> c == kd.bos.form.IClientViewProxy.class ? new ClientViewProxy(this) : Host.service(c));
    }

    // ---- the user's actions ----

    /** The host shows a plug-in's business error (KDBizException) from a user's action as a message; the action stops. */
    private void shown(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            messages.add(e.getMessage());
        }
    }

    /** The user clicks a button: beforeClick, click, then the operation the button is bound to. */
    public void clickButton(String key) {
        shown(() -> click(key));
    }

    private void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getListeners(ClickListener.class))) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getListeners(ClickListener.class))) {
            l.click(e);
        }
        String op = meta.items.get(key);
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** The user clicks a toolbar item: beforeItemClick (may cancel), itemClick, then its operation. */
    public void clickItem(String toolbarKey, String itemKey) {
        shown(() -> itemClick(toolbarKey, itemKey));
    }

    private void itemClick(String toolbarKey, String itemKey) {
        Control toolbar = getControl(toolbarKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(toolbar.getListeners(ItemClickListener.class));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractBillPlugIn || p instanceof AbstractListPlugin) {
                listeners.add(p);
            }
        }
        String op = meta.items.get(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.itemClick(click);
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** The user enters a value into a head field. */
    public void setFieldValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user enters a value into an entry cell. */
    public void setFieldValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    /** The user opens the lookup of a base-data field; the event tells what the lookup would show. */
    public BeforeF7SelectEvent openF7(String fieldKey, int row) {
        Control edit = getControl(fieldKey);
        kd.bos.dataentity.metadata.IDataEntityProperty prop = model.getProperty(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : fieldKey);
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getListeners(BeforeF7SelectListener.class))) {
            l.beforeF7Select(e);
        }
        return e;
    }

    public BeforeF7SelectEvent openF7(String fieldKey) {
        return openF7(fieldKey, -1);
    }

    /** The user clicks a hyperlink field (in an entry row, or a head field with row 0). */
    public void clickHyperlink(String entryKey, String fieldKey, int row) {
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
        Set<HyperLinkClickListener> listeners = new LinkedHashSet<>();
        if (entryKey != null) {
            listeners.addAll(getControl(entryKey).getListeners(HyperLinkClickListener.class));
        }
        listeners.addAll(getControl(fieldKey).getListeners(HyperLinkClickListener.class));
        HyperLinkClickEvent e = new HyperLinkClickEvent(getControl(entryKey == null ? fieldKey : entryKey), fieldKey, row);
        for (HyperLinkClickListener l : listeners) {
            l.hyperLinkClick(e);
        }
    }

    /** The user selects entry rows without clicking (check boxes). */
    public void selectEntryRows(String entryKey, int... rows) {
        this.<EntryGrid>getControl(entryKey).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The user clicks an entry row: it becomes the selection and the current row, then entryRowClick. */
    public void clickRow(String entryKey, int row) {
        selectEntryRows(entryKey, row);
        Control grid = getControl(entryKey);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getListeners(RowClickEventListener.class))) {
            l.entryRowClick(e);
        }
    }

    /** The user selects a tab page. */
    public void selectTab(String tabKey, String pageKey) {
        kd.bos.form.container.Tab tab = getControl(tabKey);
        tab.selectTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.getListeners(TabSelectListener.class))) {
            l.tabSelected(e);
        }
    }

    /** The user answers the oldest open confirm or message box; its custom value comes back with the answer. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is open");
        }
        Confirm c = confirms.remove(0);
        if (c.listener == null) {
            if (result == MessageBoxResult.Yes && c.options == MessageBoxOptions.YesNo && c.message.startsWith("数据已修改")) {
                closed();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result, c.customValue);
        IFormPlugin target = c.listener.getPlugin();
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (target == null || target == p) {
                p.confirmCallBack(e);
            }
        }
    }

    public Map<String, String> pageCacheValues() {
        return pageCache;
    }

    @Override
    public String toString() {
        return "FormView[" + meta.formId + "] messages=" + messages + " notifications=" + notifications;
    }
}
