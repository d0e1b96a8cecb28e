/*
 * Stand-in for the host platform's database: one map per entity key, pk (Long) to a saved copy.
 * Saving gives new ids to the record and its entry rows where id is 0 or null (one increasing
 * sequence, also behind ID and ORM.genLongId) and keeps references as entity + pk; loading copies
 * the saved record, its references to one record sharing one instance that is loaded when it is
 * first read; its dates come back as java.sql.Timestamp, as from the database. Saving a partial
 * load writes only the fields it carries; a field set on it that it did not select is not written
 * (one the entity's type does not know yet, as the stand-in learns fields when they are set, is).
 */
package kd.bos.standin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private DataStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Empties the store (a test starts from nothing). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static Long toPk(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toPk(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>());
        Long pk = toPk(obj.getPkValue());
        DynamicObject stored = table.get(pk);
        DynamicObject copy = copy(obj, true);
        if (stored != null && obj.getCarried() != null) {
            MainEntityType whole = EntityMetadataCache.getDataEntityType(obj.getDataEntityType().getName());
            copy.getValues().keySet().removeIf(name -> !obj.getCarried().contains(name) && whole.getProperty(name) != null);
            stored.getValues().putAll(copy.getValues());
        } else {
            table.put(pk, copy);
        }
    }

    public static synchronized boolean exists(String entity, Object pk) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table != null && table.containsKey(toPk(pk));
    }

    /** A copy of the saved record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        DynamicObject stored = table == null || pk == null ? null : table.get(toPk(pk));
        return stored == null ? null : copy(stored, false);
    }

    /** Copies of every saved record of the entity, in the order they were first saved (of a view: its records). */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> view = AppSchema.viewRecords(entity);
        if (view != null) {
            return view;
        }
        List<DynamicObject> all = new ArrayList<>();
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            for (DynamicObject stored : table.values()) {
                all.add(copy(stored, false));
            }
        }
        return all;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table != null && table.remove(toPk(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getValues().get("id");
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            obj.set("id", nextId());
        } else if (!(id instanceof Long)) {
            obj.set("id", toPk(id));
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seq++;
                    assignIds(row);
                    if (!(value instanceof MulBasedataDynamicObjectCollection) && row.getLong("seq") == 0L) {
                        row.set("seq", seq);
                    }
                }
            }
        }
    }

    /**
     * A deep copy; references are kept as entity + pk (always, when the copy is for the store), one
     * shared reference per entity and pk within the copy.
     */
    public static DynamicObject copy(DynamicObject source, boolean toStore) {
        return copy(source, toStore, new HashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, boolean toStore, Map<String, DynamicObject> refs) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            copy.getValues().put(entry.getKey(), copyValue(entry.getValue(), copy, toStore, refs));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner, boolean toStore, Map<String, DynamicObject> refs) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = rows instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), owner)
                : new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                DynamicObject rowCopy = copy(row, toStore, refs);
                rowCopy.setParent(owner);
                copy.add(rowCopy);
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Long pk = toPk(ref.getPkValue());
            if (pk == null || pk == 0L) {
                return toStore ? null : ref;
            }
            String entity = ref.getDataEntityType().getName();
            return refs.computeIfAbsent(entity + "#" + pk, key -> DynamicObject.reference(entity, pk));
        }
        if (value instanceof Date) {
            return toStore ? new Date(((Date) value).getTime()) : new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return new LocaleString(((LocaleString) value).getLocaleValue());
        }
        return value;
    }
}
