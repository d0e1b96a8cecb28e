/*
 * Does nothing after an import save: the hook receives the saved milestone, WBS and task id sets
 * and leaves them untouched.
 */
package kd.pmc.pmts.business.event;

import java.util.Set;

import kd.pmc.pmts.business.event.iexent.IImportByModelExtendPlugin;

public class ImportByModelExtendPlugin implements IImportByModelExtendPlugin {

    /**
     * 导入保存后处理
     *
     * @param milestoneIds 里程碑id
     * @param wbsIds       工作分解结构id
     * @param taskIds      任务id
     */
    @Override
    public void dealAfterSave(Set<Object> milestoneIds, Set<Object> wbsIds, Set<Object> taskIds) {

    }
}
