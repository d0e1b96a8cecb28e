/*
 * Stand-in for the host platform: the entity types, one per entity key, made on first use with the
 * fields the app schema declares (kd.bos.standin.AppSchema).
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.AppSchema;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, name -> AppSchema.declare(new MainEntityType(name)));
    }

    public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> fields) {
        return new MainEntityType(getDataEntityType(entityNumber), new LinkedHashSet<>(fields));
    }
}
