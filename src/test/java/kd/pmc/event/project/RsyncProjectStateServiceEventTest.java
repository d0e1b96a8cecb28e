/*
 * Checks that RsyncProjectStateServiceEvent, on a pmpd_project save event, writes the project's
 * prjstate into prostatus_id of the bd_project that has the same id, and returns an event with id
 * 7.
 */
package kd.pmc.event.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class RsyncProjectStateServiceEventTest extends StoreTest {

    @Test
    void projectStateLandsOnTheSystemProjectOfTheSameId() {
        DynamicObject state = save("pmpd_prjstate", "number", "02");
        DynamicObject project = save("pmpd_project", "number", "P1", "prjstate", state);
        // Nothing but the shared id ties this bd_project to the project.
        save("bd_project", "id", project.getPkValue(), "number", "P1");

        Object result = new RsyncProjectStateServiceEvent().handleEvent(event("pmpd_project", "save", project.getPkValue()));

        assertEquals(state.getPkValue(), load("bd_project", project.getPkValue()).get("prostatus_id"));
        assertEquals(7L, ((kd.bos.bec.model.KDBizEvent)result).getEventId());
    }
}
