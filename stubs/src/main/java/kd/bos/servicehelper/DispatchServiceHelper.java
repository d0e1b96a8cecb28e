/*
 * Stand-in for the host platform: calls a service of another app. The stand-in answers each
 * service the project calls with a small working replacement (kd.bos.standin) and keeps every call
 * it was sent, so a run can read them back.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.standin.PdmBomSearchService;

public class DispatchServiceHelper {
    private static final List<Object[]> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        CALLS.add(new Object[] {cloudId, appId, serviceName, methodName, paras});
        String service = appId + "." + serviceName + "." + methodName;
        switch (service) {
            case "pdm.BOMSearchService.bomExpandForMulType":
                return PdmBomSearchService.bomExpandForMulType((String) paras[0]);
            default:
                throw new KDBizException("No stand-in for the service " + cloudId + "." + service);
        }
    }

    /** Stand-in: every call sent, as {cloudId, appId, serviceName, methodName, paras}. */
    public static List<Object[]> getCalls() {
        return CALLS;
    }
}
