/*
 * Stand-in for the host platform: values cached for the current thread (request).
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<Object> supplier) {
        return VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
