/*
 * Stand-in for the host platform's ORM queries over the DataStore. Select items are
 * "path [as] alias", comma separated; each row has one value per item named by its alias, else by
 * the path text. A reference with no sub path gives its pk. A path through an entry gives one row
 * per entry row (the id of an entry without rows gives 0); paths through sibling entries give one
 * row per pair of their rows. orderBy is "f1 desc, f2". A partial load carries only the fields it
 * names, and its type lists only them.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Each call reads every stored record of the entity and applies the filters, sorting and top limit
 * in memory, while the platform's ORM hands the query to its database. Ties in orderBy keep the
 * order in which the DataStore returns the records, because the index sort is stable.
 */
public final class QueryEngine {
    private QueryEngine() {
    }

    /** Copies of the records of the entity that hold every (non-null) filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entity)) {
            if (holds(record, filters, Collections.emptyMap())) {
                found.add(record);
            }
        }
        return found;
    }

    /** Copies of the records with these pks, in that order; missing pks are skipped. */
    public static List<DynamicObject> load(String entity, Object[] pks) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject record = DataStore.load(entity, pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found;
    }

    public static boolean holds(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A partial record that carries, and whose type lists, only the header fields and entries the select names. */
    public static DynamicObject partial(DynamicObject whole, String select) {
        return select == null || select.trim().isEmpty() || "*".equals(select.trim()) ? whole
            : partial(whole, Arrays.asList(select.split(",")));
    }

    public static DynamicObject partial(DynamicObject whole, Iterable<String> select) {
        DynamicObjectType type = whole.getDataEntityType();
        Set<String> carried = new LinkedHashSet<>();
        carried.add("id");
        for (String item : select) {
            String path = item.trim().split("\\s+")[0];
            if (path.isEmpty()) {
                continue;
            }
            String head = path.split("\\.")[0];
            if (head.endsWith("_id") && type.getProperty(head) == null) {
                head = head.substring(0, head.length() - 3);
            }
            if (type.getProperty(head) == null && !whole.getValues().containsKey(head)) {
                head = entryOf(type, head);
            }
            if (head != null) {
                carried.add(head);
            }
        }
        MainEntityType partType = new MainEntityType(type.getName());
        for (IDataEntityProperty property : type.getProperties()) {
            if (carried.contains(property.getName())) {
                partType.getProperties().add(property);
            }
        }
        DynamicObject part = new DynamicObject(partType);
        for (String name : carried) {
            if (whole.getValues().containsKey(name)) {
                part.getValues().put(name, whole.getValues().get(name));
            }
        }
        for (Object value : part.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(part);
                ((DynamicObjectCollection) value).forEach(row -> row.setParent(part));
            }
        }
        part.setCarried(carried);
        return part;
    }

    private static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (rowType.findProperty(field) != null || entryOf(rowType, field) != null) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    /** The rows of a query: one per record, or one per row (pair of sibling rows) of the entries the select goes through. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = parseSelect(select);
        List<String[]> orders = parseOrder(orderBy);
        List<String> chain = new ArrayList<>();
        for (String[] item : items) {
            for (String prefix : entryChain(entity, item[0])) {
                if (!chain.contains(prefix)) {
                    chain.add(prefix);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> result = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entity)) {
            for (Map<String, DynamicObject> rows : expand(record, chain, 0, new LinkedHashMap<>())) {
                if (!holds(record, filters, rows)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : items) {
                    Object value = first(values(record, item[0], rows));
                    if (value == null && item[0].endsWith(".id") && chain.contains(item[0].substring(0, item[0].length() - 3))) {
                        value = 0L;
                    }
                    rowType.registerProperty(item[1], value);
                    row.getValues().put(item[1], value);
                }
                Object[] key = new Object[orders.size()];
                for (int i = 0; i < key.length; i++) {
                    String path = orders.get(i)[0];
                    key[i] = row.getValues().containsKey(path) ? row.getValues().get(path) : first(values(record, path, rows));
                }
                result.add(row);
                keys.add(key);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            order.add(i);
        }
        order.sort((x, y) -> {
            for (int i = 0; i < orders.size(); i++) {
                int c = QFilter.compare(keys.get(x)[i], keys.get(y)[i]);
                if (c != 0) {
                    return "desc".equalsIgnoreCase(orders.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Integer i : order) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            rows.add(result.get(i));
        }
        return rows;
    }

    /** Select items as {path, alias}. */
    public static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                : words.length == 2 ? words[1] : words[0];
            items.add(new String[] {words[0], alias});
        }
        return items;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    orders.add(new String[] {words[0], words.length > 1 ? words[1] : "asc"});
                }
            }
        }
        return orders;
    }

    /** The entry prefixes ("entry", "entry.subentry") a path goes through. */
    private static List<String> entryChain(String entity, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] segments = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segments.length - 1 && type != null; i++) {
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            IDataEntityProperty property = type.getProperty(segments[i]);
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                chain.add(prefix);
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            } else {
                type = null;
            }
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> chain, int level,
        Map<String, DynamicObject> bound) {
        if (level == chain.size()) {
            return Collections.singletonList(bound);
        }
        String prefix = chain.get(level);
        int dot = prefix.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? record : bound.get(prefix.substring(0, dot));
        DynamicObjectCollection entries = owner == null ? null
            : owner.getDynamicObjectCollection(prefix.substring(dot + 1));
        if (entries == null || entries.isEmpty()) {
            return expand(record, chain, level + 1, bound);
        }
        List<Map<String, DynamicObject>> all = new ArrayList<>();
        for (DynamicObject row : entries) {
            Map<String, DynamicObject> next = new LinkedHashMap<>(bound);
            next.put(prefix, row);
            all.addAll(expand(record, chain, level + 1, next));
        }
        return all;
    }

    private static Object first(List<Object> values) {
        Object value = values.isEmpty() ? null : values.get(0);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    /**
     * Every value at the path; an entry on the way gives its bound row, else each of its rows. A
     * number in place of a path is a literal (the "1 = 1" of a filter that keeps every record).
     */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        List<Object> found = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            found.add(path);
            return found;
        }
        collect(record, "", path.split("\\."), 0, rows, found);
        return found;
    }

    private static void collect(DynamicObject obj, String prefix, String[] segments, int i,
        Map<String, DynamicObject> rows, List<Object> found) {
        String segment = segments[i];
        String here = prefix.isEmpty() ? segment : prefix + "." + segment;
        if (i == segments.length - 1) {
            Object value = obj.get(segment);
            if (value instanceof MulBasedataDynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    found.add(row.get("fbasedataid"));
                }
            } else {
                found.add(value);
            }
            return;
        }
        Object held = obj.getValues().get(segment);
        if (i == segments.length - 2 && "id".equals(segments[i + 1]) && held instanceof DynamicObject) {
            found.add(((DynamicObject) held).getPkValue());
            return;
        }
        Object value = obj.get(segment);
        if (value instanceof DynamicObjectCollection) {
            DynamicObject bound = rows == null ? null : rows.get(here);
            if (bound != null) {
                collect(bound, here, segments, i + 1, rows, found);
                return;
            }
            if (((DynamicObjectCollection) value).isEmpty()) {
                found.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collect(row, here, segments, i + 1, rows, found);
            }
        } else if (value instanceof DynamicObject) {
            collect((DynamicObject) value, here, segments, i + 1, rows, found);
        } else {
            found.add(null);
        }
    }
}
