/*
 * Stand-in for the sibling module: the standard build. The page data is the build's row tree
 * (GanttBuildContext.getResourceComp) flattened depth first under "dataList", one map per row
 * with its record id and entity, its parent row's record id ("0" for a root), its level and
 * whether it is a task row. The todo part starts empty.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;

public class GanttModelStandardBuild extends AbstractGanttModelBuild {

    @Override
    public Map<String, Object> buildPageData(GanttBuildContext context) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (AbstractGanttComponent root : context.getResourceComp()) {
            addRows(root, "0", 0, dataList);
        }
        Map<String, Object> pageData = new HashMap<>();
        pageData.put("dataList", dataList);
        return pageData;
    }

    @Override
    public Map<String, Object> buildTodo(GanttBuildContext context) {
        return new HashMap<>();
    }

    private static void addRows(AbstractGanttComponent component, String parentObjId, int level,
        List<Map<String, Object>> dataList) {
        Map<String, Object> row = new HashMap<>();
        String objId = component.getDynobj().getString("id");
        row.put("objId", objId);
        row.put("entityFlag", component.getDynobj().getDataEntityType().getName());
        row.put("parentObjId", parentObjId);
        row.put("level", level);
        row.put("isTask", component.isTask());
        dataList.add(row);
        for (AbstractGanttComponent child : component.getGanttChildComponent()) {
            addRows(child, objId, level + 1, dataList);
        }
    }
}
