/*
 * Date helpers that round a time to the nearest whole minute, expand a time range into one Date
 * per minute, and format the current date or time as text. getMinutesBetweenDates relies on
 * roundDateOnMinute, so both ends fall on minute boundaries before the span is counted.
 */
package org.cyberix.qms.servlet.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QmsDate {

    /**
     * Returns null only when both arguments are null; a single date, or two ends that round to the
     * same minute, gives a one-element array. Otherwise the ends may come in either order. For
     * example, 10:00:10 and 10:02:40 round to 10:00 and 10:03 and yield four entries, 10:00
     * through 10:03.
     */
    public static Date[] getMinutesBetweenDates(Date time_start, Date time_end) {
        time_start = roundDateOnMinute(time_start);
        time_end = roundDateOnMinute(time_end);

        Date[] dates_and_minutes = null;

        if (time_start != null || time_end != null) {
            if (time_start == null) {
                dates_and_minutes = new Date[1];
                dates_and_minutes[0] = time_end;
            } else if (time_end == null) {
                dates_and_minutes = new Date[1];
                dates_and_minutes[0] = time_start;
            } else if (time_start.equals(time_end)) {
                dates_and_minutes = new Date[1];
                dates_and_minutes[0] = time_start;
            } else {
                long difference = time_end.after(time_start) ? time_end.getTime() - time_start.getTime() : time_start.getTime() - time_end.getTime();
                // The division is exact, since both ends are already whole minutes.
                int minutes_count = (int) (difference / 60000);

                dates_and_minutes = new Date[minutes_count + 1];

                for (int i = 0; i <= minutes_count; i++) {
                    // Counting starts from the earlier end, so the array is ascending whatever the
                    // argument order. The 60000L literal keeps the multiplication in long
                    // arithmetic.
                    dates_and_minutes[i] = new Date(Math.min(time_start.getTime(), time_end.getTime()) + i * 60000L);
                }
            }
        }
        return dates_and_minutes;
    }

    protected static Date roundDateOnMinute(Date roundDate) {
        if (roundDate == null) {
            return null;
        }
        // A copy without milliseconds, so the caller's date is left as it is.
        roundDate = new Date(roundDate.getTime() / 1000 * 1000);

        // Rounds to the nearest minute in the default time zone through the deprecated Date
        // accessors. For example, 10:15:42 becomes 10:16:00 and 10:15:29 becomes 10:15:00, and a
        // minute pushed to 60 rolls over into the next hour.
        int seconds = roundDate.getSeconds();
        if (seconds >= 30) {
            roundDate.setMinutes(roundDate.getMinutes() + 1);
        }
        roundDate.setSeconds(0);
        return roundDate;
    }

    public static String returnDateWithoutTime() {
        // Formats the current moment in the default time zone as year, month and day separated by
        // dots, using a new formatter on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static String returnTimeWithoutDate() {
        // Formats the current moment as 24-hour hours, minutes and seconds, using a new formatter
        // on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }
}
