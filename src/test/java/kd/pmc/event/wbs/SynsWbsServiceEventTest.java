/*
 * Checks SynsWbsServiceEvent. For each pmts_wbs in a save event it updates the bd_wbs of the same
 * id or creates one, copying number, name, project, parent, accounting org and cost fields. It
 * then marks each wbs as synced and points it at its bd_wbs, and it returns 7.
 */
package kd.pmc.event.wbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class SynsWbsServiceEventTest extends StoreTest {

    @Test
    void wbsIsMirroredIntoBaseDataWbsNewAndExisting() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject parent = save("pmts_wbs", "number", "W1", "name", "Root", "projectnum", project,
            "accountingorg", org, "costobj", true, "status", "C");
        DynamicObject child = save("pmts_wbs", "number", "W1.1", "name", "Leaf", "projectnum", project,
            "parent", parent, "costcarrymethod", "2");
        // Only the parent has an existing bd_wbs, with a stale name and ctrlstrategy 7, so one wbs
        // tests an update and the other a creation.
        save("bd_wbs", "id", parent.getPkValue(), "number", "W1", "name", "Stale", "ctrlstrategy", "7");

        Object eventId = new SynsWbsServiceEvent().handleEvent(event("pmts_wbs", "save", parent.getPkValue(), child.getPkValue()));

        assertEquals(7L, eventId);
        DynamicObject existing = load("bd_wbs", parent.getPkValue());
        assertEquals("Root", existing.getString("name"));
        // The update keeps ctrlstrategy 7 and sets ischeck true, while the created row below gets
        // ctrlstrategy 5 and datasource 2.
        assertEquals("7", existing.getString("ctrlstrategy"));
        assertTrue(existing.getBoolean("ischeck"));
        // On bd_wbs, accountingorg, project and parent are read back as raw ids.
        assertEquals(org.getPkValue(), existing.get("accountingorg"));
        DynamicObject created = load("bd_wbs", child.getPkValue());
        assertEquals("W1.1", created.getString("number"));
        assertEquals(project.getPkValue(), created.get("project"));
        assertEquals(parent.getPkValue(), created.get("parent"));
        assertEquals("5", created.getString("ctrlstrategy"));
        assertEquals("2", created.getString("datasource"));
        assertEquals("2", created.getString("costcarrymethod"));
        for (DynamicObject wbs : new DynamicObject[] {parent, child}) {
            DynamicObject synced = load("pmts_wbs", wbs.getPkValue());
            assertTrue(synced.getBoolean("syncsucess"));
            // Each wbs gets syncsucess true and a syswbs equal to its own id.
            assertEquals(wbs.getPkValue(), synced.get("syswbs"));
        }
    }
}
