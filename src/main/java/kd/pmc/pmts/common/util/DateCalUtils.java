/*
 * Working-time arithmetic on a work calendar. A span of days (in the duration unit given, days when
 * it is null) is counted as time on working days only: a day whose type on the calendar is "3" or
 * "4" is skipped whole. Calendar id 0 counts plain calendar days. Day bounds are midnights in the
 * system default zone. A period between two times is the working time between them in the unit.
 */
package kd.pmc.pmts.common.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;

public class DateCalUtils {

    /**
     * 按日历计算结束时间：从开始时间起经过 days 个工作日后的时间，开始时间为空时返回空
     */
    public static Date calEndTimeByCalendar(Date start, BigDecimal days, DynamicObject unit, long calendarId, long createOrgId) {
        if (start == null || days == null) {
            return start;
        }
        return new Date(walk(start.getTime(), PmtsTaskValueHelper.getUnit(unit).multiply(days).longValue(), calendarId, createOrgId));
    }

    /**
     * 按日历计算开始时间：结束时间往前 days 个工作日的时间，结束时间为空时返回空
     */
    public static Date calStartTimeByCalendar(Date end, BigDecimal days, DynamicObject unit, long calendarId, long createOrgId) {
        if (end == null || days == null) {
            return end;
        }
        return new Date(walk(end.getTime(), -PmtsTaskValueHelper.getUnit(unit).multiply(days).longValue(), calendarId, createOrgId));
    }

    /**
     * 工作日返回原时间，否则返回其后第一个工作日的零点
     */
    public static Date judgeAndGetFirstWorkDate(Date date, long calendarId, long createOrgId) {
        if (calendarId == 0 || isWorkDay(date.getTime(), calendarId, createOrgId)) {
            return date;
        }
        long time = nextDay(date.getTime());
        while (!isWorkDay(time, calendarId, createOrgId)) {
            time = nextDay(time);
        }
        return new Date(time);
    }

    /**
     * 非工作日取日历的下一个工作时间，工作日返回原时间
     */
    public static Date getFirstWorkDate(Date date, long calendarId, long createOrgId) {
        return judgeAndGetFirstWorkDate(date, calendarId, createOrgId);
    }

    /**
     * 按日历计算开始、结束时间之间的工期（工作时间，按工时单位，空为天），结束早于开始时为负数
     */
    public static BigDecimal calPeriondByCalendar(Date start, Date end, DynamicObject unit, long calendarId, long createOrgId) {
        long from = Math.min(start.getTime(), end.getTime());
        long to = Math.max(start.getTime(), end.getTime());
        long span = 0;
        while (from < to) {
            long dayEnd = Math.min(nextDay(from), to);
            span += calendarId == 0 || isWorkDay(from, calendarId, createOrgId) ? dayEnd - from : 0;
            from = dayEnd;
        }
        BigDecimal period = new BigDecimal(span).divide(PmtsTaskValueHelper.getUnit(unit), 4, BigDecimal.ROUND_HALF_UP);
        return end.before(start) ? period.negate() : period;
    }

    // Moves time by span milliseconds of working time, forward when span is positive, back when negative.
    private static long walk(long time, long span, long calendarId, long createOrgId) {
        if (calendarId == 0) {
            return time + span;
        }
        long rest = Math.abs(span);
        while (rest > 0) {
            if (span > 0) {
                long dayEnd = nextDay(time);
                long step = isWorkDay(time, calendarId, createOrgId) ? Math.min(rest, dayEnd - time) : 0;
                time = step == 0 ? dayEnd : time + step;
                rest -= step;
            } else {
                long dayStart = startOfDay(time - 1);
                long step = isWorkDay(time - 1, calendarId, createOrgId) ? Math.min(rest, time - dayStart) : 0;
                time = step == 0 ? dayStart : time - step;
                rest -= step;
            }
        }
        return time;
    }

    private static boolean isWorkDay(long time, long calendarId, long createOrgId) {
        String dateType = CalendarHelper.getWorkDateType(createOrgId, "A", "C", calendarId, new Date(time));
        return !"3".equals(dateType) && !"4".equals(dateType);
    }

    private static LocalDate day(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static long startOfDay(long time) {
        return day(time).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static long nextDay(long time) {
        return day(time).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
