/*
 * A task (or a segment of one) in the scheduling graph: its id, times in epoch milliseconds (0 when
 * unset), planned days and their milliseconds, calendar, segments, successor links and, for the
 * cycle check, its child nodes. Nodes compare by identity; toString gives the name (the task number).
 */
package kd.pmc.pmts.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskNode {
    private final String name;
    /**
     * Boxed, so it stays null until setNodeid is called.
     */
    private Long nodeid;
    /**
     * starttime and endtime are 0 when unset; the Date setters also map null to 0.
     */
    private long starttime;
    private long endtime;
    private long plantime;
    private BigDecimal planDay;
    /**
     * 0 until setCalendarId is called.
     */
    private long calendarId;
    /**
     * Unlike the two lists below, this list is not created with the node, so it stays null until
     * setSubTaskList is called and callers must check for that.
     */
    private List<TaskNode> subTaskList;
    /**
     * Created empty with the node and never replaced. Links are added through the list that
     * getTaskPostEntries returns, as there is no setter.
     */
    private final List<TaskPostEntry> taskPostEntries = new ArrayList<>();
    /**
     * Grows through addChild or through the list returned by getChildnodes, which is this same
     * list.
     */
    private final List<TaskNode> childnodes = new ArrayList<>();

    public TaskNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Long getNodeid() {
        return nodeid;
    }

    public void setNodeid(Long nodeid) {
        this.nodeid = nodeid;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    /**
     * A null date stores 0, the same as a time that was never set.
     */
    public void setStarttime(Date starttime) {
        this.starttime = starttime == null ? 0L : starttime.getTime();
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime == null ? 0L : endtime.getTime();
    }

    public long getPlantime() {
        return plantime;
    }

    public void setPlantime(long plantime) {
        this.plantime = plantime;
    }

    public BigDecimal getPlanDay() {
        return planDay;
    }

    public void setPlanDay(BigDecimal planDay) {
        this.planDay = planDay;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public List<TaskNode> getSubTaskList() {
        return subTaskList;
    }

    public void setSubTaskList(List<TaskNode> subTaskList) {
        this.subTaskList = subTaskList;
    }

    public List<TaskPostEntry> getTaskPostEntries() {
        return taskPostEntries;
    }

    public List<TaskNode> getChildnodes() {
        return childnodes;
    }

    public void addChild(TaskNode child) {
        childnodes.add(child);
    }

    /**
     * Returns only the name, so any message or log text built from a node, or from a list of
     * nodes, shows the task numbers.
     */
    @Override
    public String toString() {
        return name;
    }
}
