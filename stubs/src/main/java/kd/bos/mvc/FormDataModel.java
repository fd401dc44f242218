// Host platform stand-in: the data model of a form.
package kd.bos.mvc;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

/**
 * Holds the form's data entity (a DynamicObject of the form's entity type) and a current row per
 * entry. Setting a value converts it to the field's type and, outside beginInit/endInit, raises
 * propertyChanged on the view's plug-ins when the value changed.
 */
public class FormDataModel implements IDataModel {

    private final FormView view;

    private volatile DynamicObject data;

    private final Map<String, Integer> currentRows = new ConcurrentHashMap<>();

    private int initDepth;

    FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** Replaces the data entity (a loaded record); current rows go back to the first. */
    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** The entry holding this field, or null for a header (or unknown) field. */
    String entryOf(String key) {
        if (getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (EntryType et : getDataEntityType().getEntries().values()) {
            if (et.getProperty(key) != null) {
                return et.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        set(entry == null ? data : getEntryRowEntity(entry, getEntryCurrentRowIndex(entry)), key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        set(entry == null ? data : getEntryRowEntity(entry, row), key, value);
    }

    private void set(DynamicObject target, String key, Object value) {
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        FieldProp prop = target.getDataEntityType().getProperty(key);
        if (initDepth == 0 && prop != null && !same(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop);
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The current row of the entry (the first row until one is chosen), -1 when it has none. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return Math.min(currentRows.getOrDefault(entry, 0), getEntryRowCount(entry) - 1);
    }

    void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** The row, or null when there is no such row. */
    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
    }

    /** Inserts a new row at this index, makes it current and raises afterAddRow. */
    @Override
    public void insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        insert(entry, row, new DynamicObject(rows.getDynamicObjectType()));
    }

    private void insert(String entry, int row, DynamicObject obj) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        row = Math.max(0, Math.min(row, rows.size()));
        rows.add(row, obj);
        currentRows.put(entry, row);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, getDataEntityType().getProperty(entry),
                new RowDataEntity[] {new RowDataEntity(row)});
        view.fire(p -> p.afterAddRow(args));
    }

    /** Inserts a copy of the row after it (as an added row). */
    void copyEntryRow(String entry, int row) {
        DynamicObject src = getEntryRowEntity(entry, row);
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (String name : src.getDataEntityType().getProperties().keySet()) {
            copy.set(name, src.get(name));
        }
        insert(entry, row + 1, copy);
    }

    /** Moves a row to another index and keeps it current. */
    void moveEntryRow(String entry, int row, int to) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && to >= 0 && to < rows.size()) {
            rows.add(to, rows.remove(row));
            currentRows.put(entry, to);
        }
    }

    /** Raises beforeDeleteRow, removes the row, raises afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entry, int row) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, new int[] {row});
        view.fire(p -> p.beforeDeleteRow(before));
        getEntryEntity(entry).remove(row);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, getDataEntityType().getProperty(entry));
        view.fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public synchronized void beginInit() {
        initDepth++;
    }

    @Override
    public synchronized void endInit() {
        initDepth--;
    }

    /** The stand-in does not track changes. */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
