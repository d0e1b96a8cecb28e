/*
 * Tests MileStoneTplHelper, which turns the tree entry of a milestone template into WBS rows,
 * tasks and milestones of a project. Each test builds a template with node, a project from
 * DragPmtsTaskHelperTest, and a Gantt page filtered on the level-one plan type. It then either
 * imports the template or builds a single task, and reads back dates, links, order numbers and
 * pushed records. An extension plug-in registered under the import extension point sees the saved
 * ids, and it is removed after each test.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.TimeResult;
import kd.pmc.pmts.business.event.iexent.IImportByModelExtendPlugin;
import testsupport.StoreTest;

public class MileStoneTplHelperTest extends StoreTest {

    @AfterEach
    void unregister() {
        // Removing the plug-in keeps one test's hook from running during the next test.
        PluginProxy.unregister("FMM_PREPLAN_IMPORTBYMODEL_EXT");
    }

    /** A template node of the tree entry (parent 0 for a top node). */
    static DynamicObject node(DynamicObject tpl, String bizType, String name, long pid, int startDays, int planDays) {
        // Every node gets a fresh id. The same name goes into the WBS, task and milestone name
        // fields, so the tests can find the record by name whatever type it becomes.
        return row(tpl, "treeentryentity", "id", ID.genLongId(), "pid", pid, "biztype", bizType, "wbsname", name, "taskname", name,
            "milestonename", name, "startdays", startDays, "plandays", planDays);
    }

    /** The Gantt page of the project, filtered on plan type level one, with its creating org. */
    static ListView page(DynamicObject project) {
        ListView view = new ListView("pmts_task");
        // The creating org is taken from the project. The filter fixes the project and the
        // level-one plan type.
        view.getPageCache().put("createOrg", project.getString("createorg.id"));
        GanttBigObjectCache.put(view.getPageId(), "filterStr", "{\"projectnum.id\":{\"value\":" + project.getPkValue()
            + "},\"plantype.id\":{\"value\":" + ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_ONE.getId() + "}}");
        return view;
    }

    static DynamicObject imported(String entity, String name) {
        // Names are unique within each test, so a single load by name finds the imported record.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("name", "=", name).toArray());
    }

    @Test
    void aTemplateImportsAsWbsTasksAndMilestonesOnTheProjectCalendar() {
        DynamicObject project = DragPmtsTaskHelperTest.project(false);
        DynamicObject tpl = record("pmpd_milestonetpl", "number", "TPL");
        // As the asserts below show, biz type B becomes a WBS, C a task and A a milestone. T1 and
        // T2 sit under Design, because Design's id is their pid.
        DynamicObject design = node(tpl, "B", "Design", 0L, 6, 5);
        DynamicObject t1 = node(tpl, "C", "T1", design.getLong("id"), 6, 3);
        node(tpl, "C", "T2", design.getLong("id"), 9, 2).set("fronttask", "T1");
        // The third row is T2. Its predecessor is given both by name and by T1's template id.
        tpl.getDynamicObjectCollection("treeentryentity").get(2).set("fronttaskid", t1.getLong("id"));
        node(tpl, "A", "M", 0L, 11, 0);
        save(tpl);
        ListView view = page(project);
        List<Object> hook = new ArrayList<>();
        PluginProxy.register("FMM_PREPLAN_IMPORTBYMODEL_EXT", new IImportByModelExtendPlugin() {
            @Override
            public void dealAfterSave(Set<Object> milestoneIds, Set<Object> wbsIds, Set<Object> taskIds) {
                hook.addAll(Arrays.asList(milestoneIds.size(), wbsIds.size(), taskIds.size()));
            }
        });
        // isImport stays false until the template has been imported into this project.
        assertFalse(MileStoneTplHelper.isImport((Long) tpl.getPkValue(), (Long) project.getPkValue()));

        MileStoneTplHelper.importTplDatas(view, (Long) tpl.getPkValue(), (Long) project.getPkValue());

        assertTrue(MileStoneTplHelper.isImport((Long) tpl.getPkValue(), (Long) project.getPkValue()));
        DynamicObject wbs = imported("pmts_wbs", "Design");
        assertEquals(design.getPkValue(), wbs.getLong("tplentryid"));
        // Design spans from T1's start to T2's end.
        assertEquals(Arrays.asList(jan(8), jan(15)), Arrays.asList(wbs.getDate("planstartdate"), wbs.getDate("planenddate")));
        DynamicObject task1 = imported("pmts_task", "T1");
        DynamicObject task2 = imported("pmts_task", "T2");
        DynamicObject milestone = imported("pmts_task", "M");
        assertEquals(Arrays.asList(jan(8), jan(11)), Arrays.asList(task1.getDate("planstartdate"), task1.getDate("planenddate")));
        // T1 takes 3 working days from jan 8 and ends on jan 11. T2 follows T1 and the weekend of
        // 11/12, so it takes jan 13–14 and ends on jan 15.
        assertEquals(Arrays.asList(jan(13), jan(15)), Arrays.asList(task2.getDate("planstartdate"), task2.getDate("planenddate")));
        // The milestone has zero plan days, so it starts and ends on jan 15, with schedule type 3.
        assertEquals(Arrays.asList(jan(15), jan(15), "3"),
            Arrays.asList(milestone.getDate("planstartdate"), milestone.getDate("planenddate"), milestone.getString("scheduletype")));
        assertEquals(wbs.getPkValue(), task2.getLong("wbs"));
        assertEquals(task1.getPkValue(), task2.getDynamicObjectCollection("prepositiontaskentry").get(0).getLong("prepositiontask"));
        // Order numbers count within each parent: T1 and T2 under Design, and the milestone at the
        // top.
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(task1.getInt("orderno"), task2.getInt("orderno"), milestone.getInt("orderno")));
        // Each imported task is pushed to a pmts_task_pre record; they are read here sorted by
        // source id.
        DynamicObjectCollection pres = QueryServiceHelper.query("pmts_task_pre", "sourcebillid,planenddate", null, "sourcebillid");
        assertEquals(Arrays.asList(task1.getPkValue(), task2.getPkValue()), Arrays.asList(pres.get(0).get("sourcebillid"), pres.get(1).get("sourcebillid")));
        // The pushed end is the last second of jan 11, which is (24 × 3600 − 1) × 1000 ms after
        // its midnight.
        assertEquals(jan(11).getTime() + (24 * 3600 - 1) * 1000L, pres.get(0).getDate("planenddate").getTime());
        // The hook was handed one milestone, one WBS and two tasks.
        assertEquals(Arrays.asList(1, 1, 2), hook);
        Set<Long> copyPlanTypes = new HashSet<>();
        // The copies made from the imported WBS carry plan levels two and three.
        for (DynamicObject copy : QueryServiceHelper.query("pmts_wbs", "plantype", new QFilter("sourceid", "=", wbs.getPkValue()).toArray())) {
            copyPlanTypes.add(copy.getLong("plantype"));
        }
        assertEquals(new HashSet<>(Arrays.asList(ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_TWO.getId(),
            ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_THREE.getId())), copyPlanTypes);
    }

    @Test
    void aFailedPushOfTheTasksIsReported() {
        DynamicObject project = DragPmtsTaskHelperTest.project(false);
        DynamicObject tpl = record("pmpd_milestonetpl", "number", "TPL");
        node(tpl, "C", "T1", 0L, 0, 1);
        save(tpl);
        // Taking this number beforehand makes the push of the single task fail.
        save("pmts_task_pre", "number", "pmts_task-0001");
        ListView view = page(project);

        MileStoneTplHelper.importTplDatas(view, (Long) tpl.getPkValue(), (Long) project.getPkValue());

        // The failure arrives as one error notification on the view, not as an exception.
        assertEquals(Collections.singletonList("1 of 1 source records made no target. "
            + "The number pmts_task-0001 is already used by another pmts_task_pre record."), view.getErrorNotifications());
    }

    @Test
    void aBuiltTaskStaysInsideItsWbsAndTakesTheTemplatesResourcesAndPredecessorRows() {
        DynamicObject project = DragPmtsTaskHelperTest.project(true);
        DynamicObject pmpd = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", "pmpd").toArray());
        // Turns on milestonemultask in the existing pmpd app parameter before the task is built.
        DynamicObject params = BusinessDataServiceHelper.loadSingle("bos_app_parameter", new QFilter("appid", "=", pmpd.getString("id")).toArray());
        params.set("milestonemultask", true);
        save(params);
        // The WBS runs from jan 6 to jan 10, and the project is strict.
        DynamicObject wbs = save("pmts_wbs", "number", "W1", "planstartdate", jan(6), "planenddate", jan(10));
        DynamicObject tpl = record("pmpd_milestonetpl", "number", "TPL");
        DynamicObject entry = node(tpl, "C", "T", 0L, 0, 0);
        DynamicObject user = save("bos_user", "number", "U1");
        row(entry, "hmresourcesentity", "hstype", "A", "hsusersys", user, "demandperson", 2);
        row(entry, "pretasksubentry", "fronttasknew", "P", "fronttaskidnew", 7L, "frontrelationnew", "2");
        // The map gives the new ids: the template row becomes 500, and template predecessor 7
        // becomes 501.
        Map<Long, Long> newIdMap = new HashMap<>();
        newIdMap.put(entry.getLong("id"), 500L);
        newIdMap.put(7L, 501L);

        // The time given, jan 3 to jan 13, is wider than the WBS.
        DynamicObject task = MileStoneTplHelper.createTask(page(project), tpl, entry, project, wbs, newIdMap,
            new TimeResult(jan(3), jan(13), new BigDecimal(8)));

        // Both ends are cut to the WBS dates, jan 6 to jan 10.
        assertEquals(Arrays.asList(jan(6), jan(10)), Arrays.asList(task.getDate("planstartdate"), task.getDate("planenddate")));
        DynamicObject resource = task.getDynamicObjectCollection("hmresourcesentity").get(0);
        // The resource row keeps the user and the head count, and takes the task's dates as its
        // demand period.
        assertEquals(Arrays.asList(user.getPkValue(), 2, jan(6), jan(10)), Arrays.asList(resource.getLong("hsusersys"),
            resource.getInt("demandperson"), resource.getDate("demandbegdate"), resource.getDate("demandendate")));
        DynamicObject pre = task.getDynamicObjectCollection("prepositiontaskentry").get(0);
        // The predecessor points at the new id of template row 7 and keeps relation 2.
        assertEquals(Arrays.asList(501L, "2"), Arrays.asList(pre.getLong("prepositiontask"), pre.getString("taskrelation")));
        // The task takes the level-one plan type, which is the one the page filters on.
        assertEquals(ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_ONE.getId(), task.getLong("plantype"));
    }
}
