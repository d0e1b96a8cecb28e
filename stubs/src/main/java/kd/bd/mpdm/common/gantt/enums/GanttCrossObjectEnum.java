/*
 * Stand-in for the sibling module: the kinds of object a Gantt bar stands for, by value.
 */
package kd.bd.mpdm.common.gantt.enums;

public enum GanttCrossObjectEnum {
    TASK("task"),
    LANDMARKS("landmarks");

    private final String value;

    GanttCrossObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
