package org.cyberix.qms.tools;

import java.util.Calendar;
import java.util.Date;

/**
 * Даты относительно текущего времени сервера
 */
public class CalendarTools {

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * A negative count gives a date in the future.
     */
    public static Date getDateSeveralDaysAgo(int days) {
        return shift(Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getDateSeveralHoursAgo(int hours) {
        return shift(Calendar.HOUR_OF_DAY, -hours);
    }

    public static Date getDateSeveralMonthsAgo(int months) {
        return shift(Calendar.MONTH, -months);
    }

    /**
     * The date cut to the start of its minute.
     */
    public static Date getMinuteFrom(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The date cut to the start of its day.
     */
    public static Date getDayFrom(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getMinuteFrom(date));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    /**
     * 1 January of the year, 00:00:00.
     */
    public static Date getYear(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    private static Date shift(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
