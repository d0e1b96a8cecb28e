/*
 * Describes one scheduling rule: a type code, start and end adjustment periods, a duration, and
 * the start and end dates it applies to. The dates either come directly from the second
 * constructor or the setters, or are read by property name from a bill through setTimeByLabel,
 * using the labels given to the first constructor.
 */
package kd.pmc.fmm.business.pojo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleOp {
    //排程的内部对象 P为工作包,C为任务单，M为实际的生产订单，A为能力分配
    private String type = "C";
    //开始调整相对期间
    private int startAdjustPeriod = 0;
    //结束调整相对期间
    private int endAdjustPeriod = 0;
    //联动期间
    private int duration = 0;

    /**
     * Stay null after the label constructor until setTimeByLabel finds the labelled properties or
     * a setter is called.
     */
    private Date startTime;
    private Date endTime;

    private String startTimeLabel;
    private String endTimeLabel;
    /**
     * No constructor sets entityName, so it stays null until setEntityName is called.
     */
    private String entityName;

    public String getStartTimeLabel() {
        return startTimeLabel;
    }

    public void setStartTimeLabel(String startTimeLabel) {
        this.startTimeLabel = startTimeLabel;
    }

    public String getEndTimeLabel() {
        return endTimeLabel;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEndTimeLabel(String endTimeLabel) {
        this.endTimeLabel = endTimeLabel;
    }

    /**
     * Both constructors assign type and every numeric field, so the field initializers above never
     * survive construction; this constructor leaves both dates null.
     */
    public RuleOp(String type, int startAdjustPeriod, int endAdjustPeriod, int duration, String startTimeLabel, String endTimeLabel) {
        this.type = type;
        this.startAdjustPeriod = startAdjustPeriod;
        this.endAdjustPeriod = endAdjustPeriod;
        this.duration = duration;
        this.startTimeLabel = startTimeLabel;
        this.endTimeLabel = endTimeLabel;
    }

    public void setTimeByLabel(DynamicObject bill) {
        // Each date is replaced only when the bill has that property, so a label the bill lacks
        // leaves the earlier date in place.
        if (bill.containsProperty(startTimeLabel)) {
            setStartTime(bill.getDate(startTimeLabel));
        }
        if (bill.containsProperty(endTimeLabel)) {
            setEndTime(bill.getDate(endTimeLabel));
        }
    }

    public RuleOp(String type, int startAdjustPeriod, int endAdjustPeriod, int duration, Date startTime, Date endTime) {
        this.type = type;
        this.startAdjustPeriod = startAdjustPeriod;
        this.endAdjustPeriod = endAdjustPeriod;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStartAdjustPeriod() {
        return startAdjustPeriod;
    }

    public void setStartAdjustPeriod(int startAdjustPeriod) {
        this.startAdjustPeriod = startAdjustPeriod;
    }

    public int getEndAdjustPeriod() {
        return endAdjustPeriod;
    }

    public void setEndAdjustPeriod(int endAdjustPeriod) {
        this.endAdjustPeriod = endAdjustPeriod;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


}
