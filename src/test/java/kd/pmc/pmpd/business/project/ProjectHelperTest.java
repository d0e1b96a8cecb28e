/*
 * Checks ProjectHelper. syncSysProject copies bd_project records into pmpd_project rows of the
 * same id, updating the ones that exist and creating the rest, and its OperationResult fails when
 * any update fails. getNextLevel collects every descendant of a project through parent links,
 * depth first.
 */
package kd.pmc.pmpd.business.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import testsupport.StoreTest;

class ProjectHelperTest extends StoreTest {

    @Test
    void systemProjectsAreMirroredIntoProjectsNewAndExisting() {
        // Current user id 42 is expected as the creator of created projects.
        RequestContext.get().setCurrUserId(42L);
        DynamicObject mirrored = save("bd_project", "number", "B1", "name", "Renamed", "planbegindate", new Date(1000),
            "planenddate", new Date(2000), "systemtype", "pmc");
        // The existing project has status B and keeps it on update, while its name and plan finish
        // date are replaced.
        save("pmpd_project", "id", mirrored.getPkValue(), "number", "B1", "name", "Old", "status", "B", "isbdproject", false);
        // B2 has no pmpd_project yet, so it is inserted with status A, isbdproject true and
        // jobcodepreincre 10.
        DynamicObject fresh = save("bd_project", "number", "B2", "name", "Base", "systemtype", "bd");

        OperationResult result = ProjectHelper.syncSysProject(new HashSet<>(Arrays.asList(mirrored.getPkValue(), fresh.getPkValue())));

        assertTrue(result.isSuccess());
        DynamicObject updated = load("pmpd_project", mirrored.getPkValue());
        assertEquals("Renamed", updated.getString("name"));
        assertEquals(new Date(2000), updated.getDate("planfinshdate"));
        assertEquals("B", updated.getString("status"));
        assertEquals(mirrored.getPkValue(), updated.get("sysproject_id"));
        DynamicObject created = load("pmpd_project", fresh.getPkValue());
        assertEquals("A", created.getString("status"));
        assertEquals("Base", created.getString("name"));
        assertTrue(created.getBoolean("isbdproject"));
        assertEquals(10, created.getInt("jobcodepreincre"));
        assertEquals(42L, created.getLong("creator"));
        assertTrue(created.getDate("syncdate") != null);
        // B2 was saved without plan dates, yet the created project must get a start date earlier
        // than its finish date.
        assertTrue(created.getDate("planfinshdate").after(created.getDate("planstartdate")));
    }

    @Test
    void aFailedUpdateIsNotHiddenByASuccessfulInsert() {
        DynamicObject mirrored = save("bd_project", "number", "B1");
        save("pmpd_project", "id", mirrored.getPkValue(), "number", "B1");
        // A second pmpd_project numbered B1, under a different id, duplicates the mirrored row's
        // number. The result must be false even though B2 is synced in the same call.
        save("pmpd_project", "number", "B1");
        DynamicObject fresh = save("bd_project", "number", "B2");

        OperationResult result = ProjectHelper.syncSysProject(new HashSet<>(Arrays.asList(mirrored.getPkValue(), fresh.getPkValue())));

        assertFalse(result.isSuccess());
    }

    @Test
    void nextLevelGivesEveryDescendantDepthFirst() {
        DynamicObject a = save("pmpd_project", "number", "A", "isleaf", false);
        DynamicObject b = save("pmpd_project", "number", "B", "parent", a, "isleaf", false);
        DynamicObject c = save("pmpd_project", "number", "C", "parent", b, "isleaf", true);
        DynamicObject d = save("pmpd_project", "number", "D", "parent", a, "isleaf", true);
        // The call fills ids, and a itself is not added.
        List<Long> ids = new ArrayList<>();

        ProjectHelper.getNextLevel((Long)a.getPkValue(), ids);

        // The expected order is B, then B's child C, then D: each child is followed by its own
        // descendants before the next sibling.
        assertEquals(Arrays.asList(b.getPkValue(), c.getPkValue(), d.getPkValue()), ids);
    }
}
