/*
 * The plan window of one template node laid out on a calendar: begin, finish and length in the
 * node's time unit.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.util.Date;

public class TimeResult {
    private Date beginDate;
    private Date finishDate;
    private BigDecimal days;

    public TimeResult() {
    }

    public TimeResult(Date beginDate, Date finishDate, BigDecimal days) {
        this.beginDate = beginDate;
        this.finishDate = finishDate;
        this.days = days;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public BigDecimal getDays() {
        return days;
    }
}
