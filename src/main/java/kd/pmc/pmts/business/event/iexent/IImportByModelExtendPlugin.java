/*
 * Hook called with milestone, WBS and task ids after an import save.
 */
package kd.pmc.pmts.business.event.iexent;

import java.util.Set;

/**
 * 导入后扩展类
 *
 */
public interface IImportByModelExtendPlugin {
    default void dealAfterSave(Set<Object> milestoneIds, Set<Object> wbsIds, Set<Object> taskIds) {
    }
}
