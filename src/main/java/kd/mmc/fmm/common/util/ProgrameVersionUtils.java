/*
 * Product formula (fmm_programe) version settings of an organisation, read from its parameter
 * record fmm_proparamsconfig (the record that also holds israte).
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProgrameVersionUtils {

    /**
     * 组织是否启用生产配方版本；没有参数配置时不启用
     */
    public static boolean isProgrameVsersion(Long orgId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("fmm_proparamsconfig", "isversion",
                new QFilter[]{new QFilter("createorg", "=", orgId)});
        return config != null && config.getBoolean("isversion");
    }
}
