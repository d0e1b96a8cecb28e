/*
 * Checks that the strategy CrossSetServiceFactroy returns for each cross type fills a Gantt bar's
 * start, end, lock flags and inner text from a stored task. bar() builds a fresh GanttTaskModel
 * carrying the task id and a preset inner description. It then hands the strategy the task as
 * reloaded from the store, together with the caller's context. Within a test the same context can
 * be passed to several calls, so whatever a strategy puts in the context's custom data map is
 * still there for later calls.
 */
package kd.pmc.pmts.business.task;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class CrossSetServiceFactroyTest extends StoreTest {
    /**
     * Bar dates are epoch milliseconds, so hour offsets are added in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    /** The bar of the given type the factory's strategy fills for the task. */
    private static GanttTaskModel bar(GanttCrossTypeEnum type, DynamicObject task, GanttBuildContext context) {
        GanttTaskModel bar = new GanttTaskModel();
        bar.setObjId(task.getString("id"));
        // The preset text lets a test see whether the strategy keeps it or clears it; the PERCENT
        // case below expects it gone once percent display is off.
        bar.setInnerDesc("50%");
        // The task is reloaded by primary key, so the strategy reads the stored record rather than
        // the object that save returned.
        CrossSetServiceFactroy.getCrossDataStrategy(type.getValue()).setCrossData(load("pmts_task", task.getPkValue()), bar, context);
        return bar;
    }

    private static GanttBuildContext context() {
        GanttBuildContext context = new GanttBuildContext();
        context.setBillFormId("pmts_task_gantt");
        return context;
    }

    @Test
    void aPlanBarWithoutDatesStartsOnTheProjectsDayOneAndLastsItsPlantime() {
        // The project's expstartdate is jan(2), yet the assertions expect the undated task to
        // start on jan(7). That is the plan start of task FIRST, the only dated task besides S.
        DynamicObject project = save("pmpd_project", "number", "P1", "expstartdate", jan(2));
        DynamicObject days = save("bd_measureunits", "number", "30");
        save("pmts_task", "number", "FIRST", "projectnum", project, "planstartdate", jan(7));
        DynamicObject task = save("pmts_task", "number", "T", "projectnum", project, "plantime", new BigDecimal(2), "durationunit", days);
        DynamicObject startOnly = save("pmts_task", "number", "S", "projectnum", project, "planstartdate", jan(8),
            "plantime", new BigDecimal(8), "durationunit", save("bd_measureunits", "number", "40"));
        GanttBuildContext context = context();

        GanttTaskModel bar = bar(GanttCrossTypeEnum.PLAN, task, context);
        assertEquals(jan(7).getTime(), bar.getStartDate());
        assertEquals(jan(9).getTime(), bar.getEndDate());
        // The strategy leaves the first day it worked out in the shared context under the key
        // "firday".
        assertEquals(jan(7), context.getCustomDataMap().get("firday"));
        bar = bar(GanttCrossTypeEnum.PLAN, startOnly, context);
        // S has a plan start but no plan end, so its end is its start plus its plantime: jan(8)
        // plus 8 hours.
        assertEquals(jan(8).getTime() + 8 * HOUR, bar.getEndDate());
    }

    @Test
    void actualNeedAndPercentBarsFollowTheirOwnDates() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject hours = save("bd_measureunits", "number", "40");
        DynamicObject done = save("pmts_task", "projectnum", project, "executestatus", "4", "actualstartdate", jan(6),
            "actualenddate", jan(8), "nlaststartdate", jan(9), "nlastenddate", jan(10));
        DynamicObject running = save("pmts_task", "projectnum", project, "planstartdate", jan(6), "planenddate", jan(7),
            "plantime", new BigDecimal(8), "durationunit", hours, "finishpercent", new BigDecimal(25), "executestatus", "2");
        GanttBuildContext context = context();
        context.getSchemModel().setShowPercentValue(false);

        // The ACTUAL bar ends on the actual end date of a task whose executestatus is "4", and the
        // bar cannot be adjusted.
        GanttTaskModel bar = bar(GanttCrossTypeEnum.ACTUAL, done, context);
        assertEquals(jan(8).getTime(), bar.getEndDate());
        assertFalse(bar.isAdjustable());
        // The NEED bar takes its span from nlaststartdate and nlastenddate, not from the actual
        // dates.
        bar = bar(GanttCrossTypeEnum.NEED, done, context);
        assertEquals(jan(9).getTime(), bar.getStartDate());
        assertEquals(jan(10).getTime(), bar.getEndDate());
        bar = bar(GanttCrossTypeEnum.PERCENT, running, context);
        // The end is 25% of the 8-hour plantime, so 2 hours after the jan(6) start. The plan
        // timestamp is the 24-hour span from jan(6) to jan(7).
        assertEquals(jan(6).getTime() + 2 * HOUR, bar.getEndDate());
        assertEquals(24 * HOUR, bar.getPlanDateTimeStamp());
        assertNull(bar.getInnerDesc());
        assertTrue(bar.isDraggable());
    }

    @Test
    void aPercentBarLocksAtAHundredPercentOnly() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject undated = save("pmts_task", "projectnum", project, "finishpercent", new BigDecimal(1));
        DynamicObject finished = save("pmts_task", "projectnum", project, "planstartdate", jan(6), "planenddate", jan(7),
            "finishpercent", new BigDecimal(100), "executestatus", "2");

        GanttTaskModel bar = bar(GanttCrossTypeEnum.PERCENT, undated, context());
        // A task with no plan dates gets an end of 0, and at 1% it stays draggable and adjustable.
        assertEquals(0L, bar.getEndDate());
        assertTrue(bar.isDraggable());
        assertTrue(bar.isAdjustable());
        bar = bar(GanttCrossTypeEnum.PERCENT, finished, context());
        assertFalse(bar.isDraggable());
        assertFalse(bar.isAdjustable());
    }
}
