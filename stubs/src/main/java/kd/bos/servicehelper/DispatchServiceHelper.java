/*
 * Stand-in for the host platform: calls to the business services of other systems. Each service
 * the project calls has a small working replacement here that answers from what it is sent and
 * from the store; every call is kept (getCalls) so a run can read back what was sent. A service
 * with no replacement fails as an absent one does.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.PdmBomSearchService;

public class DispatchServiceHelper {
    private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        CALLS.add(new Call(cloudId + "/" + appId + "/" + serviceName + "." + methodName, params));
        switch (cloudId + "/" + appId + "/" + serviceName + "." + methodName) {
            case "macc/cad/syncCostBomService.syncCostBom":
                return (T) receive(JSON.parseObject((String) params[0]), "bomIds");
            case "macc/cad/syncCostRouterService.syncCostRouter":
                return (T) receive(JSON.parseObject((String) params[0]), "routerIds");
            case "mmc/pdm/BOMSearchService.bomExpandForMulType":
                return (T) PdmBomSearchService.bomExpandForMulType((String) params[0]);
            case "qmc/qcbd/ManufactureRouteSyncService.alterProcessEntry":
                JSONObject routes = JSON.parseObject((String) params[0]);
                routes.put("entity", "pdm_route");
                return (T) receive(routes, "routerIds");
            default:
                throw new KDBizException("Service " + serviceName + "." + methodName + " of " + cloudId + "/" + appId
                    + " is not available.");
        }
    }

    /** The cost and quality systems take records of the entity by id: the numbers they took. */
    private static List<String> receive(JSONObject payload, String idsKey) {
        String entity = payload.getString("entity");
        List<String> numbers = new ArrayList<>();
        for (Object id : payload.getJSONArray(idsKey)) {
            DynamicObject record = DataStore.load(entity, id);
            if (record == null) {
                throw new KDBizException(entity + " " + id + " does not exist.");
            }
            numbers.add(record.getString("number"));
        }
        return numbers;
    }

    /** Stand-in: every call made, in order. */
    public static List<Call> getCalls() {
        return CALLS;
    }

    /** Stand-in: one call, its service ("cloud/app/service.method") and arguments. */
    public static class Call {
        private final String service;
        private final Object[] params;

        Call(String service, Object[] params) {
            this.service = service;
            this.params = params;
        }

        public String getService() {
            return service;
        }

        public Object[] getParams() {
            return params;
        }
    }
}
