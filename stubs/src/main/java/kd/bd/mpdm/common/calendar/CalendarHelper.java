/*
 * Stand-in for the sibling module: the day type of a date on a work calendar. The calendar is an
 * mpdm_calendar record in the store: startdate, enddate and the entry nonworkentry that lists its
 * non-working days (date, datetype "3" or "4"; "3" when not given). A listed day gives its type,
 * any other day "1", a working day.
 */
package kd.bd.mpdm.common.calendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class CalendarHelper {

    public static String getWorkDateType(long orgId, String calendarType, String status, long calendarId, Date date) {
        DynamicObject calendar = DataStore.load("mpdm_calendar", calendarId);
        if (calendar != null) {
            LocalDate day = localDate(date);
            for (DynamicObject row : calendar.getDynamicObjectCollection("nonworkentry")) {
                if (row.getDate("date") != null && day.equals(localDate(row.getDate("date")))) {
                    return row.getString("datetype") == null ? "3" : row.getString("datetype");
                }
            }
        }
        return "1";
    }

    private static LocalDate localDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
