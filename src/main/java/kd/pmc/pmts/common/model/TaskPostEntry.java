/*
 * A successor link of a task node: the successor, the relation ("1" finish-start, "2"
 * finish-finish, "3" start-start, "4" start-finish) and the delay, both in days and in
 * milliseconds.
 */
package kd.pmc.pmts.common.model;

import java.math.BigDecimal;

public class TaskPostEntry {
    private final TaskNode taskNode;
    private String relative;
    private long delaytime;
    private BigDecimal delay = BigDecimal.ZERO;

    public TaskPostEntry(TaskNode taskNode) {
        this.taskNode = taskNode;
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }

    public String getRelative() {
        return relative;
    }

    public void setRelative(String relative) {
        this.relative = relative;
    }

    public long getDelaytime() {
        return delaytime;
    }

    public void setDelaytime(long delaytime) {
        this.delaytime = delaytime;
    }

    public BigDecimal getDelay() {
        return delay;
    }

    public void setDelay(BigDecimal delay) {
        this.delay = delay;
    }
}
