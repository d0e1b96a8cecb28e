/*
 * Stand-in for the sibling module: packages a build context into the model of the Gantt control
 * with the build it is given: page data and todo from the build, the view scheme from the context.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.builder;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;

public class GanttModelBuilder {
    private final AbstractGanttModelBuild build;

    public GanttModelBuilder(AbstractGanttModelBuild build) {
        this.build = build;
    }

    public GanttGlobalModel packaging(GanttBuildContext context) {
        GanttGlobalModel model = new GanttGlobalModel();
        model.setPageData(build.buildPageData(context));
        model.setTodo(build.buildTodo(context));
        model.setViewSchem(context.getSchemModel());
        return model;
    }
}
