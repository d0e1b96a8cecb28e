/*
 * Tests how TaskScheduleUpDownHelper numbers a pmts_task's orderno within its project and WBS
 * group. The helper runs on an unsaved task: an unnumbered task gets one past the group's highest
 * number. A task whose number is already taken keeps it, and the later tasks of the group shift up
 * by one. Tasks with another WBS, or with none, form separate groups.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

class TaskScheduleUpDownHelperTest extends StoreTest {

    private static DynamicObject task(DynamicObject project, DynamicObject wbs, String number, Integer orderno) {
        // orderno may be null to stand for a task that has no number.
        return save("pmts_task", "number", number, "projectnum", project, "wbs", wbs, "orderno", orderno);
    }

    private static int orderno(DynamicObject task) {
        // Reloads the task so that numbers shifted by the helper are read from the store.
        return load("pmts_task", task.getPkValue()).getInt("orderno");
    }

    @Test
    void anUnnumberedTaskGoesLastAndANumberedOneMakesRoomBehindIt() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "projectnum", project);
        DynamicObject a = task(project, wbs, "A", 1);
        DynamicObject b = task(project, wbs, "B", 2);
        DynamicObject c = task(project, wbs, "C", 3);
        // TOP has no WBS and number 9, yet the added task still gets 4, so only tasks of the same
        // WBS count.
        task(project, null, "TOP", 9);

        // orderno 0 counts as unnumbered: with A, B and C holding 1–3, the task gets 4.
        DynamicObject added = record("pmts_task", "number", "N", "projectnum", project, "wbs", wbs, "orderno", 0);
        TaskScheduleUpDownHelper.saveOrderno(added);
        assertEquals(4, added.getInt("orderno"));

        // Number 2 is held by B, so the helper moves B and C to 3 and 4, and the inserted task
        // keeps 2 once saved.
        DynamicObject inserted = record("pmts_task", "number", "I", "projectnum", project, "wbs", wbs, "orderno", 2);
        TaskScheduleUpDownHelper.saveOrderno(inserted);
        SaveServiceHelper.save(new DynamicObject[] {inserted});
        assertEquals(1, orderno(a));
        assertEquals(2, orderno(inserted));
        assertEquals(3, orderno(b));
        assertEquals(4, orderno(c));
    }

    @Test
    void theFirstNumberOfAGroupIsOneWhetherItHasTasksOrNot() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "projectnum", project);
        DynamicObject task = task(project, null, "A", null);

        // The WBS-less group's only task has a null orderno, so a new task there starts at 1.
        DynamicObject first = record("pmts_task", "number", "N", "projectnum", project, "orderno", 0);
        TaskScheduleUpDownHelper.saveOrderno(first);
        assertEquals(1, first.getInt("orderno"));

        task.set("wbs", wbs);
        // Moving A into the empty W1 group gives 1. Once B joins with 5, recomputing gives 6, one
        // past the group's highest.
        TaskScheduleUpDownHelper.saveOrdernoByWbsChange(task);
        assertEquals(1, task.getInt("orderno"));
        task(project, wbs, "B", 5);
        TaskScheduleUpDownHelper.saveOrdernoByWbsChange(task);
        assertEquals(6, task.getInt("orderno"));
    }
}
