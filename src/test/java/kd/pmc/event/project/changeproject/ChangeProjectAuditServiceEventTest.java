/*
 * Checks ChangeProjectAuditServiceEvent. Auditing a pmpd_changeproject bill whose pnumber names a
 * project copies the project's name, plan dates, account org and exchange type onto the bd_project
 * with the same id. It also copies plan and estimate dates, durations, org, exchange type and cost
 * carry method onto every pmts_wbs of that project.
 */
package kd.pmc.event.project.changeproject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ChangeProjectAuditServiceEventTest extends StoreTest {

    @Test
    void changedProjectValuesReachTheSystemProjectAndEveryWbs() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject project = save("pmpd_project", "number", "P1", "name", "Renamed", "planstartdate", new Date(1000),
            "planfinshdate", new Date(2000), "planperiod", 3, "expstartdate", new Date(500), "expfinshdate", new Date(900),
            "estperiod", 2, "accountorg", org, "exchangetype", "spot", "costcarrymethod", "1");
        DynamicObject oldOrg = save("bos_org", "number", "O0");
        // The system project starts with a different name, org and exchange type, so each
        // assertion shows a value being overwritten.
        save("bd_project", "id", project.getPkValue(), "number", "P1", "name", "Old", "accountorg", oldOrg, "exchangetype", "fixed");
        DynamicObject wbs1 = save("pmts_wbs", "number", "W1", "projectnum", project, "accountingorg", oldOrg, "exchangetype", "fixed",
            "costcarrymethod", "0");
        // W1 starts with its own org, exchange type and cost carry method, while W2 starts bare;
        // both must end with the same copied values.
        DynamicObject wbs2 = save("pmts_wbs", "number", "W2", "projectnum", project);
        // The bill holds only pnumber, which is how it names the project.
        DynamicObject bill = save("pmpd_changeproject", "pnumber", "P1");

        new ChangeProjectAuditServiceEvent().handleEvent(event("pmpd_changeproject", "audit", bill.getPkValue()));

        DynamicObject sys = load("bd_project", project.getPkValue());
        assertEquals("Renamed", sys.getString("name"));
        // Field names differ between entities. On bd_project, planstartdate and planfinshdate
        // become planbegindate and planenddate. On the wbs, planperiod becomes plandays,
        // expstartdate becomes estimatedstartdate, estperiod becomes estimateddays and accountorg
        // becomes accountingorg.
        assertEquals(new Date(1000), sys.getDate("planbegindate"));
        assertEquals(new Date(2000), sys.getDate("planenddate"));
        assertEquals(org.getPkValue(), sys.get("accountorg_id"));
        assertEquals("spot", sys.getString("exchangetype"));
        for (DynamicObject wbs : new DynamicObject[] {wbs1, wbs2}) {
            DynamicObject loaded = load("pmts_wbs", wbs.getPkValue());
            assertEquals(new Date(1000), loaded.getDate("planstartdate"));
            assertEquals(3, loaded.getInt("plandays"));
            assertEquals(new Date(500), loaded.getDate("estimatedstartdate"));
            assertEquals(2, loaded.getInt("estimateddays"));
            assertEquals(org.getPkValue(), loaded.get("accountingorg_id"));
            assertEquals("spot", loaded.getString("exchangetype"));
            assertEquals("1", loaded.getString("costcarrymethod"));
        }
    }
}
