/*
 * Stand-in for the sibling module: the material's manufacturing information (bd_materialmftinfo)
 * by its pk, read from the in-memory store.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {

    /** The whole bd_materialmftinfo record with this pk, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "bd_materialmftinfo");
    }
}
