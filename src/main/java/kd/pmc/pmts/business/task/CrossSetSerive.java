/*
 * A routine that fills the start and end times (and the handling flags) of one Gantt bar from its
 * task; CrossSetServiceFactroy keeps one per bar type.
 */
package kd.pmc.pmts.business.task;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface CrossSetSerive {

    void setCrossData(DynamicObject work, GanttTaskModel ganttTaskModel, GanttBuildContext context);
}
