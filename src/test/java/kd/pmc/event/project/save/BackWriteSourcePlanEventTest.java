/*
 * Checks BackWriteSourcePlanEvent. Auditing a project whose source row names a pmpd_resourceplan
 * bill adds a project row, with the project's sale contracts, to that plan. A repeated audit adds
 * no duplicate contract, and unaudit removes the row again.
 */
package kd.pmc.event.project.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

class BackWriteSourcePlanEventTest extends StoreTest {

    /**
     * Reloads plan RP1 with only its id, bill number, project rows, their flag and contract ids,
     * so each check sees what was actually stored.
     */
    private static DynamicObject plan() {
        return BusinessDataServiceHelper.loadSingle("pmpd_resourceplan", "id,billno,entry_project.projcet,"
            + "entry_project.isreversewriting,entry_project.entry_contract.contractid", new QFilter("billno", "=", "RP1").toArray());
    }

    @Test
    void auditAddsTheProjectWithItsContractsAndUnauditRemovesIt() {
        // The source row names the plan entity through a bos_entityobject numbered
        // pmpd_resourceplan, and names the bill by its billno RP1.
        DynamicObject planType = save("bos_entityobject", "number", "pmpd_resourceplan");
        save("pmpd_resourceplan", "billno", "RP1");
        DynamicObject project = record("pmpd_project", "number", "P1");
        DynamicObject source = project.getDynamicObjectCollection("entryentity1").addNew();
        source.set("sourcebilltype", planType);
        source.set("sourcebillno", "RP1");
        DynamicObject contract = project.getDynamicObjectCollection("entryentity").addNew();
        // The contract's id, number and name in entryentity are expected on the plan as
        // contractid, contractno and contractname.
        contract.set("saleconstract", 501L);
        contract.set("saleconstractno", "C-501");
        contract.set("saleconstractname", "Supply");
        SaveServiceHelper.save(new DynamicObject[] {project});

        new BackWriteSourcePlanEvent().handleEvent(event("pmpd_project", "audit", project.getPkValue()));

        DynamicObjectCollection rows = plan().getDynamicObjectCollection("entry_project");
        assertEquals(1, rows.size());
        assertEquals(project.getPkValue(), rows.get(0).get("projcet_id"));
        assertTrue(rows.get(0).getBoolean("isreversewriting"));
        DynamicObjectCollection contracts = rows.get(0).getDynamicObjectCollection("entry_contract");
        assertEquals(1, contracts.size());
        assertEquals(501L, contracts.get(0).getLong("contractid"));
        assertEquals("C-501", contracts.get(0).getString("contractno"));
        assertEquals("Supply", contracts.get(0).getString("contractname"));

        // Auditing again must still leave a single contract under the project row.
        new BackWriteSourcePlanEvent().handleEvent(event("pmpd_project", "audit", project.getPkValue()));

        assertEquals(1, plan().getDynamicObjectCollection("entry_project").get(0).getDynamicObjectCollection("entry_contract").size());

        // Unaudit removes the whole project row, contracts included.
        new BackWriteSourcePlanEvent().handleEvent(event("pmpd_project", "unaudit", project.getPkValue()));

        assertEquals(0, plan().getDynamicObjectCollection("entry_project").size());
    }
}
