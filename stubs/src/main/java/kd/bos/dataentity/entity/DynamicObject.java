/*
 * Stand-in for the host platform: a data entity of a DynamicObjectType, values by property name.
 * get("a.b") walks references, get("ref_id") gives a reference's pk, a never-set field reads null
 * ("" for a text field) and a never-set entry an empty collection. A reference that came from the store holds only its
 * entity and pk until it is read; then it takes in the stored record, when the store has it, in
 * place, so that every holder of the reference sees the one record.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.DataStore;

/**
 * Holds a record's values in an insertion-ordered map and, unlike the platform's DynamicObject,
 * whose type's properties are fixed, lets its DynamicObjectType grow: set and
 * getDynamicObjectCollection register a property for a name the type lacks, so writing an unknown
 * name succeeds here where the platform throws.
 */
public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    /** Stand-in: the fields a partial load carries; null for a whole record. */
    private Set<String> carried;
    /** Stand-in: a reference that holds only its pk until it is read. */
    private boolean reference;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** Stand-in: a reference to the record of an entity with this pk, loaded when it is read. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(entity == null ? new DynamicObjectType(null)
            : EntityMetadataCache.getDataEntityType(entity));
        ref.values.put("id", DataStore.toPk(pk));
        ref.reference = true;
        return ref;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Set<String> getCarried() {
        return carried;
    }

    public void setCarried(Set<String> carried) {
        this.carried = carried;
    }

    /** Stand-in: the values as they are held, references unresolved. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        if (values.containsKey(name)) {
            return true;
        }
        if (carried != null) {
            return carried.contains(name);
        }
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (property instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
                value = reference(((DynamicComplexProperty) property).getBaseEntityId(), value);
                values.put(name, value);
            }
            if (value instanceof DynamicObject && ((DynamicObject) value).reference) {
                ((DynamicObject) value).resolve();
            }
            return value;
        }
        if (property instanceof DynamicCollectionProperty) {
            return newCollection(name, (DynamicCollectionProperty) property);
        }
        if (property != null) {
            return property instanceof TextProp ? "" : null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object held = values.get(head);
            if ("id".equals(rest) && held instanceof DynamicObject) {
                return ((DynamicObject) held).getPkValue();
            }
            Object value = get(head);
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            Object held = values.get(base);
            if (held instanceof DynamicObject) {
                return ((DynamicObject) held).getPkValue();
            }
            if (held != null) {
                return held;
            }
            return type.getProperty(base) instanceof DynamicComplexProperty ? Long.valueOf(0L) : null;
        }
        // A name the type does not define, that is not held and has no dot or _id suffix, reads
        // null in this stub, unlike the platform's DynamicObject, which throws for a property that
        // does not exist.
        return null;
    }

    /** Stand-in: a reference takes in the stored record it points at, when the store has it. */
    private void resolve() {
        DynamicObject stored = type.getName() == null ? null : DataStore.load(type.getName(), getPkValue());
        if (stored != null) {
            reference = false;
            type = stored.type;
            values.putAll(stored.values);
            for (Object value : values.values()) {
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) value).setParent(this);
                    ((DynamicObjectCollection) value).forEach(row -> row.setParent(this));
                }
            }
        }
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name) && type.getProperty(name) == null) {
            String base = name.substring(0, name.length() - 3);
            IDataEntityProperty property = type.getProperty(base);
            if (property == null || property instanceof DynamicComplexProperty) {
                DynamicComplexProperty ref = (DynamicComplexProperty) type.registerReference(base, null);
                values.put(base, isEmptyPk(value) ? null : reference(ref.getBaseEntityId(), value));
                return;
            }
        }
        IDataEntityProperty property = type.registerProperty(name, value);
        if (property instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = isEmptyPk(value) ? null : reference(((DynamicComplexProperty) property).getBaseEntityId(), value);
        }
        if (value instanceof DynamicObjectCollection && property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && !values.containsKey(name)) {
            return newCollection(name, type.registerEntry(name));
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    private DynamicObjectCollection newCollection(String name, DynamicCollectionProperty property) {
        DynamicObjectCollection rows = property instanceof MulBasedataProp
            ? new MulBasedataDynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), this)
            : new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), this);
        values.put(name, rows);
        return rows;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getDataEntityType().getName() + "#" + ((DynamicObject) value).getPkValue();
            }
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(entry.getKey()).append('=').append(value);
        }
        return text.append('}').toString();
    }
}
