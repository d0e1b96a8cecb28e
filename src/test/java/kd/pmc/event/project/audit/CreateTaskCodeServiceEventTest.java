/*
 * Checks CreateTaskCodeServiceEvent. Auditing a project that has a job code prefix and a nonzero
 * increment creates one pmts_task_code rule built from the project's fields; auditing it again
 * adds no second rule; a blank prefix or a zero increment produces no rule.
 */
package kd.pmc.event.project.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

class CreateTaskCodeServiceEventTest extends StoreTest {

    private static DynamicObject project(String number, String prefix, int increment) {
        // The auditor and auditdate set here become the rule's creator and createtime.
        DynamicObject project = save("pmpd_project", "number", number, "name", "Pump", "jobcodeprefix", prefix,
            "jobcodepreincre", increment, "auditor", save("bos_user", "number", "u1"), "auditdate", new Date(0));
        // The id exists only after the first save, so masterid is set to it afterwards and the
        // project is saved again.
        project.set("masterid", project.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {project});
        return project;
    }

    /**
     * No filter is applied, so the result holds every task code rule in the store.
     */
    private static DynamicObjectCollection codes() {
        return QueryServiceHelper.query("pmts_task_code",
            "number,name,project,taskstring,taskstep,initdata,positionnumber,maxvalue,status,creator,createtime", null);
    }

    @Test
    void oneRulePerAuditedProjectWithPrefixAndIncrement() {
        DynamicObject project = project("P1", "P", 10);
        CreateTaskCodeServiceEvent plugin = new CreateTaskCodeServiceEvent();

        Object eventId = plugin.handleEvent(event("pmpd_project", "audit", project.getPkValue()));
        // This second audit of the same project must not add a second rule.
        plugin.handleEvent(event("pmpd_project", "audit", project.getPkValue()));

        assertEquals(7L, eventId);
        DynamicObjectCollection codes = codes();
        assertEquals(1, codes.size());
        DynamicObject code = codes.get(0);
        assertEquals("P1", code.getString("number"));
        assertEquals("Pump_P1", code.getString("name"));
        assertEquals(project.getPkValue(), code.get("project"));
        assertEquals("P", code.getString("taskstring"));
        assertEquals(10, code.getInt("taskstep"));
        // taskstep and initdata both take the project's increment of 10, and positionnumber is
        // expected to be 5.
        assertEquals(10, code.getInt("initdata"));
        assertEquals(5, code.getInt("positionnumber"));
        assertEquals("C", code.getString("status"));
        assertEquals(project.get("auditor_id"), code.get("creator"));
        assertEquals(new Date(0), code.getDate("createtime"));
    }

    @Test
    void noRuleWithoutPrefixOrIncrement() {
        DynamicObject blank = project("P1", "", 10);
        // blank has an empty prefix and zero has an increment of 0. Both go into one event, and
        // neither may produce a rule.
        DynamicObject zero = project("P2", "P", 0);

        new CreateTaskCodeServiceEvent().handleEvent(event("pmpd_project", "audit", blank.getPkValue(), zero.getPkValue()));

        assertEquals(0, codes().size());
        assertEquals(false, QueryServiceHelper.exists("pmts_task_code", new QFilter("number", "=", "P2").toArray()));
    }
}
