/*
 * Stand-in for the host platform: the org tree. The root org is the top of the current org's
 * parent chain among the bos_org records in the store (the current org itself when it has none).
 */
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        long orgId = RequestContext.get().getOrgId();
        DynamicObject org = DataStore.load("bos_org", orgId);
        while (org != null && org.getLong("parent") != 0L) {
            orgId = org.getLong("parent");
            org = DataStore.load("bos_org", orgId);
        }
        return orgId;
    }
}
