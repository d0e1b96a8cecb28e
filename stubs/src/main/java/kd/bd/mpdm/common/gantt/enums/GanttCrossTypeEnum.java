/*
 * Stand-in for the sibling module: the kinds of bar (cross) a Gantt row draws, by value.
 */
package kd.bd.mpdm.common.gantt.enums;

public enum GanttCrossTypeEnum {
    PLAN("plan"),
    ACTUAL("actual"),
    NEED("need"),
    PERCENT("percent");

    private final String value;

    GanttCrossTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
