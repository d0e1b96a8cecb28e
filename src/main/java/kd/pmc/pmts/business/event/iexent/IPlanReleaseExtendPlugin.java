package kd.pmc.pmts.business.event.iexent;

import java.util.Map;
import java.util.Set;

/**
 * 计划发布扩展类
 *
 */
public interface IPlanReleaseExtendPlugin {

    /**
     *  发布后处理
     * @param wbsIds wbs id集合
     * @param taskIds 任务id集合
     * @param relations 关联关系
     */
    default void dealAfterRelease(Set<Object> wbsIds, Set<Object> taskIds, Map<Object, Object> relations) {
    }

    /**
     * 发布前处理
     * @param wbsIds wbs id集合
     * @param taskIds 任务id集合
     */
    default void dealBeforeRelease(Set<Object> wbsIds, Set<Object> taskIds) {
    }
}
