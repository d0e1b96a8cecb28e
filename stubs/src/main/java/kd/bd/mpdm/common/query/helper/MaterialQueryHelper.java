/*
 * Stand-in for the sibling module: materials (bd_material) by pk, read from the in-memory store.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {

    /** The materials with these pks, keyed by pk; missing ones are left out. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bd_material");
    }

    /** The material with this pk, or null. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_material");
    }
}
