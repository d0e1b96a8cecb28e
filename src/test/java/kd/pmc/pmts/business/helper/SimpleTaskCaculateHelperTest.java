/*
 * Checks the scheduling in SimpleTaskCaculateHelper. When a task's dates change, its successors
 * move along their predecessor relations on the project calendar; a task can also be moved to the
 * first planned day or recalculated from its predecessors. Predecessor cycles are reported, and
 * predecessor rows are mirrored as successor rows on the other task. The static helpers are shared
 * with the other helper tests: project must come first, since it sets the request org and stores
 * the app parameter, and task then saves tasks with their predecessor rows.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import testsupport.StoreTest;

public class SimpleTaskCaculateHelperTest extends StoreTest {

    /** Midnight of a day in January 2025: the 6th is a Monday, the 11th/12th and 18th/19th a weekend. */
    public static Date jan(int day) {
        // Midnight is taken in the system default zone, the same zone the stored dates are
        // compared in.
        return Date.from(LocalDate.of(2025, 1, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A calendar for January 2025 without the given days. */
    public static DynamicObject calendar(int... offDays) {
        DynamicObject calendar = record("mpdm_calendar", "startdate", jan(1), "enddate", jan(31));
        for (int day : offDays) {
            // Each listed day becomes non-working; the weekends 11/12 and 18/19 passed by project
            // are the days the worked dates below skip.
            calendar.getDynamicObjectCollection("nonworkentry").addNew().set("date", jan(day));
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});
        return calendar;
    }

    /** A project on a weekend calendar, with the pmpd parameter "resource dates follow the plan". */
    static DynamicObject project(String calendarGroup, boolean resourcesFollowPlan) {
        DynamicObject org = save("bos_org", "number", "O1");
        // The org becomes the current org of the request, and the app parameter below is stored
        // for that same org.
        RequestContext.get().setOrgId((Long)org.getPkValue());
        DynamicObject app = save("bos_devportal_bizapp", "number", "pmpd");
        save("bos_app_parameter", "appid", app.getString("id"), "org", org, "resourcedatechangebyplan", resourcesFollowPlan);
        return save("pmpd_project", "number", "P1", "pjcale", calendar(11, 12, 18, 19), "calendargroup", calendarGroup,
            "createorg", org, "expstartdate", jan(2));
    }

    /** A saved task from day start to day end; preds are (task, relation, delay) triples. */
    static DynamicObject task(DynamicObject project, String number, int start, int end, int days, Object... preds) {
        DynamicObject task = record("pmts_task", "number", number, "name", number, "projectnum", project,
            "planstartdate", jan(start), "planenddate", jan(end), "plantime", new BigDecimal(days));
        // preds is read in steps of three, one (task, relation, delay) row each, so its length
        // must be a multiple of three and each delay an Integer. For example, (a, "1", 0) adds one
        // row on a with relation "1" and no delay.
        for (int i = 0; i < preds.length; i += 3) {
            DynamicObject row = task.getDynamicObjectCollection("prepositiontaskentry").addNew();
            row.set("prepositiontask", preds[i]);
            row.set("taskrelation", preds[i + 1]);
            row.set("predelayed", new BigDecimal((Integer)preds[i + 2]));
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    static void assertPlan(DynamicObject task, int start, int end) {
        // Reloads from the store, so only dates the helper has saved count.
        DynamicObject saved = load("pmts_task", task.getPkValue());
        assertEquals(jan(start), saved.getDate("planstartdate"), saved.getString("number") + " start");
        assertEquals(jan(end), saved.getDate("planenddate"), saved.getString("number") + " end");
    }

    @Test
    void successorsAreScheduledOnTheProjectCalendarForEachRelation() {
        DynamicObject project = project("4", false);
        DynamicObject a = task(project, "A", 6, 9, 3);
        DynamicObject fs = task(project, "FS", 9, 11, 2, a, "1", 0);
        DynamicObject ff = task(project, "FF", 7, 9, 2, a, "2", 1);
        DynamicObject ss = task(project, "SS", 6, 7, 1, a, "3", 0);
        DynamicObject sf = task(project, "SF", 5, 6, 1, a, "4", 0);
        DynamicObject after = task(project, "AFTER", 9, 10, 1, fs, "1", 0);
        // A moves one day later, from 6–9 to 7–10, and is saved before the calculation.
        a.set("planstartdate", jan(7));
        a.set("planenddate", jan(10));
        SaveServiceHelper.save(new DynamicObject[] {a});

        SimpleTaskCaculateHelper.caculateNewTask(a);

        // FS ("1") starts on A's new end, the 10th, and adds two working days over the weekend,
        // giving the 14th. FF ("2") ends one working day after A's end, on the 13th, and starts
        // two working days earlier, on the 9th. SS ("3") starts with A on the 7th, SF ("4") ends
        // on that day, and AFTER follows FS from the 14th.
        assertPlan(fs, 10, 14);
        assertPlan(ff, 9, 13);
        assertPlan(ss, 7, 8);
        assertPlan(sf, 6, 7);
        assertPlan(after, 14, 15);
    }

    @Test
    void scheduledTasksTakeResourcePeriodsFromTheirNewStartAndEnd() {
        DynamicObject project = project("4", true);
        DynamicObject a = task(project, "A", 6, 9, 3);
        DynamicObject b = task(project, "B", 9, 10, 3, a, "1", 0);
        DynamicObject rule = record("pmts_resourcerule", "number", "R1");
        DynamicObject ruleRow = rule.getDynamicObjectCollection("timebillentry").addNew();
        ruleRow.set("scheduletype", "1");
        // The rule row shifts the resource period one day past the task's start and makes it two
        // days long.
        ruleRow.set("startadjustperiod", 1);
        ruleRow.set("duration", 2);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        b.getDynamicObjectCollection("hmresourcesentity").addNew().set("hmrule", rule);
        SaveServiceHelper.save(new DynamicObject[] {b});

        SimpleTaskCaculateHelper.caculateNewTask(a);

        // B starts on A's end, the 9th, and adds three working days (10, 13, 14). Its resource
        // period then runs from the 10th to the 11th, so that period does not skip the calendar
        // weekend.
        assertPlan(b, 9, 14);
        DynamicObject row = load("pmts_task", b.getPkValue()).getDynamicObjectCollection("hmresourcesentity").get(0);
        assertEquals(jan(10), row.getDate("demandbegdate"));
        assertEquals(jan(11), row.getDate("demandendate"));
    }

    @Test
    void dayOneMovesTheTaskToTheFirstPlannedDayAndItsSuccessorsAfterIt() {
        DynamicObject project = project("4", false);
        task(project, "FIRST", 7, 8, 1);
        DynamicObject late = task(project, "LATE", 14, 16, 2);
        DynamicObject next = task(project, "NEXT", 16, 17, 1, late, "1", 0);

        SimpleTaskCaculateHelper.updateDateByDayOne(load("pmts_task", late.getPkValue()));

        // LATE moves to FIRST's start, the 7th, rather than the project's expected start on the
        // 2nd, and keeps its two working days. NEXT then starts on LATE's new end.
        assertPlan(late, 7, 9);
        assertPlan(next, 9, 10);
    }

    @Test
    void caculateTaskTakesItsDatesFromThePredecessorsAndMovesItsSuccessors() {
        DynamicObject project = project("4", false);
        DynamicObject early = task(project, "EARLY", 6, 7, 1);
        DynamicObject late = task(project, "LATE", 6, 8, 2);
        DynamicObject task = task(project, "T", 6, 8, 2, early, "1", 0, late, "1", 1);
        DynamicObject next = task(project, "NEXT", 8, 9, 1, task, "1", 0);

        SimpleTaskCaculateHelper.caculateTask(new DynamicObject[] {load("pmts_task", task.getPkValue())}, "page1");

        // T starts on the 9th because LATE's end on the 8th plus a one-day delay is later than
        // EARLY's end on the 7th. NEXT starts on the 13th, the first working day from T's end on
        // the 11th.
        assertPlan(task, 9, 11);
        assertPlan(next, 13, 14);
    }

    @Test
    void aPredecessorCycleIsRejectedWithItsPathAndLeavesTheDatesAlone() {
        DynamicObject project = project("4", false);
        DynamicObject a = task(project, "A", 6, 7, 1);
        DynamicObject b = task(project, "B", 8, 9, 1, a, "1", 0);
        DynamicObject c = task(project, "C", 9, 10, 1, b, "1", 0);
        a = load("pmts_task", a.getPkValue());
        // Closes the cycle A → B → C → A; the row is saved without a delay.
        DynamicObject row = a.getDynamicObjectCollection("prepositiontaskentry").addNew();
        row.set("prepositiontask", c);
        row.set("taskrelation", "1");
        SaveServiceHelper.save(new DynamicObject[] {a});

        KDBizException error = assertThrows(KDBizException.class, () -> SimpleTaskCaculateHelper.checkCycle(load("pmts_task", b.getPkValue())));

        assertEquals("存在循环引用，引用路径为：B -> C -> A -> B。", error.getMessage());
        // caculateTask does not throw on the cycle, and B keeps its dates.
        SimpleTaskCaculateHelper.caculateTask(new DynamicObject[] {load("pmts_task", b.getPkValue())}, "page1");
        assertPlan(b, 8, 9);
    }

    @Test
    void predecessorChangesAreMirroredAsSuccessorRows() {
        DynamicObject project = project("4", false);
        DynamicObject pre = task(project, "PRE", 6, 7, 1);
        DynamicObject other = task(project, "OTHER", 6, 7, 1);
        DynamicObject task = task(project, "T", 7, 8, 1, pre, "1", 2);

        // With no earlier state, T's predecessor row is mirrored as one successor row on PRE with
        // the same relation and delay.
        SimpleTaskCaculateHelper.updateReleationTask(load("pmts_task", task.getPkValue()), null);
        DynamicObjectCollection posts = load("pmts_task", pre.getPkValue()).getDynamicObjectCollection("postpositiontaskentry");
        assertEquals(1, posts.size());
        assertEquals(task.getPkValue(), posts.get(0).get("postpositiontask_id"));
        assertEquals("1", posts.get(0).getString("taskrelationtwo"));
        assertEquals(2, posts.get(0).getInt("postdelayed"));

        // before and changed are loaded separately, so editing changed leaves before as the state
        // to compare against.
        DynamicObject before = load("pmts_task", task.getPkValue());
        DynamicObject changed = load("pmts_task", task.getPkValue());
        changed.getDynamicObjectCollection("prepositiontaskentry").get(0).set("taskrelation", "3");
        SimpleTaskCaculateHelper.updateReleationTask(changed, before);
        assertEquals("3", load("pmts_task", pre.getPkValue()).getDynamicObjectCollection("postpositiontaskentry").get(0).getString("taskrelationtwo"));

        before = changed;
        changed = load("pmts_task", task.getPkValue());
        changed.getDynamicObjectCollection("prepositiontaskentry").get(0).set("prepositiontask", other);
        changed.getDynamicObjectCollection("prepositiontaskentry").get(0).set("taskrelation", "3");
        // Switching the predecessor removes the successor row from PRE and adds one on OTHER.
        SimpleTaskCaculateHelper.updateReleationTask(changed, before);
        assertTrue(load("pmts_task", pre.getPkValue()).getDynamicObjectCollection("postpositiontaskentry").isEmpty());
        assertEquals(1, load("pmts_task", other.getPkValue()).getDynamicObjectCollection("postpositiontaskentry").size());
    }
}
