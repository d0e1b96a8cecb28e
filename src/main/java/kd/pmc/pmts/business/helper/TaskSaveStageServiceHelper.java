/*
 * Checks tasks against the stages of their project. A project plans its stages in the entry
 * stageentry (projectstage, stagestartdate, stageenddate); a task that names a stage in its
 * projectstage field must lie within that stage's window, both ends inclusive. Tasks or stages
 * without both dates are not checked.
 */
package kd.pmc.pmts.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskSaveStageServiceHelper {

    /**
     * 任务计划时间超出所属项目阶段时间范围时的提示信息，按任务id返回；都在范围内时返回空Map
     *
     * @param tasks 每个任务含 id、projectstage（阶段id集合）、planstartdate、planenddate
     */
    public static Map<Long, String> getTaskProjectStageMsg(Long projectId, List<Map<String, Object>> tasks) {
        Map<Long, String> msgMap = new HashMap<>(tasks.size());
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
        if (project == null) {
            return msgMap;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> task : tasks) {
            Date startDate = (Date) task.get("planstartdate");
            Date endDate = (Date) task.get("planenddate");
            Set<?> stageIds = (Set<?>) task.get("projectstage");
            StringBuilder msg = new StringBuilder();
            for (DynamicObject stageRow : project.getDynamicObjectCollection("stageentry")) {
                DynamicObject stage = stageRow.getDynamicObject("projectstage");
                Date stageStart = stageRow.getDate("stagestartdate");
                Date stageEnd = stageRow.getDate("stageenddate");
                if (stage == null || !stageIds.contains(stage.getPkValue()) || startDate == null || endDate == null
                        || stageStart == null || stageEnd == null) {
                    continue;
                }
                if (startDate.before(stageStart) || endDate.after(stageEnd)) {
                    msg.append(String.format(ResManager.loadKDString("任务的计划时间超出项目阶段“%1$s”的时间范围(%2$s~%3$s)。",
                            "TaskSaveStageServiceHelper_0", "mmc-fmm-business"), stage.getString("name"),
                            sdf.format(stageStart), sdf.format(stageEnd)));
                }
            }
            if (msg.length() > 0) {
                msgMap.put((Long) task.get("id"), msg.toString());
            }
        }
        return msgMap;
    }
}
