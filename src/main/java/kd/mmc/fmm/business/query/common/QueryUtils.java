/*
 * Static helpers for query code, with no shared state. isContainWBS reloads a requirement type and
 * reports whether any of its trace-way entries carries the number "GZ008". isEqualsDynamicObject
 * compares two objects by primary key and treats null as key 0. filterByDynamicObject uses that
 * comparison to narrow a map of records by a referenced field, and falls back to the records whose
 * field is empty. filterByNullDynamicObject returns only those empty-field records.
 */
package kd.mmc.fmm.business.query.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询用的公共静态工具类
 */
public class QueryUtils {
    /**
     * 判断需求类型的跟踪方式是否包含WBS
     */
    public static boolean isContainWBS(DynamicObject requireType) {
        /**
         * 从缓存重新加载需求类型的跟踪方式
         */
        DynamicObject newRequireType = BusinessDataServiceHelper.loadSingleFromCache(requireType.getPkValue(), requireType.getDataEntityType().getName(), "traceway");
        // The object is reloaded from cache with only "traceway" selected, so the trace way is
        // read fresh rather than from whatever the caller passed. A missing record or a null field
        // yields false.
        if (newRequireType != null && newRequireType.get("traceway") != null) {
            Object sourceData = newRequireType.get("traceway");
            // Only a multi-basedata collection is scanned; a value of any other type falls through
            // to false.
            if (sourceData instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection) sourceData;
                if (!sourceColl.isEmpty()) {
                    for (int i = 0; i < sourceColl.size(); i++) {
                        DynamicObject dy = sourceColl.get(i);
                        DynamicObject basedata = dy.getDynamicObject("fbasedataid");
                        // The loop returns on the first matching entry, so later entries are not
                        // read.
                        if ("GZ008".equals(basedata.getString("number"))) {
                            //跟踪方式编码为GZ008
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * 对比两个对象是否相同
     */
    public static boolean isEqualsDynamicObject(DynamicObject d1, DynamicObject d2) {
        // A null side becomes Long 0, so two nulls compare equal, and a null also equals an object
        // whose key is Long 0.
        Object d1Pk = (d1 == null) ? Long.valueOf(0L) : d1.getPkValue();
        Object d2Pk = (d2 == null) ? Long.valueOf(0L) : d2.getPkValue();

        // Object.equals also compares types, so a Long 5 and an Integer 5 are not equal.
        return d1Pk.equals(d2Pk);
    }


    /**
     * 匹配过滤对象，没有则不进行过滤
     */
    public static Map<Object, DynamicObject> filterByDynamicObject(Map<Object, DynamicObject> objMaps, DynamicObject filterDynamicObject, String fieldNumber) {
        // With no filter object the caller's own map is returned, not a copy.
        if (filterDynamicObject != null) {
            Map<Object, DynamicObject> filterObjMap = new HashMap<>(16);
            Map<Object, DynamicObject> filterNullObjMap = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> entry : objMaps.entrySet()) {
                DynamicObject dyn = entry.getValue();
                DynamicObject obj = dyn.getDynamicObject(fieldNumber);
                // Example: filter key 100; A's field has key 100, B's field is null, C's field has
                // key 200. Then A is matched, B goes to the null map, and C is dropped.
                if (isEqualsDynamicObject(filterDynamicObject, obj)) {
                    filterObjMap.put(entry.getKey(), entry.getValue());
                }
                if (obj == null) {
                    filterNullObjMap.put(entry.getKey(), entry.getValue());
                }
            }
            // Matches win. In the example the result is {A}; without A it would be {B}; if neither
            // exists it is an empty map.
            return filterObjMap.isEmpty() ? filterNullObjMap : filterObjMap;
        }
        return objMaps;
    }

    /**
     * 返回指定字段为空的对象
     */
    public static Map<Object, DynamicObject> filterByNullDynamicObject(Map<Object, DynamicObject> objMaps, String fieldNumber) {
        // A new map is built and the input is left untouched; an empty input gives an empty map.
        Map<Object, DynamicObject> filterNullObjMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : objMaps.entrySet()) {
            DynamicObject dyn = entry.getValue();
            DynamicObject obj = dyn.getDynamicObject(fieldNumber);
            if (obj == null) {
                filterNullObjMap.put(entry.getKey(), entry.getValue());
            }
        }
        return filterNullObjMap;
    }
}
