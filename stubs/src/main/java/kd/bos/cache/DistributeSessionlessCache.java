/*
 * Stand-in for the host platform: a cache region shared by all sessions, key to value, held in
 * memory; a value put with a timeout (seconds) is gone when the timeout has passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] held = key == null ? null : values.get(key);
        if (held != null && System.currentTimeMillis() > (Long) held[1]) {
            values.remove(key);
            return null;
        }
        return held == null ? null : (T) held[0];
    }

    public <T> void put(String key, T value) {
        values.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        values.remove(key);
    }
}
