/*
 * Date helpers shared by the formula code.
 */
package kd.mmc.fmm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateCommonUtils {

    /** The date and time to the second, as "yyyy-MM-dd HH:mm:ss"; a new format per call. */
    public static String formatLongDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
