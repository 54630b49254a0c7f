/*
 * Stand-in for the host platform (kd.bos): the data model of a form. It holds the form's data
 * object, finds the entry of each field from the entity type, turns ids set into base-data
 * fields into the stored objects, and fires propertyChanged when a value changes (not while
 * between beginInit and endInit).
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject data;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    /** field key -> the chain of entries that hold it (empty for a head field) */
    private final Map<String, List<String>> owners = new HashMap<>();
    private final Map<String, DynamicProperty> props = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        index(type, new ArrayList<>());
        this.data = new DynamicObject(type);
    }

    private void index(DynamicObjectType t, List<String> chain) {
        for (IDataEntityProperty p : t.getProperties()) {
            owners.put(p.getName(), chain);
            props.put(p.getName(), (DynamicProperty) p);
            if (p instanceof EntryProp) {
                List<String> sub = new ArrayList<>(chain);
                sub.add(p.getName());
                index(((EntryProp) p).getItemType(), sub);
            }
        }
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return props.get(key);
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> chain = owners.get(entryKey);
        if (chain == null || chain.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parent = chain.get(chain.size() - 1);
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(((EntryProp) props.get(entryKey)).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        dataChanged |= initLevel == 0;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = entry.get(rows[i]);
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                row.set(v.getKey(), toValue(v.getKey(), v.getValue()));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        currentRows.remove(entryKey);
        dataChanged |= initLevel == 0;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** The object that holds a field: the head, or the given row of the field's entry. */
    private DynamicObject holder(String key, int row) {
        List<String> chain = owners.get(key);
        if (chain == null || chain.isEmpty()) {
            return data;
        }
        String entry = chain.get(chain.size() - 1);
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        // No beforePropertyChanged event reaches listeners here, unlike the host model, which
        // fires it before the value is written.
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object newValue = toValue(key, value);
        Object oldValue = holder.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        holder.set(key, newValue);
        if (initLevel > 0) {
            return;
        }
        dataChanged = true;
        List<String> chain = owners.get(key);
        int rowIndex = chain == null || chain.isEmpty() ? 0 : (row < 0 ? getEntryCurrentRowIndex(chain.get(chain.size() - 1)) : row);
        IDataEntityProperty prop = props.containsKey(key) ? props.get(key) : new DynamicProperty(key, null);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(rowIndex, holder, oldValue, newValue)});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    /** A base-data field set by id holds the stored object (or nothing when the id is blank or unknown); a multi-language one a locale value. */
    private Object toValue(String key, Object value) {
        DynamicProperty p = props.get(key);
        if (p instanceof kd.bos.entity.property.MuliLangTextProp && value instanceof String) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        if (!(p instanceof BasedataProp) || value instanceof DynamicObject) {
            return value;
        }
        return Store.loadRef(((BasedataProp) p).getBaseEntityId(), value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    /** Loads a stored record; it takes the form's entity type, as the host loads it. */
    @Override
    public void load(Object pk) {
        // No afterLoadData event reaches listeners after loading, unlike the host model.
        DynamicObject loaded = Store.load(type.getName(), pk);
        if (loaded == null) {
            throw new kd.bos.exception.KDBizException("数据不存在: " + type.getName() + " " + pk);
        }
        DynamicObject typed = new DynamicObject(type);
        loaded.values().forEach(typed::set);
        typed.getDataEntityState().setFromDatabase(true);
        setDataEntity(typed);
        dataChanged = false;
    }
}
