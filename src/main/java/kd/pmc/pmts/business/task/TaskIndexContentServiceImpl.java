/*
 * Supplies a Gantt column value giving each task its 1-based position in the tree. The first call
 * for a build context walks every resource component depth first, numbers the task components in
 * visit order and caches the id-to-number map in the context's custom data, which later calls
 * reuse.
 */
package kd.pmc.pmts.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.service.CustomerContentService;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskIndexContentServiceImpl implements CustomerContentService {

    private static final String MAX_INDEX = "maxIndex";

    @Override
    public String getCustomerValue(GanttBuildContext context, DynamicObject dyn, String crossObj, String corssType) {
        Map<String, Object> customDataMap = context.getCustomDataMap();
        Map<Long, String> indexMap = new HashMap<>(10);
        // Computed once per context; e.g. a first root holding tasks A and B and a second holding
        // C give A 1, B 2, C 3.
        if (!customDataMap.containsKey(MAX_INDEX)) {
            List<ResourceComponent> resourceCompList = context.getResourceComp();
            List<Long> taskIdList = new ArrayList<>();
            for (ResourceComponent resourceComponent : resourceCompList) {
                getAllTaskIds(taskIdList, resourceComponent);
            }
            for (int i = 0; i < taskIdList.size(); i++) {
                indexMap.put(taskIdList.get(i), Integer.toString(i + 1));
            }
            customDataMap.put(MAX_INDEX, indexMap);
            context.setCustomDataMap(customDataMap);
        } else {
            indexMap = (Map<Long, String>) customDataMap.get(MAX_INDEX);
        }
        // Rows that are not tasks, and unknown ids, get an empty string.
        return indexMap.getOrDefault(dyn.getLong("id"), "");
    }

    /**
     * Pre-order walk: a node is numbered before its children.
     */
    private void getAllTaskIds(List<Long> taskIdList, AbstractGanttComponent component) {
        if (GanttUtils.isTaskComponent(component)) {
            taskIdList.add(component.getDynobj().getLong("id"));
        }
        for (AbstractGanttComponent comp : component.getGanttChildComponent()) {
            getAllTaskIds(taskIdList, comp);
        }
    }
}
