/*
 * Checks ResourceDateChangeHelper.changeTaskByPlanDate, which sets the demand periods of a task's
 * human resource rows from their resource rule and the plan dates, and those of its equipment rows
 * from the plan dates alone. Each test first calls project from SimpleTaskCaculateHelperTest,
 * which stores the pmpd parameter that switches this on or off, and then builds the task through
 * task.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

class ResourceDateChangeHelperTest extends StoreTest {

    /** A loaded task with the rows of one user and one rule and an equipment row. */
    private static DynamicObject task(int rows) {
        DynamicObject user = save("bos_user", "number", "U1");
        DynamicObject rule = record("pmts_resourcerule", "number", "R1");
        // Two schedule rows of two days each, types "1" and "2"; the first test expects one human
        // row per type.
        for (String type : new String[] {"1", "2"}) {
            DynamicObject row = rule.getDynamicObjectCollection("timebillentry").addNew();
            row.set("scheduletype", type);
            row.set("duration", 2);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // The plan start is 8 hours past midnight on the 6th, while the expected periods start at
        // jan(6) midnight, so the helper works in whole days.
        DynamicObject task = record("pmts_task", "planstartdate", new Date(jan(6).getTime() + 8 * 3600 * 1000L),
            "planenddate", jan(20));
        for (int i = 0; i < rows; i++) {
            DynamicObject human = task.getDynamicObjectCollection("hmresourcesentity").addNew();
            human.set("hstype", "A");
            human.set("hsusersys", user);
            human.set("hmrule", rule);
        }
        task.getDynamicObjectCollection("equipmententry").addNew().set("demandqty", 3);
        SaveServiceHelper.save(new DynamicObject[] {task});
        return load("pmts_task", task.getPkValue());
    }

    @Test
    void demandPeriodsFollowThePlanDatesRowByRow() {
        project("4", true);
        DynamicObject task = task(1);

        ResourceDateChangeHelper.changeTaskByPlanDate(task);

        DynamicObjectCollection humans = task.getDynamicObjectCollection("hmresourcesentity");
        // The one row of rule R1 becomes two, both for the same user: type "1" takes the first two
        // plan days, 6 to 7, and type "2" takes the last two, 19 to 20.
        assertEquals(2, humans.size());
        assertEquals(jan(6), humans.get(0).getDate("demandbegdate"));
        assertEquals(jan(7), humans.get(0).getDate("demandendate"));
        assertEquals(jan(19), humans.get(1).getDate("demandbegdate"));
        assertEquals(jan(20), humans.get(1).getDate("demandendate"));
        assertEquals(humans.get(0).getLong("hsusersys_id"), humans.get(1).getLong("hsusersys_id"));
        DynamicObject equipment = task.getDynamicObjectCollection("equipmententry").get(0);
        // The equipment row spans the whole plan, from the 6th to the 20th, as dates without time.
        assertEquals(jan(6), equipment.getDate("demandbegindate"));
        assertEquals(jan(20), equipment.getDate("demandenddate"));
    }

    @Test
    void rowsOfOneUserAndRuleFormOneGroupAfterEveryReload() {
        project("4", true);
        DynamicObject task = task(2);

        ResourceDateChangeHelper.changeTaskByPlanDate(task);
        SaveServiceHelper.save(new DynamicObject[] {task});
        task = load("pmts_task", task.getPkValue());
        ResourceDateChangeHelper.changeTaskByPlanDate(task);

        // Two rows of the same user and rule still give one row per schedule type, and a second
        // run after save and reload must not add to them.
        assertEquals(2, task.getDynamicObjectCollection("hmresourcesentity").size());
    }

    @Test
    void withTheParameterOffTheRowsKeepTheirDates() {
        project("4", false);
        DynamicObject task = task(1);

        ResourceDateChangeHelper.changeTaskByPlanDate(task);

        // With the parameter off, the row is not split and the equipment row keeps its empty start
        // date.
        assertEquals(1, task.getDynamicObjectCollection("hmresourcesentity").size());
        assertNull(task.getDynamicObjectCollection("equipmententry").get(0).getDate("demandbegindate"));
    }
}
