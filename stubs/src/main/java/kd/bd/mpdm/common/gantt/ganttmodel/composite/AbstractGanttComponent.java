/*
 * Stand-in for the sibling module: a node of the row tree a Gantt build makes, holding the row's
 * record, whether the row is a task (a bar row of the lowest level) and the child rows.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractGanttComponent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject dynobj;
    private final boolean task;
    private final List<AbstractGanttComponent> ganttChildComponent = new ArrayList<>();

    protected AbstractGanttComponent(DynamicObject dynobj, boolean task) {
        this.dynobj = dynobj;
        this.task = task;
    }

    public DynamicObject getDynobj() {
        return dynobj;
    }

    public boolean isTask() {
        return task;
    }

    public List<AbstractGanttComponent> getGanttChildComponent() {
        return ganttChildComponent;
    }

    public void addGanttChildComponent(AbstractGanttComponent child) {
        ganttChildComponent.add(child);
    }
}
