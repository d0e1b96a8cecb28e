/*
 * The calendar facts of a project that scheduling needs: the calendar, the creating org, the
 * calendar the delays are counted on (pmpd_project.calendargroup: "1" predecessor, "2" successor,
 * "4" project, else none) and the calendar's valid range in epoch milliseconds, read from its
 * mpdm_calendar record when the calendar is set (0 when it has no start and end date).
 */
package kd.pmc.pmts.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectCalInfo {
    private long calendarId;
    private long createOrgId;
    private String delayCalendarType;
    private long minTime;
    private long maxTime;

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
        DynamicObject calendar = QueryServiceHelper.queryOne("mpdm_calendar", "startdate, enddate",
                new QFilter[]{new QFilter("id", "=", calendarId)});
        boolean ranged = calendar != null && calendar.getDate("startdate") != null && calendar.getDate("enddate") != null;
        minTime = ranged ? calendar.getDate("startdate").getTime() : 0L;
        maxTime = ranged ? calendar.getDate("enddate").getTime() : 0L;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getDelayCalendarType() {
        return delayCalendarType;
    }

    public void setDelayCalendarType(String delayCalendarType) {
        this.delayCalendarType = delayCalendarType;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }
}
