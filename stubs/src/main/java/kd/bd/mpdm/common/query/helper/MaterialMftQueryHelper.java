/*
 * Stand-in for the sibling module: the material's manufacturing information (bd_materialmftinfo)
 * by its pk, or those an organisation may use for a set of materials, read from the in-memory store.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialMftQueryHelper {

    /** The whole bd_materialmftinfo record with this pk, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "bd_materialmftinfo");
    }

    /**
     * The manufacturing information the organisation may use for these materials (bd_material pks),
     * whatever its status, keyed by the material's pk.
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> byMaterial = new HashMap<>();
        for (DynamicObject mft : BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", new QFilter[] {
            new QFilter("masterid", "in", materialIds), BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId)}).values()) {
            byMaterial.put(mft.getLong("masterid"), mft);
        }
        return byMaterial;
    }
}
