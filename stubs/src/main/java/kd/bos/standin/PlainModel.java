/*
 * Stand-in for the host platform: the data model of a form over one data entity. A new entity (and
 * a new entry row) holds the platform's defaults: false in check boxes, 0 in decimal fields. A
 * value set is converted to the field's kind (a check box takes "1"/"true", a combo its text, a
 * decimal a number, multi base data its rows, each base data by its pk, loaded when read). A
 * sub-entry is the one of the current row of its entry. Init mode is kept as a depth; the stand-in
 * raises no change events, so it only has to pair. The other calls (init brackets, cache updates)
 * are recorded so a run can read them back.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class PlainModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private int initDepth;

    /** A model over a new data entity of the entity key. */
    public PlainModel(String entityNumber) {
        this(withDefaults(new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber))));
    }

    /** A model over a data entity the host gives (for instance one loaded from the store). */
    public PlainModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry == null) {
            set(dataEntity, name, value);
        } else {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            set(dataEntity, name, value);
        } else {
            set(getEntryRowEntity(entry, rowIndex), name, value);
        }
    }

    @Override
    public void beginInit() {
        calls.add("beginInit");
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth == 0) {
            throw new IllegalStateException("endInit without beginInit");
        }
        calls.add("endInit");
        initDepth--;
    }

    @Override
    public void updateCache() {
        calls.add("updateCache");
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        calls.add("updateEntryCache");
    }

    /** Stand-in: the calls other than reads and writes, in order ("beginInit", "updateCache" ...). */
    public List<String> getCalls() {
        return calls;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String entry = dataEntity.getDataEntityType().getProperty(entryKey) == null ? entryOf(entryKey) : null;
        if (entry != null) {
            int current = getEntryCurrentRowIndex(entry);
            if (current >= 0) {
                return getEntryRowEntity(entry, current).getDynamicObjectCollection(entryKey);
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return size == 0 ? -1 : row == null ? 0 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** Stand-in: a new row at the end of the entry, with the defaults; its index. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        withDefaults(rows.addNew());
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /**
     * The entry (or sub-entry) whose rows hold the field, or null for a header field (or one the
     * form lacks).
     */
    public String entryOf(String name) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        return type.getProperty(name) != null ? null : entryOf(type, name);
    }

    private static String entryOf(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (rowType.findProperty(name) != null) {
                    return property.getName();
                }
                String subEntry = entryOf(rowType, name);
                if (subEntry != null) {
                    return subEntry;
                }
            }
        }
        return null;
    }

    /** The property of a header, entry or sub-entry field, or null. */
    public IDataEntityProperty findProperty(String name) {
        String entry = entryOf(name);
        return entry == null ? dataEntity.getDataEntityType().getProperty(name)
            : getEntryEntity(entry).getDynamicObjectType().findProperty(name);
    }

    private static void set(DynamicObject target, String name, Object value) {
        IDataEntityProperty property = target.getDataEntityType().getProperty(name);
        if (value != null && property instanceof BooleanProp && !(value instanceof Boolean)) {
            value = "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        } else if (value != null && property instanceof ComboProp) {
            value = value.toString();
        } else if (value != null && property instanceof DecimalProp && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        } else if (value instanceof DynamicObjectCollection && property instanceof MulBasedataProp
            && !(value instanceof MulBasedataDynamicObjectCollection)) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), target);
            for (DynamicObject given : (DynamicObjectCollection) value) {
                rows.addNew().set("fbasedataid", DataStore.toPk(given.get("fbasedataid")));
            }
            value = rows;
        }
        target.set(name, value);
    }

    private static DynamicObject withDefaults(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof BooleanProp) {
                obj.set(property.getName(), Boolean.FALSE);
            } else if (property instanceof DecimalProp) {
                obj.set(property.getName(), BigDecimal.ZERO);
            }
        }
        return obj;
    }
}
