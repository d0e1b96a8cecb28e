/*
 * Messages of the task list operations (TaskInvokeOperationHelper): the selection holds no task,
 * or not exactly one row.
 */
package kd.pmc.pmts.common.consts;

import kd.bos.dataentity.resource.ResManager;

public class TaskInvokeOperationConst {

    /**
     * 所选数据中没有任务
     */
    public static String getMsgContainTask() {
        return ResManager.loadKDString("请选择包含任务的数据。", "TaskInvokeOperationConst_0", "mmc-fmm-business");
    }

    /**
     * 需选择一行数据
     */
    public static String getMsgSelectOne() {
        return ResManager.loadKDString("请选择一行数据。", "TaskInvokeOperationConst_1", "mmc-fmm-business");
    }
}
