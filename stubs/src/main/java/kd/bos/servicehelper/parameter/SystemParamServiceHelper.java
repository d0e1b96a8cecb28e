/*
 * Stand-in for the host platform: app parameters. They are read from the store: a
 * bos_appparameter record per app and org (fields appid and org) holds each parameter as a field
 * named by its key. A parameter with no record reads null.
 */
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.QueryEngine;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        List<DynamicObject> found = QueryEngine.find("bos_appparameter", new QFilter[] {
            new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId())});
        return found.isEmpty() ? null : found.get(0).get(key);
    }
}
