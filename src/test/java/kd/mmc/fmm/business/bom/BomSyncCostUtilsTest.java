/*
 * Checks BomSyncCostUtils.syncCost. For an org whose issynccostbom parameter is on, the BOM is
 * dispatched as JSON naming the entity and the BOM ids, and a pdm_costbomsynclog row records the
 * attempt. A missing BOM id is logged with status 1 and a reason. An org with the parameter off
 * sends nothing and logs nothing. switchedOrg builds an org with that parameter set, and logs
 * reads the log rows back.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

public class BomSyncCostUtilsTest extends StoreTest {

    @Test
    void anAuditedBomGoesToTheCostSystemAndIsLogged() {
        // The current user id becomes the log's creator, checked as 42 below.
        RequestContext.get().setCurrUserId(42L);
        DynamicObject org = switchedOrg(true);
        DynamicObject eco = save("pdm_bom_eco", "billno", "ECN-7", "billstatus", "C");
        DynamicObject bom = record("pdm_mftbom", "number", "BOM-1", "createorg", org);
        bom.getDynamicObjectCollection("entry").addNew().set("entryecnno", "ECN-7");
        SaveServiceHelper.save(new DynamicObject[] {bom});
        // Earlier dispatch calls are cleared so that index 0 is the one made by syncCost.
        DispatchServiceHelper.getCalls().clear();

        BomSyncCostUtils.syncCost(new DynamicObject[] {bom}, "", (Long) eco.getPkValue());

        assertEquals(JSON.parseObject("{\"entity\":\"pdm_mftbom\",\"bomIds\":[" + bom.getPkValue() + "]}"),
            JSON.parseObject((String) DispatchServiceHelper.getCalls().get(0).getParams()[0]));
        DynamicObject log = logs().get(0);
        // Status 0 with moduler pdm_eco ties the log to the change bill number ECN-7 carried by
        // the BOM entry. The BOM number goes in billno.
        assertEquals("0 pdm_eco ECN-7 BOM-1 42", log.getString("status") + " " + log.getString("moduler") + " "
            + log.getString("number") + " " + log.getString("billno") + " " + log.getString("creator"));
    }

    @Test
    void aRefusedSyncIsLoggedAsFailedAndASwitchedOffOrgSendsNothing() {
        DynamicObject org = switchedOrg(true);
        DynamicObject offOrg = switchedOrg(false);
        DynamicObject bom = save("pdm_mftbom", "number", "BOM-2", "createorg", offOrg);

        // org is switched on but BOM 999 does not exist, which gives the only log row. offOrg is
        // off, so the real BOM-2 produces none.
        BomSyncCostUtils.syncCost((Long) org.getPkValue(), 999L, "");
        BomSyncCostUtils.syncCost((Long) offOrg.getPkValue(), (Long) bom.getPkValue(), "");

        assertEquals(1, logs().size());
        DynamicObject log = logs().get(0);
        assertEquals("1 pdm_mftbom [999]", log.getString("status") + " " + log.getString("moduler") + " "
            + log.getString("billno"));
        assertTrue(log.getString("reason").contains("pdm_mftbom 999 does not exist"));
    }

    /** An organisation whose PDM parameter for the cost-BOM sync is on or off. */
    public static DynamicObject switchedOrg(boolean on) {
        // Reuses any stored bos_devportal_bizapp record and creates one numbered pdm when none
        // exists, so the parameter always has an app id.
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", null);
        String appId = app != null ? app.getString("id") : save("bos_devportal_bizapp", "number", "pdm").getPkValue().toString();
        // The number is O followed by true or false, so a test can create one org per switch
        // state.
        DynamicObject org = save("bos_org", "number", "O" + on);
        save("bos_app_parameter", "appid", appId, "org", org, "issynccostbom", on, "issynccostroute", on);
        return org;
    }

    public static DynamicObjectCollection logs() {
        return QueryServiceHelper.query("pdm_costbomsynclog", "status,moduler,number,billno,reason,creator", null);
    }
}
