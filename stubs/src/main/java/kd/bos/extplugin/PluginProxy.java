/*
 * Stand-in for the host platform: the plug-ins of an extension point. The host registers plug-ins
 * for a key (register); callReplaceIfPresent calls those registered for the proxy's key in the order
 * registered and, when there are none, the default plug-in given to the proxy.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final T defaultPlugin;
    private final Class<T> type;
    private final String key;

    private PluginProxy(T defaultPlugin, Class<T> type, String key) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.key = key;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String key) {
        return new PluginProxy<>(defaultPlugin, type, key);
    }

    /** Stand-in: the host registers a plug-in for an extension point key. */
    public static void register(String key, Object plugin) {
        REGISTERED.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    /** Stand-in: the host drops the plug-ins of a key. */
    public static void unregister(String key) {
        REGISTERED.remove(key);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(key, new ArrayList<>())) {
            results.add(call.apply(type.cast(plugin)));
        }
        if (results.isEmpty() && defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }

    /** The proxy of an extension point; the stand-in filters no plug-ins, so the filter is not read. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String key, Object filter) {
        return create(defaultPlugin, type, key);
    }

    /** The plug-ins registered for the key instead of the default one; the default when none is. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return callReplaceIfPresent(call);
    }

    /** The proxy of an extension point with no default plug-in. */
    public static <T> PluginProxy<T> create(Class<T> type, String key) {
        return create(null, type, key);
    }
}
