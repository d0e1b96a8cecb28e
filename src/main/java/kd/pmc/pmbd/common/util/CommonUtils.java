/*
 * Helpers for loading whole records and picking them out by primary key.
 */
package kd.pmc.pmbd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Works on records by primary key. getLoadData(String, QFilter[]) collects the keys of the records
 * the filters match, then hands them to getLoadData(String, List) for a full load. Keys are
 * compared as Long values taken from the keys' text.
 */
public class CommonUtils {

    /**
     * 获取数据的主键
     */
    public static List<Long> getIDs(DynamicObject[] objs) {
        List<Long> ids = new ArrayList<>(objs == null ? 0 : objs.length);
        if (objs != null) {
            for (DynamicObject obj : objs) {
                // Going through the key's text accepts Integer, Long or numeric String keys alike.
                // A non-numeric key throws NumberFormatException.
                ids.add(Long.valueOf(String.valueOf(obj.getPkValue())));
            }
        }
        return ids;
    }

    /**
     * 按主键加载完整数据
     */
    public static DynamicObject[] getLoadData(String entityNumber, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Records are loaded with the entity's full data type, so every field of the entity is
        // read.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /**
     * 按条件加载完整数据
     */
    public static DynamicObject[] getLoadData(String entityNumber, QFilter[] filters) {
        List<Long> ids = new ArrayList<>(8);
        // Only the keys are taken from the cached load; the records themselves are loaded again in
        // full.
        BusinessDataServiceHelper.loadFromCache(entityNumber, filters)
            .forEach((pk, obj) -> ids.add(Long.valueOf(String.valueOf(pk))));
        return getLoadData(entityNumber, ids);
    }

    /**
     * 取主键等于pk的数据，没有则为null
     */
    public static DynamicObject getDyncObj(DynamicObject[] objs, Long pk) {
        if (objs == null || pk == null) {
            return null;
        }
        for (DynamicObject obj : objs) {
            // The key is compared after turning it into a Long, so a key stored as an Integer
            // still matches pk.
            if (pk.equals(Long.valueOf(String.valueOf(obj.getPkValue())))) {
                return obj;
            }
        }
        return null;
    }
}
