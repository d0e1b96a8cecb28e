/*
 * Checks that RouteAfterAuditSyncDataBusiness.syncData sends an audited route with an ECN number
 * first to a cost service and then to a quality service through DispatchServiceHelper, and writes
 * one log row for each service.
 */
package kd.mmc.fmm.business.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.fmm.business.bom.BomSyncCostUtilsTest;
import testsupport.StoreTest;

class RouteAfterAuditSyncDataBusinessTest extends StoreTest {

    @Test
    void anEcnRouteGoesToTheCostAndQualitySystemsWithALogRowEach() {
        DynamicObject org = BomSyncCostUtilsTest.switchedOrg(true);
        DynamicObject route = save("pdm_route", "number", "R-1");
        // Calls recorded while the setup data was saved are cleared, so the first two recorded
        // calls are the ones made by syncData.
        DispatchServiceHelper.getCalls().clear();

        new RouteAfterAuditSyncDataBusiness().syncData((Long) org.getPkValue(),
            Collections.singletonList((Long) route.getPkValue()), "ECN-9");

        List<DispatchServiceHelper.Call> calls = DispatchServiceHelper.getCalls();
        assertEquals("macc/cad/syncCostRouterService.syncCostRouter", calls.get(0).getService());
        // The cost call's JSON is compared after parsing, so key order does not matter. The
        // quality call's string is compared exactly.
        assertEquals(JSON.parseObject("{\"entity\":\"pdm_route\",\"routerIds\":[" + route.getPkValue() + "]}"),
            JSON.parseObject((String) calls.get(0).getParams()[0]));
        assertEquals("qmc/qcbd/ManufactureRouteSyncService.alterProcessEntry", calls.get(1).getService());
        assertEquals("{\"routerIds\":[" + route.getPkValue() + "]}", calls.get(1).getParams()[0]);
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : BomSyncCostUtilsTest.logs()) {
            logs.add(log.getString("status") + " " + log.getString("moduler") + " " + log.getString("number") + " "
                + log.getString("billno"));
        }
        // Each log is rendered as status, moduler, number and billno. Both rows have status 0, the
        // ECN number as number and the route number as billno, and differ only in moduler.
        assertEquals("[0 pdm_eco ECN-9 R-1, 0 pdm_eco_qc ECN-9 R-1]", logs.toString());
    }
}
