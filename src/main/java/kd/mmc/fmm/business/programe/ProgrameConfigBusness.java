/*
 * Loads the single fmm_proparamsconfig record whose createorg equals the given organisation id,
 * holding that organisation's plan parameter settings.
 */
package kd.mmc.fmm.business.programe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 参数配置
 */
public class ProgrameConfigBusness {

    public DynamicObject getOrgParams(long orgId){
        QFilter filter = new QFilter("createorg", "=", orgId);
        return BusinessDataServiceHelper.loadSingle("fmm_proparamsconfig", new QFilter[]{filter});
    }
}
