/*
 * Checks how ResourceGroupOp turns a resource rule's timebillentry rows into periods within a
 * window that runs from one hour after the start of day 10 to the start of day 20 of one month.
 * The periods are printed as day-and-time pairs and compared as text, which also shows how
 * adjacent ranges merge.
 */
package kd.pmc.fmm.business.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ResourceGroupOpTest extends StoreTest {

    /**
     * Only the day of month and the time are printed, which is enough because every period falls
     * within one month.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("d HH:mm");

    private static Date day(int day) {
        return Date.from(LocalDate.of(2025, 3, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A rule with one timebillentry row per {scheduletype, startadjust, duration, endadjust}. */
    private static DynamicObject rule(Object[]... rows) {
        DynamicObject rule = record("pmts_resourcerule");
        for (Object[] values : rows) {
            DynamicObject row = rule.getDynamicObjectCollection("timebillentry").addNew();
            row.set("scheduletype", values[0]);
            row.set("startadjustperiod", values[1]);
            row.set("duration", values[2]);
            row.set("endadjustperiod", values[3]);
        }
        return rule;
    }

    private static List<String> periods(DynamicObject rule) {
        List<String> periods = new ArrayList<>();
        // The window begins at 01:00 on day 10, yet every expected period begins at midnight.
        for (PeriodOp period : new ResourceGroupOp(7L, rule, new Date(day(10).getTime() + 3600000L), day(20)).getPeriod()) {
            periods.add(DAY.format(period.getBeginDate()) + "-" + DAY.format(period.getEndDate()));
        }
        return periods;
    }

    @Test
    void periodsOfStartBasedEndBasedAndDefaultRulesOverTheWindow() {
        // With no rule, the whole window is one period, from day 10 to day 20.
        assertEquals("[10 00:00-20 00:00]", periods(null).toString());
        // Type 1 counts from the window start: 10 plus 2 gives day 12, and a duration of 3 days
        // counting both ends reaches day 14. Type 2 counts back from the end: 20 minus 1 gives day
        // 19, and 3 days back gives day 17.
        assertEquals("[12 00:00-14 00:00, 17 00:00-19 00:00]", periods(rule(new Object[] {"1", 2, 3, 0}, new Object[] {"2", 0, 3, 1})).toString());
        // Type 3 applies both adjustments, giving 10 plus 2 to 20 minus 1, that is day 12 to 19;
        // its duration of 1 does not shorten it.
        assertEquals("[12 00:00-19 00:00]", periods(rule(new Object[] {"3", 2, 1, 1})).toString());
    }

    @Test
    void rangesThatOverlapOrTouchMergeAndAGapKeepsThemApart() {
        // Day 12 to 14 and day 15 to 16 (10 plus 5, 2 days) touch, so they merge into day 12 to
        // 16.
        assertEquals("[12 00:00-16 00:00]", periods(rule(new Object[] {"1", 2, 3, 0}, new Object[] {"1", 5, 2, 0})).toString());
        // Day 12 to 14 and day 16 to 16 (10 plus 6, 1 day) leave day 15 between them, so they stay
        // apart. A one-day period has equal begin and end.
        assertEquals("[12 00:00-14 00:00, 16 00:00-16 00:00]", periods(rule(new Object[] {"1", 2, 3, 0}, new Object[] {"1", 6, 1, 0})).toString());
    }
}
