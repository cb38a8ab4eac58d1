/*
 * Compares calendar days and formats a time or a date in the user's locale and 12/24-hour setting,
 * rendered in the zone the caller passes.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static boolean isSameDay(Date first, Date second) {
        // Compares year and day of year, so 23:59 and 00:01 the next day are different days. Both
        // dates use the default time zone, so the answer can change when the device zone changes.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        // A new formatter on each call, because setTimeZone changes the formatter's state.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
