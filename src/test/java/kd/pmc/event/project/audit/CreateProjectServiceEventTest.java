/*
 * Checks CreateProjectServiceEvent on pmpd_project audit events. If no bd_project exists under the
 * project's id, one is created with status C; if one exists, it is updated and ends with status C;
 * a project with isbdproject true gets none; a validation failure throws KDBizException. After a
 * success the project is flagged ispsync and points at its system project.
 */
package kd.pmc.event.project.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import testsupport.StoreTest;

class CreateProjectServiceEventTest extends StoreTest {

    @Test
    void auditedProjectGetsANewAuditedSystemProject() {
        DynamicObject group = save("bd_projectgroup", "number", "G1");
        DynamicObject project = save("pmpd_project", "number", "P1", "name", "Pump", "pjtype", group,
            "isbdproject", false, "costcarrymethod", "1");

        // Here handleEvent returns the value 7 itself, not an event object.
        Object eventId = new CreateProjectServiceEvent().handleEvent(event("pmpd_project", "audit", project.getPkValue()));

        DynamicObject sys = load("bd_project", project.getPkValue());
        assertEquals(7L, eventId);
        assertEquals("C", sys.getString("status"));
        assertEquals("Pump", sys.getString("name"));
        assertEquals(group.getPkValue(), sys.get("group_id"));
        assertEquals("1", sys.getString("costcarrymethod"));
        assertEquals("pmc", sys.getString("systemtype"));
        DynamicObject synced = load("pmpd_project", project.getPkValue());
        assertTrue(synced.getBoolean("ispsync"));
        // sysproject_id equals the project's own id, because the new bd_project is created under
        // that id.
        assertEquals(project.getPkValue(), synced.get("sysproject_id"));
    }

    @Test
    void existingSystemProjectIsUpdatedAndAuditedFromItsStatus() {
        DynamicObject project = save("pmpd_project", "number", "P1", "name", "New name", "isbdproject", false);
        // The existing system project starts with status A and an old name. The event takes the
        // name from the project and moves the status to C.
        save("bd_project", "id", project.getPkValue(), "number", "P1", "name", "Old name", "status", "A");
        // base has isbdproject true and is part of the same event, yet no bd_project is made for
        // it.
        DynamicObject base = save("pmpd_project", "number", "P2", "isbdproject", true);

        new CreateProjectServiceEvent().handleEvent(event("pmpd_project", "audit", project.getPkValue(), base.getPkValue()));

        DynamicObject sys = load("bd_project", project.getPkValue());
        assertEquals("C", sys.getString("status"));
        assertEquals("New name", sys.getString("name"));
        assertEquals(null, load("bd_project", base.getPkValue()));
    }

    @Test
    void aValidationErrorStopsTheEventWithTheValidatorsMessage() {
        // A bd_project numbered P1 with status C already exists under a different id. The event
        // must then fail with a message that starts with savevalidator and names P1.
        save("bd_project", "number", "P1", "status", "C");
        DynamicObject project = save("pmpd_project", "number", "P1", "isbdproject", false);

        KDBizException error = assertThrows(KDBizException.class,
            () -> new CreateProjectServiceEvent().handleEvent(event("pmpd_project", "audit", project.getPkValue())));

        assertTrue(error.getMessage().startsWith("savevalidator"), error.getMessage());
        assertTrue(error.getMessage().contains("P1"));
        // The failed event leaves ispsync false on the project.
        assertEquals(false, load("pmpd_project", project.getPkValue()).getBoolean("ispsync"));
    }
}
