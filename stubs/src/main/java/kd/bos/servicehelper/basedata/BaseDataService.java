/*
 * Stand-in for the host platform's base-data service: drops what the base-data filter of an entity
 * and organisation keeps cached (BaseDataCtrlCacheMrg), so the next filter is made anew.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entityName, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityName + orgId);
    }
}
