/*
 * Stand-in for the host platform: the entity types, one per entity key, made on first use.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> fields) {
        return new MainEntityType(getDataEntityType(entityNumber), new LinkedHashSet<>(fields));
    }
}
