/*
 * Tests TaskPreHelper against the StoreTest store. Static builders create users, key resources,
 * task-pre bills and paired demand rows; each test drives one helper entry point and checks the
 * saved rows, page-cache entries or control data it leaves behind. A demand is written twice: as a
 * hmresourcesentity row and as a sourceentryentity row. The source row points back to the hm row
 * through tasksourceentryid, and the two share a lineage id (pssrcentryid / sourceentryid). Tests
 * that depend on draft ownership call me() first, because the helper reads the current user from
 * RequestContext. Gantt tests call page() first so the view carries a date window and the "pre"
 * data model.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.extend.TaskPreGanttExtend;
import testsupport.StoreTest;

public class TaskPreHelperTest extends StoreTest {

    /**
     * Saves a bos_user whose number and name are both the given text.
     */
    static DynamicObject user(String number) {
        return save("bos_user", "number", number, "name", number);
    }

    static DynamicObject me() {
        // Making this user the request's current user lets drafts with opuser me count as the
        // viewer's own; tests that switch viewers later call setCurrUserId again.
        DynamicObject me = user("me");
        RequestContext.get().setCurrUserId((Long) me.getPkValue());
        return me;
    }

    /** A key resource of the category (manperson, personresource or equipment) for the record behind it. */
    static DynamicObject resource(String number, String category, DynamicObject behind) {
        // Looks up an existing category by number so that several resources of one category share
        // a group; only the first call saves one, named "Category <category>", which the
        // person-list test reads back.
        DynamicObject group = BusinessDataServiceHelper.loadSingle("mpdm_resourcecategory", "id,number,name",
            new QFilter("number", "=", category).toArray());
        if (group == null) {
            group = save("mpdm_resourcecategory", "number", category, "name", new LocaleString("Category " + category));
        }
        // The record behind the resource goes into a field named after the category, except
        // manperson, which uses person; for example resource("R3", "equipment", machine) sets
        // equipment = machine. Every resource starts as a key resource, so tests that need a
        // non-key one clear the flag afterwards.
        return save("mpdm_resource", "number", number, "name", "Name " + number, "resourcenumber", number, "resourcename", "Name " + number, "group", group,
            "manperson".equals(category) ? "person" : category, behind, "keyresource", true);
    }

    static DynamicObject bill(String number) {
        // Status C marks the bill approved; the task-list test shows that a bill in status A is
        // left out.
        return record("pmts_task_pre", "number", number, "name", number, "status", "C");
    }

    /**
     * A demand of a person resource: its hmresourcesentity row and the source entry that mirrors it, published (B) or
     * a user's draft (A), with its lineage id.
     */
    static DynamicObject demand(DynamicObject bill, DynamicObject resource, int from, int to, String publishType,
        DynamicObject opUser, long lineage) {
        // This generated id links the pair: it becomes the hm row's id and is stored in the source
        // entry's tasksourceentryid, which hmRow follows back.
        long rowId = ID.genLongId();
        // The quantity is fixed at 2, and the person is read from the resource's person field, so
        // only manperson resources give a filled hm row.
        row(bill, "hmresourcesentity", "id", rowId, "hstype", "A", "hsusersys", resource.get("person"), "demandperson", 2,
            "demandbegdate", jan(from), "demandendate", jan(to), "optype", "A", "publishtype", publishType, "opuser", opUser,
            "pssrcentryid", lineage);
        // Returns the source entry rather than the hm row, because the gantt commands and
        // visibility sets address source entries.
        return row(bill, "sourceentryentity", "mpdmresourceid", resource, "resourcetype", "A", "resourcedemandqty", new BigDecimal(2),
            "resourcedemandbegindate", jan(from), "resourcedemandenddate", jan(to), "publishtype2", publishType, "optype2", "A",
            "opuser2", opUser, "sourceentryid", lineage, "tasksourceentryid", rowId);
    }

    static DynamicObject hmRow(DynamicObject bill, DynamicObject sourceEntry) {
        // Reloads the bill so that the lookup sees what the helper saved, not the test's in-memory
        // copy; returns null when no hm row carries the entry's tasksourceentryid.
        for (DynamicObject row : load("pmts_task_pre", bill.getPkValue()).getDynamicObjectCollection("hmresourcesentity")) {
            if (row.getLong("id") == sourceEntry.getLong("tasksourceentryid")) {
                return row;
            }
        }
        return null;
    }

    static DynamicObjectCollection hmRows(DynamicObject bill) {
        return load("pmts_task_pre", bill.getPkValue()).getDynamicObjectCollection("hmresourcesentity");
    }

    /**
     * The window runs from 10 to 20 January. The two cache entries declare a single data model,
     * "pre", drawn in control "ganttap", which the gantt refresh looks up.
     */
    static ListView page(String viewswitch) {
        ListView view = new ListView("pmts_task_pre_gantt");
        view.getModel().setValue("viewswitch", viewswitch);
        view.getModel().setValue("begindate", jan(10));
        view.getModel().setValue("enddate", jan(20));
        GanttBigObjectCache.put(view.getPageId(), "dataModelTypeList", Collections.singletonList("pre"));
        GanttBigObjectCache.put(view.getPageId(), "modelTypeToCtrlMap", Collections.singletonMap("pre", "ganttap"));
        return view;
    }

    @Test
    void ganttRefreshCachesThePageFiltersRebuildsTheChartAndCallsTheExtensions() {
        me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        // The published demand is visible to the current user. The other user's draft, with
        // lineage 0, is not, so the visible filter holds only the published entry.
        DynamicObject published = demand(bill, r1, 10, 12, "B", null, 500L);
        demand(bill, r1, 13, 14, "A", user("other"), 0L);
        save(bill);
        ListView view = page("B");
        DynamicObjectCollection chosen = record("pmts_task_pre_gantt").getDynamicObjectCollection("mulresource");
        chosen.addNew().set("fbasedataid", r1);
        view.getModel().setValue("mulresource", chosen);
        GanttBuildContext context = new GanttBuildContext();
        // A leftover custom entry on the build context that the refresh is expected to clear.
        context.getCustomDataMap().put("firday", jan(1));
        GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), "pre", "ganttBuildContext", context);
        Map<String, Object> dataMap = new HashMap<>();
        GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), "pre", "pmts_task_pre_task_pc_dataMap", dataMap);
        CustomControl gantt = new CustomControl("ganttap");
        view.addControl(gantt);
        List<IFormView> extended = new ArrayList<>();
        // Registers an extension that records each view it receives, so the test can check that
        // ganttRefresh hands the view to this extension point; the finally block unregisters it so
        // later tests are not affected.
        PluginProxy.register("FMM_PRETASK_GANTTUPDATA_EXT", (TaskPreGanttExtend) extended::add);
        try {
            TaskPreHelper.ganttRefresh(view);
        } finally {
            PluginProxy.unregister("FMM_PRETASK_GANTTUPDATA_EXT");
        }

        // The cached bounds widen the 10–20 page window to 9–23: one day earlier at the start and
        // three days later at the end.
        assertEquals(String.valueOf(jan(9).getTime()), view.getPageCache().get("pmts_task_pre_begindate"));
        assertEquals(String.valueOf(jan(23).getTime()), view.getPageCache().get("pmts_task_pre_enddate"));
        QFilter visible = (QFilter) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), "pre", "pmts_task_pre");
        assertEquals(Collections.singleton(published.getPkValue()), visible.getValue());
        assertEquals(Collections.singleton(r1.getPkValue()),
            GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), "pre", "mpdm_resource_id"));
        // The chart model placed on the control reuses the cached page data map, stays in place,
        // and is cached back under "model".
        GanttGlobalModel model = (GanttGlobalModel) gantt.getData();
        assertSame(dataMap, model.getPageData());
        assertTrue(model.isStayInPlace() && context.isGanttRefresh() && context.getCustomDataMap().isEmpty());
        assertSame(model, GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), "pre", "model"));
        assertEquals(Collections.singletonList(view), extended);
    }

    @Test
    void theTaskViewFiltersProjectsByTheChosenTasksAndProjectsTogether() {
        DynamicObject p1 = save("pmpd_project", "number", "P1");
        DynamicObject p2 = save("pmpd_project", "number", "P2");
        DynamicObject p3 = save("pmpd_project", "number", "P3");
        DynamicObject t1 = save(record("pmts_task_pre", "number", "T1", "projectnum", p1));
        DynamicObject t2 = save(record("pmts_task_pre", "number", "T2", "projectnum", p2));
        ListView view = page("A");
        DynamicObjectCollection tasks = record("pmts_task_pre_gantt").getDynamicObjectCollection("multask");
        tasks.addNew().set("fbasedataid", t1);
        tasks.addNew().set("fbasedataid", t2);
        view.getModel().setValue("multask", tasks);
        DynamicObjectCollection projects = record("pmts_task_pre_gantt").getDynamicObjectCollection("mulproject");
        projects.addNew().set("fbasedataid", p2);
        projects.addNew().set("fbasedataid", p3);
        view.getModel().setValue("mulproject", projects);

        // The project filter keeps only projects that are both chosen directly and owners of a
        // chosen task. The tasks give P1 and P2 and the projects give P2 and P3, so only P2
        // remains; the task filter keeps both chosen tasks.
        TaskPreHelper.cacheInfo(view);

        QFilter projectFilter = (QFilter) GanttBigObjectCache.get(view.getPageId(), "pmpd_project_filter");
        assertEquals(Collections.singleton(p2.getPkValue()), projectFilter.getValue());
        QFilter taskFilter = (QFilter) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), "pre", "pmts_task_pre_filter");
        assertEquals(new HashSet<>(Arrays.asList(t1.getPkValue(), t2.getPkValue())), taskFilter.getValue());
    }

    @Test
    void theResourceListShowsKeyResourcesByCategoryWithTheirDemandPeriods() {
        me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject r2 = resource("R2", "manperson", user("p2"));
        // R2 loses its key flag, which should drop it from the list even though it shares R1's
        // category.
        r2.set("keyresource", false);
        save(r2);
        DynamicObject bill = bill("T1");
        DynamicObject entry = demand(bill, r1, 10, 12, "B", null, 500L);
        save(bill);
        // Bill T0 has no demand rows and must add nothing to the list.
        save(bill("T0"));
        ListView view = page("A");
        CustomControl list = new CustomControl("personlist");
        view.addControl(list);

        new TaskPreHelper().sendPersonListData(view, "personlist");

        // The payload nests the category node at data.list.info[0].child[0], with resources as its
        // children. detailsMap is keyed by resource id and lists each demand as its source-entry
        // id, the resource name and a from~to period.
        JSONObject data = ((JSONObject) list.getData()).getJSONObject("data");
        JSONObject category = data.getJSONObject("list").getJSONArray("info").getJSONObject(0).getJSONArray("child").getJSONObject(0);
        assertEquals("Category manperson", category.getString("name"));
        JSONArray resources = category.getJSONArray("child");
        assertEquals(1, resources.size());
        assertEquals("R1", resources.getJSONObject(0).getString("name"));
        assertEquals("Name R1", resources.getJSONObject(0).getJSONArray("cellList").getJSONObject(0).getString("val"));
        JSONObject detail = data.getJSONObject("detailsMap").getJSONArray(r1.getString("id")).getJSONObject(0);
        assertEquals(Arrays.asList(entry.getString("id"), "Name R1", "2025/01/10~2025/01/12"),
            Arrays.asList(detail.getString("id"), detail.getString("label"), detail.getString("value")));
    }

    @Test
    void theTaskListShowsApprovedKeyDemandTasksOfTheWindowByProject() {
        me();
        DynamicObject p1 = save("pmpd_project", "number", "P1", "name", "Project 1", "expstartdate", jan(1), "expfinshdate", jan(31));
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        // Each triple is number, status and plan start day. Only T1 is both approved (C) and
        // starts inside the 10–20 window: T2 has status A, and T3 starts on the 21st, after the
        // window ends.
        String[][] tasks = {{"T1", "C", "15"}, {"T2", "A", "15"}, {"T3", "C", "21"}};
        for (String[] task : tasks) {
            DynamicObject bill = record("pmts_task_pre", "number", task[0], "name", "Task " + task[0], "status", task[1],
                "keyresourcedemand", true, "projectnum", p1, "planstartdate", jan(Integer.parseInt(task[2])), "planenddate", jan(25));
            demand(bill, r1, 15, 16, "B", null, 500L);
            save(bill);
        }
        ListView view = page("B");
        CustomControl list = new CustomControl("tasklist");
        view.addControl(list);

        new TaskPreHelper().sendPersonListData(view, "tasklist");

        JSONObject project = ((JSONObject) list.getData()).getJSONObject("data").getJSONObject("list").getJSONArray("info")
            .getJSONObject(0).getJSONArray("child").getJSONObject(0);
        assertEquals("P1", project.getString("name"));
        // The project row's second cell shows the project's expected start and finish dates. The
        // task row's second cell shows the task's plan start and end dates.
        assertEquals("2025/01/01~2025/01/31", project.getJSONArray("cellList").getJSONObject(1).getString("val"));
        JSONArray leaves = project.getJSONArray("child");
        assertEquals(1, leaves.size());
        assertEquals("T1", leaves.getJSONObject(0).getString("name"));
        assertEquals("2025/01/15~2025/01/25", leaves.getJSONObject(0).getJSONArray("cellList").getJSONObject(1).getString("val"));
    }

    static GanttCommandContext moved(ListView view, DynamicObject entry, int from, int to) {
        // The drag payload addresses the source entry as taskEntryId, carries the dates as epoch
        // milliseconds, and is nested as a JSON string under args.item.
        JSONObject item = new JSONObject();
        item.put("taskEntryId", entry.getString("id"));
        item.put("startDate", jan(from).getTime());
        item.put("endDate", jan(to).getTime());
        JSONObject args = new JSONObject();
        args.put("item", item.toJSONString());
        return new GanttCommandContext(view, args.toJSONString());
    }

    @Test
    void aDraggedPublishedBarBecomesTheUsersDraftRowAndOverlapsAreRejected() {
        DynamicObject me = me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        DynamicObject first = demand(bill, r1, 10, 12, "B", null, 500L);
        demand(bill, r1, 20, 25, "B", null, 501L);
        save(bill);
        ListView view = page("B");

        // Moving the first bar to 18–22 would overlap the resource's other demand (20–25). The
        // update therefore returns the overlap message naming bill T1 and resource R1, and adds no
        // row.
        assertEquals("T1中资源R1时间重合资源。", new TaskPreHelper().updateData(moved(view, first, 18, 22), new GanttLogModel()));
        assertEquals(2, hmRows(bill).size());

        // A move to 14–16 overlaps nothing, and an empty string means success. The published hm
        // row keeps its dates, and a third row is appended as the user's draft: optype B,
        // publishtype A, opuser me, lineage 500 copied from the dragged entry, the new dates and
        // the quantity 2.
        assertEquals("", new TaskPreHelper().updateData(moved(view, first, 14, 16), new GanttLogModel()));
        DynamicObject draft = hmRows(bill).get(2);
        assertEquals(Arrays.asList("B", "A", me.getPkValue(), 500L, jan(14), jan(16), 2),
            Arrays.asList(draft.get("optype"), draft.get("publishtype"), draft.get("opuser_id"), draft.get("pssrcentryid"),
                draft.getDate("demandbegdate"), draft.getDate("demandendate"), draft.getInt("demandperson")));
        assertEquals(jan(10), hmRow(bill, first).getDate("demandbegdate"));
        // The update recaches the visible source-entry filter, which still holds two entries.
        QFilter visible = (QFilter) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), "pre", "pmts_task_pre");
        assertEquals(2, ((java.util.Set<?>) visible.getValue()).size());
    }

    @Test
    void aDeletedDraftBarIsMarkedDeletedInPlace() {
        DynamicObject me = me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        DynamicObject draft = demand(bill, r1, 10, 12, "A", me, 0L);
        save(bill);
        ListView view = page("A");
        JSONObject args = new JSONObject();
        // Deletion addresses the bar as taskSubEntryId, unlike the update's taskEntryId.
        args.put("taskSubEntryId", draft.getString("id"));

        assertEquals("", new TaskPreHelper().deleteData(new GanttCommandContext(view, args.toJSONString()), new GanttLogModel()));

        // No row is removed: the draft's hm row stays and its optype becomes C.
        assertEquals(1, hmRows(bill).size());
        assertEquals("C", hmRow(bill, draft).getString("optype"));
    }

    @Test
    void eachUserSeesTheirOwnDraftsInPlaceOfThePublishedEntries() {
        DynamicObject me = me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        DynamicObject published = demand(bill, r1, 10, 12, "B", null, 500L);
        // The user's draft shares lineage 500 with the published entry, so it replaces that entry
        // for its owner. The other user's draft has lineage 0 and no published counterpart.
        DynamicObject myDraft = demand(bill, r1, 11, 13, "A", me, 500L);
        DynamicObject other = user("other");
        DynamicObject othersDraft = demand(bill, r1, 14, 15, "A", other, 0L);
        save(bill);
        save(bill("T0"));
        DynamicObject loaded = load("pmts_task_pre", bill.getPkValue());

        // Both overloads, the one over a list and the one over a loaded bill's entries, agree for
        // me: the published entry is replaced by my draft, and the other user's draft is hidden.
        assertEquals(Collections.singleton(myDraft.getPkValue()), new TaskPreHelper().getTaskPreBarShowSourceEntryId(new ArrayList<>()));
        assertEquals(Collections.singleton(myDraft.getPkValue()),
            TaskPreHelper.getTaskPreBarShowSourceEntryId(loaded, loaded.getDynamicObjectCollection("sourceentryentity")));
        // Switching the current user changes the result. The other user sees the published entry
        // and their own draft, and the list overload also accepts null.
        RequestContext.get().setCurrUserId((Long) other.getPkValue());
        assertEquals(new HashSet<>(Arrays.asList(published.getPkValue(), othersDraft.getPkValue())),
            new TaskPreHelper().getTaskPreBarShowSourceEntryId(null));
    }

    @Test
    void aNewResourceRowGoesToItsEntryAndAPeriodOverlappingTheResourcesChainIsRejected() {
        DynamicObject me = me();
        DynamicObject p1 = user("p1");
        DynamicObject r1 = resource("R1", "manperson", p1);
        DynamicObject bill = bill("T1");
        // R1 has demands on 1–3 and 2–10, which overlap each other; R2's demand on 5–6 belongs to
        // a different resource.
        DynamicObject entry = demand(bill, r1, 1, 3, "B", null, 500L);
        demand(bill, r1, 2, 10, "B", null, 501L);
        demand(bill, resource("R2", "manperson", user("p2")), 5, 6, "B", null, 502L);
        save(bill);
        DynamicObject loaded = load("pmts_task_pre", bill.getPkValue());
        TaskPreHelper helper = new TaskPreHelper();

        // A period of 5–6 for R1 lies inside the span that R1's two demands cover together (1–10),
        // so the check returns a non-empty set. A period of 11–12 lies past that span and gives an
        // empty set. R2's 5–6 demand is not counted.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), helper.checkTaskBillAddResourceDyn(loaded, r1, entry, jan(5), jan(6), "add"));
        assertEquals(Collections.emptySet(), helper.checkTaskBillAddResourceDyn(loaded, r1, entry, jan(11), jan(12), "add"));

        // canuseqty 3 on the equipment record is what getMpdmResourceCanuseqty later reads through
        // the resource.
        DynamicObject machine = save("mpdm_equipment", "number", "M1", "canuseqty", 3);
        DynamicObject r3 = resource("R3", "equipment", machine);
        // An equipment resource is written to equipmententry rather than hmresourcesentity, and an
        // empty string means success. The new row is a draft (optype1 and publishtype1 both A) by
        // me, with lineage 0 and quantity 1.
        assertEquals("", helper.addSourceEntryInfo(loaded, r3, (Long) me.getPkValue(), 1, jan(5), jan(6), "A", null));
        DynamicObject row = load("pmts_task_pre", bill.getPkValue()).getDynamicObjectCollection("equipmententry").get(0);
        assertEquals(Arrays.asList(machine.getPkValue(), 1, "A", "A", me.getPkValue(), 0L),
            Arrays.asList(row.get("equipmentnum_id"), row.get("demandqty"), row.get("optype1"), row.get("publishtype1"),
                row.get("opuser1_id"), row.get("eqsrcentryid")));
        assertEquals(3, helper.getMpdmResourceCanuseqty(r3));
    }

    static Map<String, Object> period(int qty, int from, int to) {
        // One period as the adjust dialog passes it: the quantity as a BigDecimal, then the begin
        // and end dates.
        Map<String, Object> period = new HashMap<>();
        period.put("demandperson", new BigDecimal(qty));
        period.put("demandbegdate", jan(from));
        period.put("demandendate", jan(to));
        return period;
    }

    @Test
    void theAdjustDialogChangesPublishedRowsByNewRowsAndDraftsInPlace() {
        DynamicObject me = me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        DynamicObject published = demand(bill, r1, 10, 12, "B", null, 500L);
        DynamicObject draft = demand(bill, r1, 14, 15, "A", me, 0L);
        save(bill);
        DynamicObject loaded = load("pmts_task_pre", bill.getPkValue());
        TaskPreHelper helper = new TaskPreHelper();
        // For the current user, the dialog shows both the published entry and the user's own
        // unrelated draft.
        Map<Long, Map<String, Object>> shown = helper.queryTaskPreSourceEntryResourceInfo(loaded, (Long) r1.getPkValue());
        assertEquals(new HashSet<>(Arrays.asList(published.getPkValue(), draft.getPkValue())), shown.keySet());
        Map<Long, Map<String, Object>> edited = new HashMap<>();
        edited.put((Long) published.getPkValue(), period(3, 10, 12));
        Map<String, Object> data = new HashMap<>();
        data.put("sourceEntryMap", edited);
        // Ids that were shown but are missing from sourceEntryMap are treated as removed;
        // sourceEntryAddList holds periods to add.
        data.put("taskPreShowSourceEntryIdSet", shown.keySet());
        data.put("sourceEntryAddList", new ArrayList<>(Collections.singletonList(period(1, 20, 21))));

        // The result is four hm rows. The draft was shown but not kept, so it is marked C in
        // place. The added 20–21 period becomes row 2, a fresh draft by me. The published entry's
        // own row is left as it is, and row 3 carries its edit as a draft with optype B, lineage
        // 500 and the new quantity 3.
        helper.adjustTaskPre(loaded, (Long) r1.getPkValue(), data, (Long) me.getPkValue());

        DynamicObjectCollection rows = hmRows(bill);
        assertEquals(4, rows.size());
        assertEquals("C", hmRow(bill, draft).getString("optype"));
        assertEquals(Arrays.asList("A", "A", jan(20), me.getPkValue()), Arrays.asList(rows.get(2).get("optype"),
            rows.get(2).get("publishtype"), rows.get(2).getDate("demandbegdate"), rows.get(2).get("opuser_id")));
        assertEquals(Arrays.asList("B", "A", 500L, 3), Arrays.asList(rows.get(3).get("optype"), rows.get(3).get("publishtype"),
            rows.get(3).get("pssrcentryid"), rows.get(3).getInt("demandperson")));
    }

    @Test
    void aFailingSaveOfTheAdjustmentThrowsTheOperationsErrors() {
        DynamicObject me = me();
        DynamicObject r1 = resource("R1", "manperson", user("p1"));
        DynamicObject bill = bill("T1");
        demand(bill, r1, 10, 12, "B", null, 500L);
        save(bill);
        // A second bill with the same number T1 is saved so that saving the adjustment fails; the
        // thrown message must name the bill.
        save(bill("T1"));
        Map<String, Object> data = new HashMap<>();
        data.put("sourceEntryMap", new HashMap<>());
        data.put("taskPreShowSourceEntryIdSet", new HashSet<>());
        data.put("sourceEntryAddList", new ArrayList<>());

        KDBizException e = assertThrows(KDBizException.class, () -> new TaskPreHelper()
            .adjustTaskPre(load("pmts_task_pre", bill.getPkValue()), (Long) r1.getPkValue(), data, (Long) me.getPkValue()));
        assertTrue(e.getMessage().contains("T1"), e.getMessage());
    }

    @Test
    void aSourceEntryOpensTheRecordBehindItsResourceInViewMode() {
        DynamicObject group = save("mpdm_manresourcegroup", "number", "G1");
        DynamicObject bill = bill("T1");
        // Resource type C links the entry to a man-resource group through
        // resourcemanresourcegroup, storing the group's id.
        DynamicObject entry = row(bill, "sourceentryentity", "resourcetype", "C", "resourcemanresourcegroup", group.getPkValue());
        save(bill);

        Map<String, Object> source = new TaskPreHelper().querySourceInfoByTaskPreSourceEntryId((Long) entry.getPkValue());
        // The source lookup yields the form id and primary key to open. The parameter opens that
        // form with rights in a new main tab, in view status.
        BillShowParameter parameter = TaskPreHelper.createBillShowParam((String) source.get("formId"), source.get("pkID"));

        assertEquals("mpdm_mansourcegroup_bar_l", parameter.getFormId());
        assertEquals(group.getPkValue(), parameter.getPkId());
        assertEquals(Arrays.asList(true, ShowType.MainNewTabPage, OperationStatus.VIEW),
            Arrays.asList(parameter.isHasRight(), parameter.getOpenStyle().getShowType(), parameter.getStatus()));
    }

    @Test
    void theListFilterGetsADefaultWindowForTheBoundsItLacks() {
        TaskPreHelper helper = new TaskPreHelper();
        List<QFilter> filters = new ArrayList<>();
        // With neither bound present, two filters are added at local midnight: end >= yesterday,
        // then start <= today plus three months and three days.
        helper.taskPreBarInitFilterAddDateRange(filters, "planstartdate", "planenddate");
        LocalDate today = LocalDate.now();

        assertEquals(2, filters.size());
        assertEquals(Arrays.asList("planenddate", ">=", Date.from(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())),
            Arrays.asList(filters.get(0).getProperty(), filters.get(0).getCP(), filters.get(0).getValue()));
        assertEquals(Arrays.asList("planstartdate", "<=", Date.from(today.plusMonths(3).plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant())),
            Arrays.asList(filters.get(1).getProperty(), filters.get(1).getCP(), filters.get(1).getValue()));

        List<QFilter> bounded = new ArrayList<>(Collections.singletonList(new QFilter("planenddate", ">=", new Date())));
        // With an end bound already in the list, only the start bound is appended after it.
        helper.taskPreBarInitFilterAddDateRange(bounded, "planstartdate", "planenddate");
        assertEquals(Arrays.asList("planenddate", "planstartdate"), Arrays.asList(bounded.get(0).getProperty(), bounded.get(1).getProperty()));
    }

    @Test
    void newIdsAndTheSelectListOfABillsEntries() {
        DynamicObject bill = bill("T1");
        demand(bill, resource("R1", "manperson", user("p1")), 10, 12, "B", null, 500L);
        save(bill);

        // Each of the three generated ids must be distinct.
        List<Long> ids = new TaskPreHelper().genPkValues(3, "pmts_task_pre", "sourceentryentity", null);
        // With false, header fields such as number are left out; each entry field is prefixed with
        // the entry name, and the entry name itself comes last.
        List<String> select = TaskPreHelper.getBillAllPropers("pmts_task_pre", false, "hmresourcesentity");

        assertEquals(3, new HashSet<>(ids).size());
        assertTrue(select.contains("hmresourcesentity.demandbegdate") && !select.contains("number"), select.toString());
        assertEquals("hmresourcesentity", select.get(select.size() - 1));
    }

    @Test
    void theMonthHelpersShiftByTwoMonths() {
        // From 15 January 2025, the first-day helper goes back two months to 1 November 2024. The
        // last-day helper goes forward to the end of March, one millisecond before 1 April.
        assertEquals(date(2024, 11, 1, 0), TaskPreHelper.getFirstDayOfMonth(jan(15)));
        assertEquals(new Date(date(2025, 4, 1, 0).getTime() - 1), TaskPreHelper.getLastDayOfMonth(jan(15)));
    }

    static Date date(int year, int month, int day, int hour) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // clear() zeroes the unset fields, including milliseconds, so the dates compare exactly;
        // Calendar months are zero-based, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTime();
    }
}
