/*
 * Stand-in for the host platform: a cache region shared by all sessions, key to value, in memory.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return key == null ? null : (T) values.get(key);
    }

    public <T> void put(String key, T value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
