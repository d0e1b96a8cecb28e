/*
 * Checks how WBS nodes of plan type LEVEL_ONE are mirrored into other plan types.
 * ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd creates the copies, and
 * ProjectPlanWbsAction.copyEdit brings existing copies up to date after their source moves. wbs
 * saves source nodes into the test store, and copiesOf finds each copy through its sourceid field,
 * keyed by plan type. Each test saves a LEVEL_THREE plan type record with syncobj "A" before
 * building any nodes. copyEdit is only run after the add call has created the copies it edits.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper.PlanTypeEnum;
import testsupport.StoreTest;

public class ProjectPlanWbsActionTest extends StoreTest {

    /**
     * Saves a LEVEL_ONE node whose longnumber extends the parent's, so R gets "R" and C under it
     * gets "R.C". The parent must already be saved, since its longnumber is read here.
     */
    static DynamicObject wbs(String number, DynamicObject parent, int level) {
        return save("pmts_wbs", "number", number, "name", number, "level", level, "parent", parent,
            "plantype", PlanTypeEnum.LEVEL_ONE.getId(), "longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
    }

    /** The stored copies of the source in the plan types, by plan type id. */
    static Map<Long, DynamicObject> copiesOf(DynamicObject source) {
        Map<Long, DynamicObject> copies = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pmts_wbs", "id,plantype", new QFilter("sourceid", "=", source.getPkValue()).toArray())) {
            // The query returns only id and plantype, so each copy is loaded in full for the
            // assertions; a second copy in the same plan type would replace the first in the map.
            copies.put(row.getLong("plantype"), load("pmts_wbs", row.get("id")));
        }
        return copies;
    }

    @Test
    void addedWbsNodesAreCopiedIntoTheOtherPlanTypesWithTheirParents() {
        save("pmts_plantype", "id", PlanTypeEnum.LEVEL_THREE.getId(), "syncobj", "A");
        DynamicObject root = wbs("R", null, 1);
        DynamicObject child = wbs("C", root, 2);

        // The child is listed before its root, and the assertions still expect the child copy to
        // point at the root copy, so the add does not depend on the order of the ids.
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(Arrays.asList(child.getPkValue(), root.getPkValue()), Collections.emptyList());

        assertEquals(Collections.singleton(PlanTypeEnum.LEVEL_TWO.getId()), copiesOf(child).keySet());
        DynamicObject rootCopy = copiesOf(root).get(PlanTypeEnum.LEVEL_TWO.getId());
        DynamicObject childCopy = copiesOf(child).get(PlanTypeEnum.LEVEL_TWO.getId());
        // Copies get a number of their own with the "pmts_wbs-" prefix, and their longnumber is
        // rebuilt from the copy numbers rather than the source ones.
        assertTrue(childCopy.getString("number").startsWith("pmts_wbs-"));
        assertEquals(rootCopy.getPkValue(), childCopy.getLong("parent"));
        assertEquals(rootCopy.getString("number") + "." + childCopy.getString("number"), childCopy.getString("longnumber"));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(rootCopy.getInt("level"), childCopy.getInt("level")));
    }

    @Test
    void aRefreshedCopyFollowsItsSourceToTheNewParentAndItsChildrenFollow() {
        save("pmts_plantype", "id", PlanTypeEnum.LEVEL_THREE.getId(), "syncobj", "A");
        DynamicObject root = wbs("R", null, 1);
        DynamicObject other = wbs("N", null, 1);
        DynamicObject child = wbs("C", root, 2);
        DynamicObject grandChild = wbs("G", child, 3);
        // All four nodes are copied first, so the new parent N already has a LEVEL_TWO copy for
        // the moved child to attach to.
        ProjectPlanTypeHelper.projectPlanTypeWbsTaskAdd(Arrays.asList(root.getPkValue(), other.getPkValue(), child.getPkValue(),
            grandChild.getPkValue()), Collections.emptyList());
        child.set("parent", other);
        child.set("name", "C moved");
        save(child);
        long target = PlanTypeEnum.LEVEL_TWO.getId();
        Map<Object, DynamicObject> sources = new HashMap<>();
        sources.put(child.getPkValue(), load("pmts_wbs", child.getPkValue()));
        sources.put(grandChild.getPkValue(), load("pmts_wbs", grandChild.getPkValue()));
        DynamicObject grandChildCopy = copiesOf(grandChild).get(target);
        DynamicObject childCopy = copiesOf(child).get(target);

        // The grandchild copy is passed before its parent, yet its longnumber must end up under
        // the child's new longnumber. The assertions read these same instances, so copyEdit
        // changes them in memory.
        new ProjectPlanWbsAction(Collections.emptyList()).copyEdit(sources, Arrays.asList(grandChildCopy, childCopy),
            PlanTypeEnum.LEVEL_ONE, target);

        DynamicObject otherCopy = copiesOf(other).get(target);
        assertEquals("C moved", childCopy.getString("name"));
        assertEquals(otherCopy.getPkValue(), childCopy.getLong("parent"));
        assertEquals(otherCopy.getString("number") + "." + childCopy.getString("number"), childCopy.getString("longnumber"));
        assertEquals(childCopy.getString("longnumber") + "." + grandChildCopy.getString("number"), grandChildCopy.getString("longnumber"));
    }
}
