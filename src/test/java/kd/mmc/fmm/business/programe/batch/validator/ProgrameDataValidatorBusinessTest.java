/*
 * Checks that checkFieldConsistency reports the first difference in project, and then in WBS,
 * among the selected tasks, and returns null when they agree.
 */
package kd.mmc.fmm.business.programe.batch.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import testsupport.StoreTest;

class ProgrameDataValidatorBusinessTest extends StoreTest {

    @Test
    void selectedTasksMustShareProjectAndWbsEvenWhenTheFirstHasNone() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject project = save("pmpd_project", "number", "P1");
        DynamicObject wbs = save("pmts_wbs", "number", "W1");
        DynamicObject plain = save("pmts_task", "org", org);
        DynamicObject withProject = save("pmts_task", "org", org, "projectnum", project);
        DynamicObject withWbs = save("pmts_task", "org", org, "projectnum", project, "wbs", wbs);
        ProgrameDataValidatorBusiness business = new ProgrameDataValidatorBusiness();

        // Two tasks with the same project and no WBS agree, so the result is null.
        assertNull(business.checkFieldConsistency(new DynamicObject[]{withProject, withProject}));
        // A first task with no project still counts as a value. A second task that has a project
        // differs from it and gives the project message.
        assertEquals("选中的数据项目不一致，请重新选择。", business.checkFieldConsistency(new DynamicObject[]{plain, withProject}));
        // The projects match here, so the check moves on to WBS, which differs.
        assertEquals("选中的数据WBS不一致，请重新选择。", business.checkFieldConsistency(new DynamicObject[]{withProject, withWbs}));
    }
}
