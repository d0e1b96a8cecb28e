/*
 * Stand-in for the sibling module: one bar of a Gantt row, a fastjson bean. The bar's record
 * (objId, metaKey, taskId "a_b_c_<segment entry id>"), its kind (crossObj, crossType), its times in
 * epoch milliseconds and the record fields they are bound to, whether it is a segment bar and which
 * of its ends was pulled, and how the page may handle it.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

public class GanttTaskModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String objId;
    private String crossObj;
    private String crossType;
    private String metaKey;
    private String taskId;
    private String taskEntryId;
    private String taskSubEntryId;
    private String starttimeToField;
    private String endtimeToField;
    private Long startDate;
    private Long endDate;
    private boolean subcross;
    private boolean leftLine;
    private boolean rightLine;
    private boolean adjustable = true;
    private boolean draggable = true;
    private boolean leftDrag = true;
    private boolean showPercent;
    private Long planDateTimeStamp;
    private String innerDesc;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(String taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public String getTaskSubEntryId() {
        return taskSubEntryId;
    }

    public void setTaskSubEntryId(String taskSubEntryId) {
        this.taskSubEntryId = taskSubEntryId;
    }

    public String getStarttimeToField() {
        return starttimeToField;
    }

    public void setStarttimeToField(String starttimeToField) {
        this.starttimeToField = starttimeToField;
    }

    public String getEndtimeToField() {
        return endtimeToField;
    }

    public void setEndtimeToField(String endtimeToField) {
        this.endtimeToField = endtimeToField;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public boolean isSubcross() {
        return subcross;
    }

    public void setSubcross(boolean subcross) {
        this.subcross = subcross;
    }

    public boolean isLeftLine() {
        return leftLine;
    }

    public void setLeftLine(boolean leftLine) {
        this.leftLine = leftLine;
    }

    public boolean isRightLine() {
        return rightLine;
    }

    public void setRightLine(boolean rightLine) {
        this.rightLine = rightLine;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isLeftDrag() {
        return leftDrag;
    }

    public void setLeftDrag(boolean leftDrag) {
        this.leftDrag = leftDrag;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public Long getPlanDateTimeStamp() {
        return planDateTimeStamp;
    }

    public void setPlanDateTimeStamp(Long planDateTimeStamp) {
        this.planDateTimeStamp = planDateTimeStamp;
    }

    public String getInnerDesc() {
        return innerDesc;
    }

    public void setInnerDesc(String innerDesc) {
        this.innerDesc = innerDesc;
    }
}
