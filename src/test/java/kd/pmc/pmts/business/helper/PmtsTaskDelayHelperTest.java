/*
 * Tests PmtsTaskDelayHelper on task records held in memory. One test works out plan dates from
 * predecessor rows, and the other moves a task's segments when its start changes.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import testsupport.StoreTest;

class PmtsTaskDelayHelperTest extends StoreTest {

    /**
     * Milliseconds in one calendar day, used for offsets of whole days.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void theLatestPredecessorRowGivesTheDatesAndItsRelationTheAnchor() {
        DynamicObject finishing = save("pmts_task", "planstartdate", jan(6), "planenddate", jan(8), "plantime", new BigDecimal(2));
        DynamicObject starting = save("pmts_task", "planstartdate", jan(7), "planenddate", jan(10), "plantime", new BigDecimal(3));
        DynamicObject task = record("pmts_task");
        DynamicObjectCollection rows = task.getDynamicObjectCollection("prepositiontaskentry");
        DynamicObject finishStart = rows.addNew();
        finishStart.set("prepositiontask", finishing);
        finishStart.set("taskrelation", "1");
        // This second row is added last. It has relation 4 and a delay of 2, on a predecessor that
        // starts jan 7.
        DynamicObject startFinish = rows.addNew();
        startFinish.set("prepositiontask", starting);
        startFinish.set("taskrelation", "4");
        startFinish.set("predelayed", new BigDecimal(2));

        Map<String, Date> dates = PmtsTaskDelayHelper.calDateByPreTask(rows, new BigDecimal(2), null);

        // The result, jan 7 to jan 9, spans the duration of 2 that was passed in.
        assertEquals(jan(7), dates.get("planstartdate"));
        assertEquals(jan(9), dates.get("planenddate"));
    }

    @Test
    void segmentsMoveWithTheStartAndKeepGapsOfMoreThan25Days() {
        DynamicObject task = record("pmts_task");
        DynamicObject first = task.getDynamicObjectCollection("subsectionentry").addNew();
        first.set("subplanstartdate", jan(1));
        first.set("subsubplanenddate", jan(2));
        first.set("subplantime", BigDecimal.ONE);
        DynamicObject second = task.getDynamicObjectCollection("subsectionentry").addNew();
        // The second segment starts 30 days after the first segment's end and lasts 2 days.
        second.set("subplanstartdate", new Date(jan(2).getTime() + 30 * DAY));
        second.set("subsubplanenddate", new Date(jan(2).getTime() + 32 * DAY));
        second.set("subplantime", new BigDecimal(2));

        // Only the new start date is given: jan 6, five days after the first segment's start.
        PmtsTaskDelayHelper.setSubTaskData(task, Collections.singletonMap("planstartdate", jan(6)));

        assertEquals(jan(6), first.getDate("subplanstartdate"));
        assertEquals(jan(7), first.getDate("subsubplanenddate"));
        // The second segment moves by the same five days, so its 30-day gap after the first
        // segment's end stays the same.
        assertEquals(new Date(jan(7).getTime() + 30 * DAY), second.getDate("subplanstartdate"));
        assertEquals(new Date(jan(7).getTime() + 32 * DAY), second.getDate("subsubplanenddate"));
    }
}
