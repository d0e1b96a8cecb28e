/*
 * Keeps a registry that maps a meta key to a list of decorator class names. A single instance is
 * created lazily through a holder class. The map itself lives in GanttBigObjectCache under fixed
 * keys and is read through ThreadCache, so registration writes the whole map back after each
 * change.
 */
package kd.pmc.pmts.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.cache.ThreadCache;

public class TaskSubBuildDecoratorSingleton {

    private TaskSubBuildDecoratorSingleton() {

    }

    private static class SingletonClassInstance {
        private static final TaskSubBuildDecoratorSingleton instance = new TaskSubBuildDecoratorSingleton();
    }

    public static TaskSubBuildDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A later registration for the same key replaces the earlier list.
     */
    public void registerDecoratorClass(String metaKey, List<String> value) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        registerDecoratorMap.put(metaKey, value);
        GanttBigObjectCache.put("TaskSubBuildDecoratorSingleton", "registerTaskSubDecortaorClass", registerDecoratorMap);
    }

    public List<String> getDecoratorClass(String metaKey) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        // Returns null for a key that was never registered.
        return registerDecoratorMap.get(metaKey);
    }

    private Map<String, List<String>> getRegisterDecoratorMap() {
        // The supplier loads the map from GanttBigObjectCache and falls back to an empty map when
        // that cache holds none.
        return (Map<String, List<String>>) ThreadCache.get("registedTaskSubDecortaorClass", () -> {
            Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>) GanttBigObjectCache.get("TaskSubBuildDecoratorSingleton", "registerTaskSubDecortaorClass");
            if (Objects.nonNull(registerDecoratorMap)) {
                return registerDecoratorMap;
            }
            return new HashMap<>(16);
        });
    }
}
