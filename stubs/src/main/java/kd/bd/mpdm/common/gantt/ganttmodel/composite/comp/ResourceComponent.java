/*
 * Stand-in for the sibling module: a row of a Gantt's resource tree (project, WBS or task row).
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bos.dataentity.entity.DynamicObject;

public class ResourceComponent extends AbstractGanttComponent {
    private static final long serialVersionUID = 1L;

    public ResourceComponent(DynamicObject dynobj, boolean task) {
        super(dynobj, task);
    }
}
