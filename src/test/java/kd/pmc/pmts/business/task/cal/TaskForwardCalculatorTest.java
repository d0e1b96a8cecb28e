/*
 * Checks TaskForwardCalculator.forwardCalNonRecursive on a single link from A to B with a two-day
 * delay. The test shows that the delay calendar type set on the project changes B's start.
 * startAfter() builds both nodes, the link and the project calendar info, runs the pass from A,
 * and reads back the start the pass wrote into B.
 */
package kd.pmc.pmts.business.task.cal;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.calendar;
import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.pmc.pmts.common.model.ProjectCalInfo;
import kd.pmc.pmts.common.model.TaskNode;
import kd.pmc.pmts.common.model.TaskPostEntry;
import testsupport.StoreTest;

class TaskForwardCalculatorTest extends StoreTest {

    private static final long DAY = 24L * 3600 * 1000;

    /** Schedules B two days after the finish of A (on A's calendar) and gives B's start. */
    private static Date startAfter(Date finish, String delayCalendarType, long projectCalendar, long predecessorCalendar) {
        TaskNode a = new TaskNode("A");
        a.setNodeid(1L);
        a.setStarttime(jan(6));
        a.setEndtime(finish);
        a.setCalendarId(predecessorCalendar);
        TaskNode b = new TaskNode("B");
        b.setNodeid(2L);
        b.setPlanDay(BigDecimal.ONE);
        b.setPlantime(DAY);
        TaskPostEntry link = new TaskPostEntry(b);
        link.setRelative("1");
        link.setDelay(new BigDecimal(2));
        link.setDelaytime(2 * DAY);
        a.getTaskPostEntries().add(link);
        Map<Long, TaskNode> nodes = new HashMap<>();
        nodes.put(1L, a);
        nodes.put(2L, b);
        ProjectCalInfo calInfo = new ProjectCalInfo();
        calInfo.setCalendarId(projectCalendar);
        calInfo.setDelayCalendarType(delayCalendarType);
        // The pass starts at A and reaches B only through A's post entries, so B must be listed in
        // the node map under the id set on it.
        new TaskForwardCalculator().forwardCalNonRecursive(a, nodes, calInfo);
        return new Date(b.getStarttime());
    }

    @Test
    void theDelayIsCountedOnTheCalendarTheProjectChooses() {
        long project = (Long)calendar(11, 12, 18, 19).getPkValue();
        long predecessor = (Long)calendar(11, 12, 13, 18, 19).getPkValue();

        // The two calendars are built from different day lists. With the same finish, the types
        // "4", "1" and null give three different starts.
        assertEquals(jan(14), startAfter(jan(10), "4", project, predecessor));
        assertEquals(jan(15), startAfter(jan(10), "1", project, predecessor));
        assertEquals(jan(13), startAfter(jan(10), null, project, predecessor));
    }

    @Test
    void aStartOutsideTheCalendarIsRejectedAsAStart() {
        long project = (Long)calendar(11, 12, 18, 19).getPkValue();

        // The finish lies a day after jan(31). With the delay added, B's start falls outside the
        // calendar's valid range, so the pass throws instead of scheduling.
        KDBizException error = assertThrows(KDBizException.class,
            () -> startAfter(new Date(jan(31).getTime() + DAY), "4", project, project));

        // The exact message text is asserted, so any change to its wording or date format breaks
        // this test.
        assertEquals("操作失败，后置任务“B”的“计划开始时间”“2025-02-03”超出日历有效期。", error.getMessage());
    }
}
