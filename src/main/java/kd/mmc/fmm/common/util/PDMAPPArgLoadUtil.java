/*
 * Reads the PDM application's parameters of an organisation. The parameters belong to the app
 * numbered "pdm" and are loaded through the platform's app-parameter cache. issynccostbom turns on
 * the cost-BOM sync after a BOM audit, issynccostroute the cost-route sync after a route audit; a
 * missing organisation, app or parameter counts as off.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PDMAPPArgLoadUtil {

    /**
     * 组织是否启用审核后同步成本BOM
     */
    public static boolean isSyncCostBom(Long orgId) {
        return isSyncSwitchOn(orgId, "issynccostbom");
    }

    /**
     * 组织是否启用审核后同步成本工艺路线
     */
    public static boolean isSyncCostRount(Long orgId) {
        return isSyncSwitchOn(orgId, "issynccostroute");
    }

    private static boolean isSyncSwitchOn(Long orgId, String paramKey) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] { new QFilter("number", "=", "pdm") });
        if (bizApp == null) {
            return false;
        }
        Object isSync = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), orgId), paramKey);
        return isSync instanceof Boolean && (Boolean) isSync;
    }
}
