/*
 * Stand-in for the host platform: the data model of an open form over one data entity. Values are
 * read and written on the entity itself; an entry is found on the header or, for a sub-entry, on
 * the current row of its entry; a field with a row index is found on the entry whose rows hold it.
 * It records the other calls the code makes (init brackets, cache updates) so a run can read them.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;

public class FormModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> calls = new ArrayList<>();

    public FormModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Stand-in: the calls other than reads and writes, in order ("beginInit", "updateCache" ...). */
    public List<String> getCalls() {
        return calls;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return row(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        row(name, rowIndex).set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return owner(entryKey).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        calls.add("beginInit");
    }

    @Override
    public void endInit() {
        calls.add("endInit");
    }

    @Override
    public void updateCache() {
        calls.add("updateCache");
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        calls.add("updateEntryCache");
    }

    /** The header, or for a sub-entry the current row of the entry whose rows hold it. */
    private DynamicObject owner(String entryKey) {
        if (dataEntity.getDataEntityType().findProperty(entryKey) == null) {
            for (String entry : entries(dataEntity.getDataEntityType())) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
                int current = getEntryCurrentRowIndex(entry);
                if (entries(rows.getDynamicObjectType()).contains(entryKey) && current < rows.size()) {
                    return rows.get(current);
                }
            }
        }
        return dataEntity;
    }

    /** The row at the index of the entry (or current row's sub-entry) whose rows hold the field. */
    private DynamicObject row(String field, int rowIndex) {
        List<String> entries = entries(dataEntity.getDataEntityType());
        for (String entry : new ArrayList<>(entries)) {
            DynamicObjectType rowType = dataEntity.getDynamicObjectCollection(entry).getDynamicObjectType();
            entries.addAll(entries(rowType));
        }
        for (String entry : entries) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (rows.getDynamicObjectType().findProperty(field) != null) {
                return rows.get(rowIndex);
            }
        }
        throw new IllegalArgumentException("No entry of the form holds the field " + field);
    }

    private static List<String> entries(DynamicObjectType type) {
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : type == null ? new ArrayList<IDataEntityProperty>() : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                entries.add(property.getName());
            }
        }
        return entries;
    }
}
