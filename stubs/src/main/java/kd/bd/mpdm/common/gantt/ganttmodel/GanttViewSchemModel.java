/*
 * Stand-in for the sibling module: the view scheme of a Gantt page, as far as the bars read it
 * (whether percent bars show their value) and how many Gantt charts share the page.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttViewSchemModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean showPercentValue = Boolean.TRUE;

    public Boolean getShowPercentValue() {
        return showPercentValue;
    }

    public void setShowPercentValue(Boolean showPercentValue) {
        this.showPercentValue = showPercentValue;
    }

    private int ganttNums;

    public int getGanttNums() {
        return ganttNums;
    }

    public void setGanttNums(int ganttNums) {
        this.ganttNums = ganttNums;
    }
}
