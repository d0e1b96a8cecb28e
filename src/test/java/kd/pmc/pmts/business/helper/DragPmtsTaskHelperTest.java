/*
 * Tests DragPmtsTaskHelper, which handles plan, actual and segment bars dragged on the Gantt page
 * of pmts tasks. The tests first save a project with its pmts parameter, some WBS rows and some
 * tasks. Then page builds a ListView whose page cache and GanttBigObjectCache entries hold the
 * filter, the data source and the row tree. bar and command turn a move into the JSON arguments of
 * a GanttCommandContext, with the drop target given as a group id. Each test then reloads the
 * saved tasks to check their dates, order numbers, WBS, delays and log entries, or catches the
 * KDBizException of a refused move.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.QueryEngine;
import testsupport.StoreTest;

public class DragPmtsTaskHelperTest extends StoreTest {

    /** The project of SimpleTaskCaculateHelperTest (weekends 11/12, 18/19) with the pmts parameter "tasks within their WBS". */
    static DynamicObject project(boolean strict) {
        DynamicObject project = SimpleTaskCaculateHelperTest.project("4", false);
        DynamicObject app = save("bos_devportal_bizapp", "number", "pmts");
        // strict is saved as strictcontroltasktime on a pmts app parameter for the current org.
        // Only the test of refused moves passes true.
        save("bos_app_parameter", "appid", app.getString("id"), "org", RequestContext.get().getOrgId(), "strictcontroltasktime", strict);
        return project;
    }

    static DynamicObject task(DynamicObject project, DynamicObject wbs, String number, int orderno, int start, int end, int days) {
        // Saves a task with plan dates jan(start) to jan(end), with days as its plan time and
        // orderno as its place in its group. wbs may be null for a task that sits directly under
        // the project.
        return save("pmts_task", "number", number, "name", number, "projectnum", project, "wbs", wbs, "orderno", orderno,
            "planstartdate", jan(start), "planenddate", jan(end), "plantime", new BigDecimal(days));
    }

    /** The Gantt list of the project's tasks, its rows as (record, parent record) pairs. */
    static ListView page(DynamicObject project, DynamicObject... rowsAndParents) {
        ListView view = new ListView("pmts_task");
        // The filter limits the page to this project's tasks. It is keyed by the view's page id,
        // so every page built here has its own cache entries.
        GanttBigObjectCache.put(view.getPageId(), "filterStr", "{\"projectnum.id\":{\"value\":" + project.getPkValue() + "}}");
        // r is the request id. command writes it in front of a target id to form targetGroupId.
        view.getPageCache().put("requestId", "r");
        view.getPageCache().put("taskEntityIds", "pmts_task");
        view.getPageCache().put("viewSchemEntity", "1");
        // The data source has one entity selection, whose relation names pmts_wbs as the level
        // above pmts_task.
        DynamicObject source = record("mpdm_ganttsource");
        DynamicObject select = source.getDynamicObjectCollection("entityselect").addNew();
        select.set("id", 1L);
        DynamicObject relation = select.getDynamicObjectCollection("entityrelation").addNew();
        relation.set("rentity", record("bos_entityobject", "number", "pmts_task"));
        relation.set("ruplevelentity", record("bos_entityobject", "number", "pmts_wbs"));
        GanttBigObjectCache.put(view.getPageId(), "datasource", source);
        List<GanttRowDataModel> rows = new ArrayList<>();
        // Arguments are read in pairs, so an odd count runs past the end of the array. A null
        // parent gives parent id 0, which makes a top row.
        for (int i = 0; i < rowsAndParents.length; i += 2) {
            GanttRowDataModel row = new GanttRowDataModel();
            row.setObjId(rowsAndParents[i].getString("id"));
            row.setEntityFlag(rowsAndParents[i].getDataEntityType().getName());
            row.setParentObjId(rowsAndParents[i + 1] == null ? "0" : rowsAndParents[i + 1].getString("id"));
            rows.add(row);
        }
        GanttBigObjectCache.put(view.getPageId(), "dataList", rows);
        return view;
    }

    /** The plan bar of a task moved to start and end (ms). */
    static GanttTaskModel bar(DynamicObject task, String crossType, long start, long end) {
        GanttTaskModel bar = new GanttTaskModel();
        bar.setObjId(task.getString("id"));
        bar.setMetaKey("pmts_task");
        bar.setCrossObj(GanttCrossObjectEnum.TASK.getValue());
        bar.setCrossType(crossType);
        // Only the actual type maps the bar to the actual date fields. Plan, percent and every
        // other type write the plan dates.
        bar.setStarttimeToField(GanttCrossTypeEnum.ACTUAL.getValue().equals(crossType) ? "actualstartdate" : "planstartdate");
        bar.setEndtimeToField(GanttCrossTypeEnum.ACTUAL.getValue().equals(crossType) ? "actualenddate" : "planenddate");
        bar.setStartDate(start);
        bar.setEndDate(end);
        return bar;
    }

    /** The command of a bar dropped on a row of the page (target null: below the last row). */
    static GanttCommandContext command(ListView view, GanttTaskModel bar, DynamicObject target) {
        JSONObject args = new JSONObject();
        // The bar is sent as a JSON string. The group id is r followed by the target id, or just r
        // when the bar is dropped below the last row.
        args.put("item", JSON.toJSONString(bar));
        args.put("targetGanttType", "pageData");
        args.put("targetGroupId", "r" + (target == null ? "" : target.getString("id")));
        args.put("targetEntityFlag", target == null ? "" : target.getDataEntityType().getName());
        return new GanttCommandContext(view, args.toJSONString());
    }

    static String drag(ListView view, GanttTaskModel bar, DynamicObject target) {
        // A fresh log is passed in and then discarded, for tests that do not check the log.
        return DragPmtsTaskHelper.updateTaskData(command(view, bar, target), new GanttLogModel());
    }

    static void assertOrder(DynamicObject... tasks) {
        for (int i = 0; i < tasks.length; i++) {
            // Each task's order number must equal its position among the arguments, counting from
            // 1. The task number serves as the failure message.
            assertEquals(i + 1, load("pmts_task", tasks[i].getPkValue()).getInt("orderno"), tasks[i].getString("number"));
        }
    }

    @Test
    void aMovedPlanBarStartsOnAWorkingDayAndKeepsItsWorkingDays() {
        DynamicObject project = project(false);
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "name", "W1", "projectnum", project);
        DynamicObject a = task(project, wbs, "A", 1, 6, 9, 3);
        ListView view = page(project, wbs, project, a, wbs);
        GanttPageShowModel showSet = new GanttPageShowModel();
        showSet.setExclusionDay(true);
        GanttUserConfigUtils.savePageShowSet(view, showSet);
        GanttLogModel log = new GanttLogModel();

        // With exclusion days on, a move to Saturday jan 11 shifts the start to Monday jan 13.
        // Keeping 3 working days (13, 14 and 15) ends the task on jan 16. A is dropped on its own
        // row, so its order stays at 1.
        DragPmtsTaskHelper.updateTaskData(command(view, bar(a, GanttCrossTypeEnum.PLAN.getValue(), jan(11).getTime(), jan(14).getTime()), a), log);

        DynamicObject saved = load("pmts_task", a.getPkValue());
        assertEquals(jan(13), saved.getDate("planstartdate"));
        assertEquals(jan(16), saved.getDate("planenddate"));
        assertEquals(0, new BigDecimal(3).compareTo(saved.getBigDecimal("plantime")));
        assertEquals(1, saved.getInt("orderno"));
        assertEquals("左右移动", log.getName());
        assertEquals("A", log.getBillNo());
        // The log takes the task number as its bill number and records the dates after the move.
        assertEquals("开始时间：2025-01-13  00:00:00, 结束时间：2025-01-16  00:00:00", log.getAfterContent());
    }

    @Test
    void aMoveOutOfTheWbsTheCalendarOrIntoAnotherSegmentIsRejectedAndNothingIsSaved() {
        // The strict parameter is on for this test, unlike the others in this class.
        DynamicObject project = project(true);
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "name", "W1", "projectnum", project, "planstartdate", jan(6),
            "planenddate", jan(10));
        DynamicObject a = task(project, wbs, "A", 1, 6, 9, 3);
        DynamicObject b = task(project, null, "B", 1, 6, 9, 3);
        ListView view = page(project, wbs, project, a, wbs, b, project);
        String plan = GanttCrossTypeEnum.PLAN.getValue();

        // Starting A on jan 8 leaves too little room for its three days before the WBS end of jan
        // 10. The move is refused, and the message carries the WBS range.
        KDBizException error = assertThrows(KDBizException.class, () -> drag(view, bar(a, plan, jan(8).getTime(), 0L), a));
        assertEquals("项目任务的起止时间必须包含在WBS的起止时间内(2025-01-06~2025-01-10)。", error.getMessage());
        // B has no WBS. Moving it to jan 30 fails on the calendar check instead.
        error = assertThrows(KDBizException.class, () -> drag(view, bar(b, plan, jan(30).getTime(), 0L), b));
        assertEquals("“计划完成时间”超出日历范围。", error.getMessage());
        // C is built with two segments, ending jan 8 and jan 14, and is saved directly.
        DynamicObject c = record("pmts_task", "number", "C", "projectnum", project, "planstartdate", jan(6), "planenddate", jan(14));
        c.getDynamicObjectCollection("subsectionentry").addNew().set("subsubplanenddate", jan(8));
        c.getDynamicObjectCollection("subsectionentry").addNew().set("subsubplanenddate", jan(14));
        SaveServiceHelper.save(new DynamicObject[] {c});
        // This bar stands for C's second segment. Starting it on jan 7 puts it before the first
        // segment's end on jan 8, so the two overlap.
        GanttTaskModel segment = bar(c, plan, jan(7).getTime(), 0L);
        segment.setSubcross(true);
        segment.setRightLine(true);
        segment.setTaskSubEntryId(c.getDynamicObjectCollection("subsectionentry").get(1).getString("id"));
        error = assertThrows(KDBizException.class, () -> drag(view, segment, c));
        assertEquals("两个分段横道不可重叠。", error.getMessage());

        // Each refusal leaves the stored start dates as they were.
        assertEquals(jan(6), load("pmts_task", a.getPkValue()).getDate("planstartdate"));
        assertEquals(jan(6), load("pmts_task", b.getPkValue()).getDate("planstartdate"));
    }

    @Test
    void aDroppedTaskTakesTheTargetsGroupAndPlaceAndTheOthersMakeRoom() {
        DynamicObject project = project(false);
        DynamicObject w1 = save("pmts_wbs", "number", "W1", "name", "W1", "projectnum", project);
        DynamicObject w2 = save("pmts_wbs", "number", "W2", "name", "W2", "projectnum", project);
        DynamicObject a = task(project, w1, "A", 1, 6, 7, 1);
        DynamicObject b = task(project, w1, "B", 2, 6, 7, 1);
        DynamicObject c = task(project, w1, "C", 3, 6, 7, 1);
        DynamicObject d = task(project, w1, "D", 4, 6, 7, 1);
        DynamicObject x = task(project, w2, "X", 1, 6, 7, 1);
        DynamicObject z = task(project, w2, "Z", 2, 6, 7, 1);
        DynamicObject y = task(project, null, "Y", 1, 6, 7, 1);
        // Rows: the project at the top, W1 holding A to D, W2 holding X and Z, and Y directly
        // under the project.
        ListView view = page(project, project, null, w1, project, a, w1, b, w1, c, w1, d, w1, w2, project, x, w2, z, w2, y, project);
        String plan = GanttCrossTypeEnum.PLAN.getValue();

        // Dropping D on A gives D A's place, 1, and pushes A, B and C down by one.
        drag(view, bar(d, plan, jan(6).getTime(), 0L), a);
        assertOrder(d, a, b, c);
        // X is dropped on B, so it leaves W2 for W1 and takes B's place, 3.
        drag(view, bar(x, plan, jan(6).getTime(), 0L), b);
        assertEquals(w1.getPkValue(), load("pmts_task", x.getPkValue()).get("wbs_id"));
        assertOrder(d, a, x, b, c);
        GanttLogModel log = new GanttLogModel();
        // A is dropped on the W2 row itself, so it joins W2 ahead of Z. The log name records this
        // kind of move.
        DragPmtsTaskHelper.updateTaskData(command(view, bar(a, plan, jan(6).getTime(), 0L), w2), log);
        assertEquals("上下移动", log.getName());
        assertEquals(w2.getPkValue(), load("pmts_task", a.getPkValue()).get("wbs_id"));
        assertOrder(a, z);
        // B is dropped below the last row, so it leaves its WBS and comes after Y at project
        // level, with order 2.
        drag(view, bar(b, plan, jan(6).getTime(), 0L), null);
        DynamicObject moved = load("pmts_task", b.getPkValue());
        assertNull(moved.get("wbs"));
        assertEquals(2, moved.getInt("orderno"));
    }

    @Test
    void aMovedTaskRefitsItsPredecessorDelaysMovesItsSuccessorsAndIsFlaggedOutsideItsStage() {
        DynamicObject project = project(false);
        DynamicObject stage = save("pmpd_projectstage", "number", "S1", "name", "Design");
        project.getDynamicObjectCollection("stageentry").addNew().set("projectstage", stage);
        // The project gets one stage, S1, which runs from jan 6 to jan 9.
        project.getDynamicObjectCollection("stageentry").get(0).set("stagestartdate", jan(6));
        project.getDynamicObjectCollection("stageentry").get(0).set("stageenddate", jan(9));
        SaveServiceHelper.save(new DynamicObject[] {project});
        DynamicObject pre = task(project, null, "PRE", 1, 6, 7, 1);
        DynamicObject task = SimpleTaskCaculateHelperTest.task(project, "T", 7, 8, 1, pre, "1", 0);
        // T is tied to S1, whose dates the abnormal flag is checked against.
        task.getDynamicObjectCollection("projectstage").addNew().set("fbasedataid", stage);
        SaveServiceHelper.save(new DynamicObject[] {task});
        // Relations are updated for each task after it is saved with its predecessor, and before
        // the page is built.
        SimpleTaskCaculateHelper.updateReleationTask(load("pmts_task", task.getPkValue()), null);
        DynamicObject next = SimpleTaskCaculateHelperTest.task(project, "NEXT", 8, 9, 1, task, "1", 0);
        SimpleTaskCaculateHelper.updateReleationTask(load("pmts_task", next.getPkValue()), null);
        ListView view = page(project, pre, project, task, project, next, project);

        // Moved to jan 9, T ends on jan 10, past the stage end of jan 9, so it is flagged. The gap
        // between PRE's end on jan 7 and T's new start on jan 9 becomes a delay of 2 on both sides
        // of the link, and NEXT moves to jan 10.
        drag(view, bar(task, GanttCrossTypeEnum.PLAN.getValue(), jan(9).getTime(), 0L), task);

        DynamicObject saved = load("pmts_task", task.getPkValue());
        assertTrue(saved.getBoolean("abnormal"));
        assertEquals(0, new BigDecimal(2).compareTo(saved.getDynamicObjectCollection("prepositiontaskentry").get(0).getBigDecimal("predelayed")));
        assertEquals(0, new BigDecimal(2).compareTo(load("pmts_task", pre.getPkValue())
            .getDynamicObjectCollection("postpositiontaskentry").get(0).getBigDecimal("postdelayed")));
        assertEquals(jan(10), load("pmts_task", next.getPkValue()).getDate("planstartdate"));
        // Back at jan 8, T ends on jan 9, inside the stage, and the flag clears.
        drag(view, bar(task, GanttCrossTypeEnum.PLAN.getValue(), jan(8).getTime(), 0L), task);
        assertFalse(load("pmts_task", task.getPkValue()).getBoolean("abnormal"));
    }

    @Test
    void anActualBarGivesTheProgressOfItsWorkingDaysUpTo99Percent() {
        DynamicObject project = project(false);
        DynamicObject task = save("pmts_task", "number", "T", "projectnum", project, "plantime", new BigDecimal(4),
            "actualstartdate", jan(6));
        GanttTaskModel bar = bar(task, GanttCrossTypeEnum.ACTUAL.getValue(), jan(6).getTime(), jan(9).getTime());
        GanttCommandContext ctx = command(page(project, task, project), bar, task);

        // toUpdateDelayed is called directly and changes the task object passed in, so the asserts
        // read that object without reloading it. Jan 6 to jan 9 is 3 of the 4 plan days, which
        // gives 75 percent, and the bar's end becomes the actual date.
        DragPmtsTaskHelper.toUpdateDelayed(task, bar, ctx, jan(6).getTime(), jan(9).getTime());
        assertEquals(0, new BigDecimal(75).compareTo(task.getBigDecimal("finishpercent")));
        assertEquals(jan(9), task.getDate("actualdate"));
        bar.setEndDate(jan(14).getTime());
        // Jan 6 to jan 14 holds 6 working days (jan 6–10 and jan 13), more than the plan of 4, so
        // the percent is held at 99.
        DragPmtsTaskHelper.toUpdateDelayed(task, bar, ctx, jan(6).getTime(), jan(14).getTime());
        assertEquals(99, task.getInt("finishpercent"));
    }

    @Test
    void theOrderGroupIsTheLiveTasksOfTheProjectAndWbs() {
        DynamicObject project = project(false);
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "projectnum", project);
        DynamicObject version = save("mpdm_gantt_version_task", "number", "V1");
        DynamicObject top = task(project, null, "TOP", 1, 6, 7, 1);
        DynamicObject inWbs = task(project, wbs, "IN", 1, 6, 7, 1);
        // COPY belongs to a version and OTHER belongs to another project, so neither may appear in
        // a group.
        save("pmts_task", "number", "COPY", "projectnum", project, "version", version);
        save("pmts_task", "number", "OTHER", "projectnum", save("pmpd_project", "number", "P2"));

        // A null WBS selects the tasks that have no WBS, so IN is left out. A WBS id selects only
        // that WBS's tasks, so TOP is left out.
        assertEquals(top.getPkValue(), group((Long) project.getPkValue(), null));
        assertEquals(inWbs.getPkValue(), group((Long) project.getPkValue(), (Long) wbs.getPkValue()));
    }

    private static Object group(Long projectId, Long wbsId) {
        // Runs the filters from getQFilters through the query engine and requires exactly one
        // match.
        List<DynamicObject> found = QueryEngine.find("pmts_task", DragPmtsTaskHelper.getQFilters(projectId, wbsId).toArray(new QFilter[0]));
        assertEquals(1, found.size());
        return found.get(0).getPkValue();
    }
}
