/*
 * Checks how TaskCreateVersionServiceImpl copies a project's live WBS and tasks into a version
 * record. Copies are numbered "<original>&<version>" and carry version_id. Their wbs and
 * predecessor references are rewired to the copies, and a WBS copy's longnumber becomes
 * "<version>&<original>". page() prepares the cache entries the service reads under the ListView's
 * page id: the entity-to-version-field map, the isExist flag and a project filter. For a baseline
 * version, the live records also get baseline fields, and the project's earlier baseline version
 * is demoted.
 */
package kd.pmc.pmts.business.task;

import static kd.pmc.pmts.business.helper.SimpleTaskCaculateHelperTest.jan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.QueryEngine;
import testsupport.StoreTest;

class TaskCreateVersionServiceImplTest extends StoreTest {
    private DynamicObject project;
    private DynamicObject wbs;
    private DynamicObject t01;
    private DynamicObject t02;

    /** A project with WBS 01 holding T01 and its successor T02. */
    private void plan() {
        project = save("pmpd_project", "number", "P1");
        wbs = save("pmts_wbs", "number", "01", "longnumber", "01", "projectnum", project, "plandays", new BigDecimal(5),
            "planstartdate", jan(6), "planenddate", jan(11));
        // record() leaves T01 unsaved, so its subsection row can be added before the single save.
        // That row's start becomes baseplanstartdate on the live task.
        t01 = record("pmts_task", "number", "T01", "projectnum", project, "wbs", wbs, "planstartdate", jan(6),
            "planenddate", jan(8), "plantime", new BigDecimal(2));
        t01.getDynamicObjectCollection("subsectionentry").addNew().set("subplanstartdate", jan(6));
        SaveServiceHelper.save(new DynamicObject[] {t01});
        t02 = record("pmts_task", "number", "T02", "projectnum", project, "wbs", wbs, "planstartdate", jan(8));
        t02.getDynamicObjectCollection("prepositiontaskentry").addNew().set("prepositiontask", t01);
        SaveServiceHelper.save(new DynamicObject[] {t02});
    }

    /**
     * Each call saves a new version type, named with the upper-cased number, and a version record
     * of that type in the current project.
     */
    private DynamicObject version(String number, String typeNumber) {
        DynamicObject type = save("mpdm_gantt_versiontype", "number", typeNumber, "name", typeNumber.toUpperCase());
        return save("mpdm_gantt_version_task", "number", number, "name", number, "projectnum", project, "versiontype", type);
    }

    /**
     * The service reads these settings from GanttBigObjectCache, keyed by the view's page id, so
     * they must be stored before the service is called with this view.
     */
    private ListView page(boolean isExist) {
        ListView view = new ListView("pmts_task");
        Map<String, String> entityVersionMap = new HashMap<>();
        entityVersionMap.put("pmts_task", "version");
        entityVersionMap.put("pmts_wbs", "version");
        GanttBigObjectCache.put(view.getPageId(), "entityVersionMap", entityVersionMap);
        GanttBigObjectCache.put(view.getPageId(), "isExist", isExist);
        // The project's primary key is spliced into the JSON unquoted, so the filter value is a
        // number.
        GanttBigObjectCache.put(view.getPageId(), "filterStr", "{\"projectnum.id\":{\"value\":" + project.getPkValue() + "}}");
        return view;
    }

    /**
     * Exactly one match is required, so a missing copy or a doubled copy fails the test with the
     * number as the message.
     */
    private static DynamicObject copy(String entity, String number) {
        List<DynamicObject> found = QueryEngine.find(entity, new QFilter("number", "=", number).toArray());
        assertEquals(1, found.size(), number);
        return found.get(0);
    }

    @Test
    void aBaselineVersionCopiesThePlanRewiresTheLinksAndDemotesTheOldBaseline() {
        plan();
        // This type must exist because the old baseline is re-typed to it. Its number also forms
        // the demoted version's new number, "P1-task_history_version".
        save("mpdm_gantt_versiontype", "number", "task_history_version");
        DynamicObject old = version("P1-baseline", "baseline");
        save("pmts_task", "number", "T01&P1-baseline", "projectnum", project, "version", old, "baselinename", "P1-baseline");
        // V1 reuses the old version's type, so it becomes the new baseline and the old one is
        // demoted.
        DynamicObject v1 = save("mpdm_gantt_version_task", "number", "V1", "projectnum", project, "versiontype", old.get("versiontype"));

        new TaskCreateVersionServiceImpl().createVersion(v1, page(true));

        DynamicObject t01Copy = copy("pmts_task", "T01&V1");
        DynamicObject wbsCopy = copy("pmts_wbs", "01&V1");
        assertEquals(v1.getPkValue(), t01Copy.get("version_id"));
        assertEquals(wbsCopy.getPkValue(), t01Copy.get("wbs_id"));
        assertEquals("V1&01", wbsCopy.getString("longnumber"));
        assertEquals(t01Copy.getPkValue(), copy("pmts_task", "T02&V1").getDynamicObjectCollection("prepositiontaskentry").get(0)
            .get("prepositiontask_id"));
        // The live task takes V1's number as baselinename and takes its plan end, jan(8), as
        // bsenddate.
        DynamicObject live = load("pmts_task", t01.getPkValue());
        assertEquals("V1", live.getString("baselinename"));
        assertEquals(jan(8), live.getDate("bsenddate"));
        assertEquals(jan(6), live.getDynamicObjectCollection("subsectionentry").get(0).getDate("baseplanstartdate"));
        assertEquals(jan(11), load("pmts_wbs", wbs.getPkValue()).getDate("bsenddate"));
        DynamicObject demoted = load("mpdm_gantt_version_task", old.getPkValue());
        assertEquals("P1-task_history_version", demoted.getString("number"));
        assertEquals("task_history_version", demoted.getString("versiontype.number"));
        assertEquals("2", demoted.getString("sourcetype"));
        assertEquals("", copy("pmts_task", "T01&P1-baseline").getString("baselinename"));
    }

    @Test
    void givenPlansAreCopiedAsReleasedWithoutTouchingTheLivePlan() {
        plan();
        Map<String, DynamicObject[]> plans = new HashMap<>();
        plans.put("pmts_task", new DynamicObject[] {load("pmts_task", t01.getPkValue())});

        // Only a pmts_task array is supplied, and the copy ends up with no wbs. Without the
        // baseline path, the live T01 keeps a null baselinename.
        new TaskCreateVersionServiceImpl().setVersionPlans(plans, page(false), version("R1", "release"));

        assertEquals("1", copy("pmts_task", "T01&R1").getString("releasestatus"));
        assertNull(copy("pmts_task", "T01").get("baselinename"));
        assertNull(copy("pmts_task", "T01&R1").get("wbs"));
    }

    @Test
    void aVersionRemadeFromASelectionReplacesTheSelectedCopiesAndKeepsTheOthersUnderTheNewWbsCopy() {
        plan();
        DynamicObject v1 = version("V1", "snapshot");
        // The first run, with isExist false, copies the whole plan. Its copy keys are kept so the
        // rebuild can be compared against them.
        new TaskCreateVersionServiceImpl().createVersion(v1, page(false));
        Object oldWbsCopy = copy("pmts_wbs", "01&V1").getPkValue();
        Object oldT01Copy = copy("pmts_task", "T01&V1").getPkValue();
        ListView view = page(true);
        // versionflag goes into the page cache, not the GanttBigObjectCache used by page().
        view.getPageCache().put("versionflag", "1");
        GanttRowDataModel wbsRow = new GanttRowDataModel();
        wbsRow.setObjId(wbs.getString("id"));
        wbsRow.setEntityFlag("pmts_wbs");
        wbsRow.setIsSelect(true);
        GanttRowDataModel t01Row = new GanttRowDataModel();
        t01Row.setObjId(t01.getString("id"));
        t01Row.setParentObjId(wbs.getString("id"));
        t01Row.setEntityFlag("pmts_task");
        t01Row.setIsSealf(true);
        t01Row.setIsSelect(true);
        // The WBS and T01 rows are marked selected and T02 is not listed. The rebuild therefore
        // replaces only the copies of the selected rows.
        GanttBigObjectCache.put(view.getPageId(), "dataList", Arrays.asList(wbsRow, t01Row));

        new TaskCreateVersionServiceImpl().createVersion(v1, view);

        DynamicObject wbsCopy = copy("pmts_wbs", "01&V1");
        // Both selected copies come back with new primary keys, so they were replaced rather than
        // updated in place.
        assertTrue(!oldWbsCopy.equals(wbsCopy.getPkValue()) && !oldT01Copy.equals(copy("pmts_task", "T01&V1").getPkValue()));
        assertEquals(wbsCopy.getPkValue(), copy("pmts_task", "T02&V1").get("wbs_id"));
        // T02's copy follows the new WBS copy while the live T02 still points at the live WBS.
        assertEquals(wbs.getPkValue(), load("pmts_task", t02.getPkValue()).get("wbs_id"));
    }
}
