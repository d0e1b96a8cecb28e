/*
 * Stand-in for the host platform: the base-data control caches, one map per cache type, key to
 * value, in memory. The base-data filter type holds, per entity and organisation (key
 * entity + orgId), the organisations whose base data that organisation may use; clearing a key
 * makes the next filter read them anew.
 */
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class BaseDataCtrlCacheMrg {
    private static final String TYPE_BASEDATA_FILTER = "basedatafilter";
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static void clearCache(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        if (cache != null) {
            cache.remove(key);
        }
    }

    /** Stand-in: the cached value of the key, made by the loader and kept when there is none. */
    public static Object get(String type, String key, Supplier<Object> loader) {
        return CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).computeIfAbsent(key, k -> loader.get());
    }

    /** Stand-in: whether the key is cached. */
    public static boolean contains(String type, String key) {
        Map<String, Object> cache = CACHES.get(type);
        return cache != null && cache.containsKey(key);
    }
}
