/*
 * Checks that ProcessRouteQueryHelper.queryProcessRouteMap chooses process routes for a material's
 * production info in an org, and checks its batch form. Candidates are searched in order: the
 * material's own routes, then routes of its control groups, then the org's routes that name
 * neither. Only audited, enabled routes count, a main route (routereplaceid 0) beats a
 * replacement, and two main routes give an empty map.
 */
package kd.mmc.fmm.business.query.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import testsupport.StoreTest;

class ProcessRouteQueryHelperTest extends StoreTest {
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject mftInfo;
    private DynamicObject controlGroup;

    @BeforeEach
    void seed() {
        org = save("bos_org", "number", "O1");
        material = save("bd_material", "number", "M1");
        controlGroup = save("bd_materialcontrol", "number", "G1");
        mftInfo = record("bd_materialmftinfo", "masterid", material);
        // The production info's control entry links it to control group G1, which route R2 names
        // as its materialgroup.
        row(mftInfo, "mftcontrolentry", "materialcontrol", controlGroup);
        save(mftInfo);
    }

    private DynamicObject route(String number, String processType, Object... fieldValues) {
        // The defaults make an audited, enabled main route, and the name/value pairs override
        // them.
        DynamicObject route = record("pdm_route", "number", number, "processtype", processType, "createorg", org,
            "status", "C", "enable", "1", "routereplaceid", 0L);
        for (int i = 0; i < fieldValues.length; i += 2) {
            route.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(route);
    }

    private Map<Object, DynamicObject> routes() {
        return ProcessRouteQueryHelper.queryProcessRouteMap(mftInfo, org, null, null, null, null, null, null, null);
    }

    @Test
    void theMaterialsRouteComesFirstThenItsControlGroupsThenTheOrgsDefault() {
        DynamicObject own = route("R1", "A", "material", material);
        DynamicObject group = route("R2", "B", "materialgroup", controlGroup);
        DynamicObject orgDefault = route("R3", "C");
        // R4 has only status A and is never chosen.
        route("R4", "A", "material", material, "status", "A");

        assertEquals(Collections.singleton(own.getPkValue()), routes().keySet());
        // Deleting the winning route straight from the store exposes the next level of the search.
        DataStore.delete("pdm_route", own.getPkValue());
        assertEquals(Collections.singleton(group.getPkValue()), routes().keySet());
        DataStore.delete("pdm_route", group.getPkValue());
        assertEquals("R3", routes().get(orgDefault.getPkValue()).getString("number"));
    }

    @Test
    void theMainRouteWinsOverAReplacementAndTwoMainsGiveNone() {
        DynamicObject main = route("R1", "A", "material", material);
        route("R2", "A", "material", material, "routereplaceid", 5L);

        assertEquals(Collections.singleton(main.getPkValue()), routes().keySet());
        route("R3", "A", "material", material);
        // A second main route for the material makes the choice ambiguous, so the map is empty.
        assertTrue(routes().isEmpty());
    }

    @Test
    void aBatchAnswersEachItemUnderItsKey() {
        DynamicObject own = route("R1", "A", "material", material);
        JSONObject item = new JSONObject();
        item.put("mftmaterialid", mftInfo.getPkValue());
        item.put("orgid", org.getPkValue());
        JSONArray items = new JSONArray();
        items.add(item);

        Map<String, Map<Object, DynamicObject>> result = ProcessRouteQueryHelper.queryProcessRouteMapBatch(items, "id,number");

        // Results are keyed by mftmaterialid and orgid followed by six further parts, all joined
        // by hyphens; each of the six is 0 for this item.
        assertEquals(Collections.singleton(own.getPkValue()),
            result.get(mftInfo.getPkValue() + "-" + org.getPkValue() + "-0-0-0-0-0-0").keySet());
    }
}
