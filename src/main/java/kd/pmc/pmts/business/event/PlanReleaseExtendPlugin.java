/*
 * Implements both plan-release hooks as no-ops: the before-release call with WBS and task ids and
 * the after-release call that also gets the relation map return without touching their arguments.
 */
package kd.pmc.pmts.business.event;

import java.util.Map;
import java.util.Set;

import kd.pmc.pmts.business.event.iexent.IPlanReleaseExtendPlugin;

public class PlanReleaseExtendPlugin implements IPlanReleaseExtendPlugin {

    /**
     * 发布前处理
     * @param wbsIds wbs id集合
     * @param taskIds 任务id集合
     */
    @Override
    public void dealBeforeRelease(Set<Object> wbsIds, Set<Object> taskIds) {

    }

    /**
     * 发布后处理
     * @param wbsIds wbs id集合
     * @param taskIds 任务id集合
     * @param relations 关联关系
     */
    @Override
    public void dealAfterRelease(Set<Object> wbsIds, Set<Object> taskIds, Map<Object, Object> relations) {

    }
}
