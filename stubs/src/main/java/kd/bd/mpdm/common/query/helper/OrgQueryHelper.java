/*
 * Stand-in for the sibling module: organisations (bos_org) by pk, read from the in-memory store.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {

    /** The organisation with this pk, or null. */
    public static DynamicObject getDataCacheByID(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }
}
