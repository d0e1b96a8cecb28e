/*
 * How a resource rule row (timebillentry.scheduletype) turns a bill's dates into a period: counted
 * from the start, counted back from the end, or the whole span between them.
 */
package kd.pmc.fmm.personplan.common.enums;

public enum PeriodCalEnum {
    //按开始时间计算
    CAL_BY_STARTTIME("1"),
    //按结束时间计算
    CAL_BY_ENDTIME("2"),
    //默认：开始到结束
    DEFAULT("3");

    private final String value;

    PeriodCalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
