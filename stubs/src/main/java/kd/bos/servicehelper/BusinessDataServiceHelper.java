/*
 * Stand-in for the host platform: loads records from the in-memory store (DataStore). A select list
 * gives a partial record; a sub type from EntityMetadataCache.getSubDataEntityType does the same.
 * The cache variants load the same way.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.QueryEngine;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = QueryEngine.load(type.getName(), pks);
        if (type instanceof MainEntityType && ((MainEntityType) type).getLoadFields() != null) {
            found.replaceAll(record -> QueryEngine.partial(record, ((MainEntityType) type).getLoadFields()));
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = QueryEngine.find(entityName, filters);
        found.replaceAll(record -> QueryEngine.partial(record, selectProperties));
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(load(new Object[] {pk}, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject record = loadSingle(pk, entityName);
        return record == null ? null : QueryEngine.partial(record, selectProperties);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(QueryEngine.find(entityName, filters).toArray(new DynamicObject[0]));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The records in the order of orderBy ("f1 desc, f2"), else in the order saved. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return loadFromCache(entityName, selectProperties, filters);
        }
        return toMap(load(entityName, selectProperties, filters, orderBy));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    private static DynamicObject first(DynamicObject[] records) {
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(QueryEngine.find(entityName, filters).toArray(new DynamicObject[0]));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /** The records in the order of orderBy ("f1 desc, f2"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : QueryEngine.query(entityName, "id", filters, orderBy, -1)) {
            pks.add(row.get("id"));
        }
        List<DynamicObject> found = QueryEngine.load(entityName, pks.toArray());
        found.replaceAll(record -> QueryEngine.partial(record, selectProperties));
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Loads the base data the data entities reference (the stand-in otherwise loads it when read). */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        // The type argument is ignored in this stub.
        for (Object dataEntity : dataEntities) {
            DynamicObject record = (DynamicObject) dataEntity;
            for (String name : new ArrayList<>(record.getValues().keySet())) {
                record.get(name);
            }
        }
    }
}
