/*
 * One working period of a resource: its begin and end dates, as ResourceCalHelper.calMultiPeriod
 * gives them (both at midnight, the end day included).
 */
package kd.pmc.fmm.business.pojo;

import java.util.Date;

public class PeriodOp {
    private final Date beginDate;
    private final Date endDate;

    public PeriodOp(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
