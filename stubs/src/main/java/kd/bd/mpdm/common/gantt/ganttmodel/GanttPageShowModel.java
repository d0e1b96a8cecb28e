/*
 * Stand-in for the sibling module: a user's show settings of a Gantt page (whether bars skip
 * non-working days).
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttPageShowModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean exclusionDay;

    public boolean getExclusionDay() {
        return exclusionDay;
    }

    public void setExclusionDay(boolean exclusionDay) {
        this.exclusionDay = exclusionDay;
    }
}
