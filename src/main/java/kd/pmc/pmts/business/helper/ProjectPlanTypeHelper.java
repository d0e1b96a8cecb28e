/*
 * Plan types of a project plan. PlanTypeEnum holds the preset plan types (pmts_plantype records) by
 * id. projectPlanTypeWbsTaskAdd syncs newly added WBS nodes of one plan type into the other plan
 * types (ProjectPlanWbsAction); there is no sync action for tasks, so task ids take
 * no part in the sync.
 */
package kd.pmc.pmts.business.helper;

import java.util.List;

public class ProjectPlanTypeHelper {

    /**
     * 预置的计划类型
     */
    public enum PlanTypeEnum {
        LEVEL_ONE(1437660575319473152L),
        LEVEL_TWO(1437660676930681856L),
        LEVEL_THREE(1437660742504453120L);

        private final long id;

        PlanTypeEnum(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /**
         * 按计划类型id取预置计划类型，不是预置类型时为空
         */
        public static PlanTypeEnum getPlanTypeById(long id) {
            for (PlanTypeEnum planType : values()) {
                if (planType.id == id) {
                    return planType;
                }
            }
            return null;
        }
    }

    /**
     * 新增的WBS同步到其他计划类型
     */
    public static void projectPlanTypeWbsTaskAdd(List<Object> wbsIds, List<Object> taskIds) {
        if (!wbsIds.isEmpty()) {
            new ProjectPlanWbsAction(wbsIds).add();
        }
    }
}
