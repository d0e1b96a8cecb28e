/*
 * Stand-in for the host platform: a distributed cache region held in memory; a value put with a
 * timeout (seconds) is gone when the timeout has passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public boolean contains(String key) {
        return get(key) != null;
    }

    public Object get(String key) {
        Object[] held = values.get(key);
        if (held != null && System.currentTimeMillis() > (Long) held[1]) {
            values.remove(key);
            return null;
        }
        return held == null ? null : held[0];
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
