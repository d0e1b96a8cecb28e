/*
 * Stand-in for the sibling module: the steps of turning a Gantt build context into the model of
 * the control: its page data and its todo part.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

public abstract class AbstractGanttModelBuild {

    public abstract Map<String, Object> buildPageData(GanttBuildContext context);

    public abstract Map<String, Object> buildTodo(GanttBuildContext context);
}
