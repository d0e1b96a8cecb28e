/*
 * Stand-in for the host platform: app parameters, read from the store. The parameters of an app
 * for an organisation are one "bos_app_parameter" record with appid (the app's id), org (the
 * organisation) and one field per parameter; a missing record or field reads null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and(new QFilter("org", "=", param.getOrgId()));
        DynamicObject params = BusinessDataServiceHelper.loadSingle("bos_app_parameter", name, filter.toArray());
        return params == null ? null : params.get(name);
    }
}
