/*
 * Date arithmetic in whole seconds; each call returns a new Date.
 */
package kd.pmc.pmts.common.util;

import java.util.Date;

public class DateUtil {

    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date reduceSecond(Date date, long seconds) {
        return new Date(date.getTime() - seconds * 1000L);
    }
}
