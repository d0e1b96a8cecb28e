/*
 * Drives AdjustPmtsTaskHelper.updateData with Gantt bars stretched to a new end, then reads back
 * what it stored in pmts_task and in the log. Each test builds its tasks with the helpers of
 * SimpleTaskCaculateHelperTest and DragPmtsTaskHelperTest, puts one bar into a command context for
 * a page, and reloads the saved rows. A null return means the stretch was accepted. A string
 * return is the refusal message, and in that case nothing is saved.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.DragPmtsTaskHelperTest.bar;
import static kd.pmc.pmts.business.helper.DragPmtsTaskHelperTest.page;
import static kd.pmc.pmts.business.helper.DragPmtsTaskHelperTest.project;
import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import testsupport.StoreTest;

class AdjustPmtsTaskHelperTest extends StoreTest {

    /**
     * Unlike DragPmtsTaskHelperTest.command, this puts the bar into the item argument as an object
     * rather than a JSON string, and gives no drop target.
     */
    private static String stretch(ListView view, GanttTaskModel bar, GanttLogModel log) {
        JSONObject args = new JSONObject();
        args.put("item", bar);
        return AdjustPmtsTaskHelper.updateData(new GanttCommandContext(view, args.toJSONString()), log);
    }

    @Test
    void aStretchedPlanBarTakesItsNewWorkingDaysAndMovesTheSuccessors() {
        DynamicObject project = project(false);
        DynamicObject task = SimpleTaskCaculateHelperTest.task(project, "T", 6, 9, 3);
        DynamicObject next = SimpleTaskCaculateHelperTest.task(project, "NEXT", 9, 10, 1, task, "1", 0);
        // NEXT is reloaded and its relations are updated, so its link to T is stored before the
        // stretch.
        SimpleTaskCaculateHelper.updateReleationTask(load("pmts_task", next.getPkValue()), null);
        GanttLogModel log = new GanttLogModel();

        // The end moves from jan 9 to jan 13. The bar then covers the working days jan 6–10,
        // because the weekend of 11/12 is skipped, so the plan time becomes 5. NEXT starts on T's
        // end, so it moves to jan 13.
        assertNull(stretch(page(project, task, project, next, project),
            bar(task, GanttCrossTypeEnum.PLAN.getValue(), jan(6).getTime(), jan(13).getTime()), log));

        DynamicObject saved = load("pmts_task", task.getPkValue());
        assertEquals(jan(13), saved.getDate("planenddate"));
        assertEquals(0, new BigDecimal(5).compareTo(saved.getBigDecimal("plantime")));
        assertEquals(jan(13), load("pmts_task", next.getPkValue()).getDate("planstartdate"));
        assertEquals("左右拉动", log.getName());
        // The log keeps the dates from before the stretch.
        assertEquals("开始时间：2025-01-06  00:00:00, 结束时间：2025-01-09  00:00:00", log.getBeforeContent());
    }

    @Test
    void aStretchThatEndsBeforeItStartsIsRefusedWithTheMessageAndSavesNothing() {
        DynamicObject project = project(false);
        DynamicObject task = SimpleTaskCaculateHelperTest.task(project, "T", 6, 9, 3);

        // The start of jan 8 is later than the end of jan 7, so the stretch is refused.
        String message = stretch(page(project, task, project),
            bar(task, GanttCrossTypeEnum.PLAN.getValue(), jan(8).getTime(), jan(7).getTime()), new GanttLogModel());

        assertEquals("开始时间不能晚于结束时间。", message);
        assertEquals(jan(9), load("pmts_task", task.getPkValue()).getDate("planenddate"));
    }

    @Test
    void aStretchedPercentBarSetsTheProgressAndTheExpectedFinish() {
        DynamicObject project = project(false);
        DynamicObject task = save("pmts_task", "number", "T", "projectnum", project, "planstartdate", jan(6),
            "planenddate", jan(10), "plantime", new BigDecimal(4), "actualstartdate", jan(6));

        // One working day, jan 6 to jan 7, out of a plan time of 4 gives 25 percent. The plan end
        // stays at jan 10, because only the progress bar moved.
        stretch(page(project, task, project), bar(task, GanttCrossTypeEnum.PERCENT.getValue(), jan(6).getTime(), jan(7).getTime()),
            new GanttLogModel());

        DynamicObject saved = load("pmts_task", task.getPkValue());
        assertEquals(0, new BigDecimal(25).compareTo(saved.getBigDecimal("finishpercent")));
        assertEquals(jan(7), saved.getDate("actualdate"));
        assertEquals(jan(10), saved.getDate("planenddate"));
    }
}
