/*
 * Tests ProjectPlanReleaseHelper, which copies a project's WBS rows and tasks into a named version
 * and can copy such a version back. release() saves a WBS pair, two linked tasks and a task
 * relation, releases them as V1 and returns the version id. It also fills the fields that the
 * tests read. copyOf finds a record's copy in a version through its initid. A recorder plug-in on
 * the release extension point keeps whatever it is handed, and it is removed after each test.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.event.iexent.IPlanReleaseExtendPlugin;
import testsupport.StoreTest;

public class ProjectPlanReleaseHelperTest extends StoreTest {

    /** A plug-in of the release extension point that keeps what it is handed. */
    static class ReleaseRecorder implements IPlanReleaseExtendPlugin {
        /**
         * Each before-release call adds one list holding the WBS and task id sets. Each
         * after-release call adds the relation map.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void dealBeforeRelease(Set<Object> wbsIds, Set<Object> taskIds) {
            calls.add(Arrays.asList(wbsIds, taskIds));
        }

        @Override
        public void dealAfterRelease(Set<Object> wbsIds, Set<Object> taskIds, Map<Object, Object> relations) {
            calls.add(relations);
        }
    }

    @AfterEach
    void unregister() {
        // Removing the recorder keeps later tests free of it.
        PluginProxy.unregister("FMM_PREPLAN_RELEASE_EXT");
    }

    /**
     * Set by release(), or by the last test, so the asserts can reach the originals.
     */
    DynamicObject w1;
    DynamicObject w2;
    DynamicObject a;
    DynamicObject b;

    /** W1 > W2, tasks A and B in W2, A a predecessor of B with a card relation; released as V1. */
    Object release() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        w1 = save("pmts_wbs", "number", "W1", "status", "A", "projectnum", project);
        w2 = save("pmts_wbs", "number", "W2", "status", "A", "projectnum", project, "parent", w1);
        a = save("pmts_task", "number", "A", "status", "A", "projectnum", project, "wbs", w2, "plantime", BigDecimal.ONE);
        b = record("pmts_task", "number", "B", "status", "A", "projectnum", project, "wbs", w2);
        row(b, "prepositiontaskentry", "prepositiontask", a, "taskrelation", "1");
        save(b);
        // A relation record whose target is A. After release there is one more, for A's copy.
        save("fmm_task_relations", "targetbillid", a.getString("id"), "targetbilltype", "pmts_task", "sourcebilltype", "sfc_mromanuftech");
        Map<String, Object> param = Collections.singletonMap("name", "V1");
        Set<Long> ids = new HashSet<>();
        // All four records are released together. The last test releases A alone.
        for (DynamicObject record : new DynamicObject[] {w1, w2, a, b}) {
            ids.add((Long) record.getPkValue());
        }
        ProjectPlanReleaseHelper.release(param, project.getPkValue(), ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_ONE.getId(), ids, "{}");
        // The version is found by its name, V1.
        return QueryServiceHelper.queryOne("mpdm_gantt_version_task", "id", new QFilter("name", "=", "V1").toArray()).get("id");
    }

    /** The copy of an original in the version. */
    static DynamicObject copyOf(DynamicObject original, Object versionId) {
        String entity = original.getDataEntityType().getName();
        // The copy is the record of the same entity in that version whose initid equals the
        // original's id.
        return load(entity, QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("version", "=", versionId),
            new QFilter("initid", "=", original.getPkValue())}).get("id"));
    }

    @Test
    void releaseMakesVersionCopiesLinkedToEachOtherAndMarksTheOriginals() {
        ReleaseRecorder recorder = new ReleaseRecorder();
        PluginProxy.register("FMM_PREPLAN_RELEASE_EXT", recorder);

        Object versionId = release();

        DynamicObject version = load("mpdm_gantt_version_task", versionId);
        assertEquals("C", version.getString("status"));
        assertEquals(1566037799071759360L, version.getLong("versiontype"));
        DynamicObject w2Copy = copyOf(w2, versionId);
        DynamicObject aCopy = copyOf(a, versionId);
        DynamicObject bCopy = copyOf(b, versionId);
        // A copy's number is the original number, followed by an ampersand and the version name.
        assertEquals("W2&V1", w2Copy.getString("number"));
        // Links inside the copies point at other copies: W2's parent, B's WBS and B's predecessor.
        assertEquals(copyOf(w1, versionId).getPkValue(), w2Copy.getLong("parent"));
        assertEquals(w2Copy.getPkValue(), bCopy.getLong("wbs"));
        assertEquals(aCopy.getPkValue(), bCopy.getDynamicObjectCollection("prepositiontaskentry").get(0).getLong("prepositiontask"));
        DynamicObject original = load("pmts_task", a.getPkValue());
        // The original A is marked as released, set to status C and pointed at its copy.
        assertEquals("1", original.getString("releasestatus"));
        assertEquals("C", original.getString("status"));
        assertEquals(aCopy.getPkValue(), original.getLong("releasetask"));
        assertEquals(w2Copy.getPkValue(), load("pmts_wbs", w2.getPkValue()).getLong("releasewbs"));
        // The relation on A is copied for A's copy, giving two relations in all.
        assertEquals(2, QueryServiceHelper.query("fmm_task_relations", "id", null).size());
        assertEquals(1, QueryServiceHelper.query("fmm_task_relations", "id",
            new QFilter("targetbillid", "=", aCopy.getString("id")).toArray()).size());
        // The before hook gets the original WBS and task ids. The after hook maps each original to
        // its copy, as shown for A.
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(w1.getPkValue(), w2.getPkValue())),
            new HashSet<>(Arrays.asList(a.getPkValue(), b.getPkValue()))), recorder.calls.get(0));
        assertEquals(aCopy.getPkValue(), ((Map<?, ?>) recorder.calls.get(1)).get(a.getPkValue()));
    }

    @Test
    void unreleaseCopiesTheVersionBackAndLeavesTheOriginalsFreeToDelete() {
        Object versionId = release();
        DynamicObject aCopy = copyOf(a, versionId);
        // This change on the copy is carried back to the original by unRelease.
        aCopy.set("plantime", new BigDecimal(5));
        save(aCopy);

        ProjectPlanReleaseHelper.unRelease(versionId);

        DynamicObject original = load("pmts_task", a.getPkValue());
        assertEquals(0, new BigDecimal(5).compareTo(original.getBigDecimal("plantime")));
        // The original loses its release marks and its version, and its links point back at the
        // originals.
        assertEquals("0", original.getString("releasestatus"));
        assertEquals("A", original.getString("status"));
        assertEquals(0L, original.getLong("version"));
        assertEquals(w2.getPkValue(), original.getLong("wbs"));
        assertEquals(a.getPkValue(), load("pmts_task", b.getPkValue()).getDynamicObjectCollection("prepositiontaskentry").get(0)
            .getLong("prepositiontask"));
        assertEquals(w1.getPkValue(), load("pmts_wbs", w2.getPkValue()).getLong("parent"));
        // Deleting through the task list operation succeeds once the release marks are gone.
        AbstractFormPlugin plugin = TaskInvokeOperationHelperTest.page("pmts_task", new TaskInvokeOperationHelperTest.TaskListPlugin());
        TaskInvokeOperationHelper.InvokeOperation("delete", "pmts_task", plugin, TaskInvokeOperationHelperTest.rows(original));
        assertNull(load("pmts_task", a.getPkValue()));
    }

    @Test
    void aTaskReleasedWithoutItsWbsKeepsTheWbsThroughReleaseAndUnrelease() {
        DynamicObject project = save("pmpd_project", "number", "P1");
        w2 = save("pmts_wbs", "number", "W2", "status", "A", "projectnum", project);
        a = save("pmts_task", "number", "A", "status", "A", "projectnum", project, "wbs", w2);
        // Only A is released, and W2 is left out, so A's copy keeps pointing at the original W2.
        ProjectPlanReleaseHelper.release(Collections.singletonMap("name", "V1"), project.getPkValue(),
            ProjectPlanTypeHelper.PlanTypeEnum.LEVEL_ONE.getId(), Collections.singleton((Long) a.getPkValue()), "{}");
        Object versionId = QueryServiceHelper.queryOne("mpdm_gantt_version_task", "id", new QFilter("name", "=", "V1").toArray()).get("id");
        assertEquals(w2.getPkValue(), copyOf(a, versionId).getLong("wbs"));

        ProjectPlanReleaseHelper.unRelease(versionId);

        // After unRelease, A is still in W2.
        assertEquals(w2.getPkValue(), load("pmts_task", a.getPkValue()).getLong("wbs"));
    }
}
