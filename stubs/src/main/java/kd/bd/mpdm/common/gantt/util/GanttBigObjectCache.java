/*
 * Stand-in for the sibling module: the server-side cache of large page objects, kept in memory by
 * owner key (normally a page id) and item key. A missing item reads null.
 */
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> OBJECTS = new ConcurrentHashMap<>();

    public static Object get(String ownerKey, String key) {
        Map<String, Object> items = OBJECTS.get(ownerKey);
        return items == null ? null : items.get(key);
    }

    public static void put(String ownerKey, String key, Object value) {
        Map<String, Object> items = OBJECTS.computeIfAbsent(ownerKey, k -> new ConcurrentHashMap<>());
        if (value == null) {
            items.remove(key);
        } else {
            items.put(key, value);
        }
    }
}
