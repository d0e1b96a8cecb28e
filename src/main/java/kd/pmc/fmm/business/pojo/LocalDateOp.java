/*
 * A day range in local date-time form, used by ResourceCalHelper.calMultiPeriod to sort and merge
 * the ranges of several rules before they become PeriodOp.
 */
package kd.pmc.fmm.business.pojo;

import java.time.LocalDateTime;

public class LocalDateOp {
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;

    public LocalDateOp(LocalDateTime startTime, LocalDateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }
}
