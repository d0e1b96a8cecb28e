/*
 * Checks that TaskIndexContentServiceImpl numbers the task rows of the context's component trees
 * 1, 2, 3 in depth-first order across the roots, giving "" for rows that are not tasks. row()
 * builds a ResourceComponent, flags whether it is a task, and attaches the children in the given
 * order.
 */
package kd.pmc.pmts.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class TaskIndexContentServiceImplTest extends StoreTest {

    private static ResourceComponent row(DynamicObject record, boolean task, ResourceComponent... children) {
        ResourceComponent row = new ResourceComponent(record, task);
        Arrays.stream(children).forEach(row::addGanttChildComponent);
        return row;
    }

    @Test
    void theTaskRowsAreNumberedInTreeOrderAcrossTheRoots() {
        DynamicObject a = save("pmts_task", "number", "A");
        DynamicObject b = save("pmts_task", "number", "B");
        DynamicObject c = save("pmts_task", "number", "C");
        DynamicObject wbs = save("pmts_wbs", "number", "W");
        GanttBuildContext context = new GanttBuildContext();
        // The trees are P1 holding W (holding A) and then B, and P2 holding C. Visiting depth
        // first gives A=1, B=2, C=3.
        context.setResourceComp(Arrays.asList(row(save("pmpd_project", "number", "P1"), false,
            row(wbs, false, row(a, true)), row(b, true)), row(save("pmpd_project", "number", "P2"), false, row(c, true))));
        TaskIndexContentServiceImpl service = new TaskIndexContentServiceImpl();

        // C is asked for first and still gets 3, so the number comes from the tree's order and not
        // from the order of calls.
        assertEquals("3", service.getCustomerValue(context, c, "task", "plan"));
        assertEquals("1", service.getCustomerValue(context, a, "task", "plan"));
        assertEquals("2", service.getCustomerValue(context, b, "task", "plan"));
        // The WBS row is built with the task flag false, so it gets no number.
        assertEquals("", service.getCustomerValue(context, wbs, "task", "plan"));
    }
}
