package org.cyberix.qms.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.cyberix.qms.common.CommonCons;

public class TimeTools {

	/**
	 * Parses "dd.MM.yyyy HH:mm:ss" strictly, so out-of-range fields such as "32.01.2014 10:00:00"
	 * throw ParseException instead of rolling over. A new formatter is built per call because
	 * SimpleDateFormat holds mutable state.
	 */
	public static Date getDateFromString(String timeStr) throws ParseException{
		if(timeStr == null){
			throw new NullPointerException("Argument timeStr is null \t");
		}
		SimpleDateFormat ruFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		ruFormat.setLenient(false);
		return ruFormat.parse(timeStr);
	}

    /**
     * Parse string date using @dateFormat
     *
     * @param timeStr    string date
     * @param dateFormat format
     * @return Date
     * @throws ParseException if timeStr cannot be parsed with dateFormat
     */
    public static Date parseDate(String timeStr, SimpleDateFormat dateFormat) throws ParseException {
        if (timeStr == null) {
            throw new NullPointerException("Argument timeStr is null \t");
        }

        if (dateFormat == null) {
            throw new NullPointerException(String.format(CommonCons.NULL_EXC, "dateFormat"));
        }

        // This switches the caller's own formatter to strict mode, and it stays strict after this
        // call returns.
        if (dateFormat.isLenient()) {
            dateFormat.setLenient(false);
        }

        return dateFormat.parse(timeStr);
    }

    public static String dateToSqlString(Date date) {

        if (date == null) {
            throw new NullPointerException("Argument date is null \t");
        }

        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sqlFormat.format(date);

    }

    public static String formatDate(Date date, SimpleDateFormat format) {

        if (date == null) {
            throw new NullPointerException("Argument date is null \t");
        }

        if (format == null) {
            throw new NullPointerException("Argument dateFormat is null \t");
        }

        return format.format(date);

    }

    public static String dateToRuString(Date date) {

        if (date == null) {
            throw new NullPointerException("Argument date is null \t");
        }

        SimpleDateFormat ruFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return ruFormat.format(date);

    }

    /**
     * Both ends are rounded to the nearest minute first. The result starts at the earlier rounded
     * end, steps one minute at a time and excludes the later one. For example, 10:00:40 to 10:03:10
     * (or 10:03:10 to 10:00:40) rounds to 10:01 and 10:03 and yields 10:01 and 10:02.
     */
    public static Date[] getMinutesBetweenDates(Date time_start, Date time_end) {
        time_start = roundDateOnMinute(time_start);
        time_end = roundDateOnMinute(time_end);

        if (time_start.before(CalendarTools.getYear(2013))
                || time_end.before(CalendarTools.getYear(2013))) {
            return new Date[0];
        }

        if (time_start.equals(time_end)) {
            return new Date[]{time_start};
        }

        long difference;
        if (time_end.after(time_start)) {
            difference = time_end.getTime() - time_start.getTime();
        } else {
            difference = time_start.getTime() - time_end.getTime();
        }

        int minutesCount = (int) (Math.abs(difference) / (1000 * 60));

        // 43200 is 30 * 24 * 60, so spans longer than 30 days give an empty array.
        if (minutesCount > 43200 || minutesCount < 0) {
            return new Date[0];
        }

        Date[] dates = new Date[minutesCount];
        for (int i = 0; i < minutesCount; i++) {
            // The 1000L makes the offset long. With i at most 43200, i * 60 stays well within int.
            dates[i] = new Date(Math.min(time_start.getTime(), time_end.getTime()) + i * 60 * 1000L);
        }


        return dates;
    }

    /**
     * Rounds half up on seconds, so 10:00:30 becomes 10:01:00 and 10:00:29 becomes 10:00:00.
     * Milliseconds are cleared. The default time zone is used, and a carry can roll over
     * into the hour or day. Null input gives null.
     */
    public static Date roundDateOnMinute(Date roundDate) {
        if (roundDate == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(roundDate);
        int seconds = calendar.get(Calendar.SECOND);
        if (seconds >= 30) {
            calendar.add(Calendar.MINUTE, 1);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Получить разницу между датами в часах
     *
     * @param dateFrom первая дата
     * @param dateTo   вторая дата
     * @return разница в часах
     */
    public static int getDiffInHours(Date dateFrom, Date dateTo) {
        if (dateFrom == null) {
            throw new IllegalArgumentException("Illegal argument dateFrom");
        }

        if (dateTo == null) {
            throw new IllegalArgumentException("Illegal argument dateTo");
        }

        // Integer division truncates toward zero. 90 minutes gives 1, minus 90 minutes gives -1.
        long timeDiff = dateTo.getTime() - dateFrom.getTime();
        long oneHour = (long) 60 * 60 * 1000;
        return (int) (timeDiff / oneHour);
    }

    /**
     * Получить разницу между датами в днях
     *
     * @param dateFrom первая дата
     * @param dateTo   вторая дата
     * @return разница в днях
     */
    public static int getDiffInDays(Date dateFrom, Date dateTo) {
        if (dateFrom == null) {
            throw new IllegalArgumentException("Illegal argument dateFrom");
        }

        if (dateTo == null) {
            throw new IllegalArgumentException("Illegal argument dateTo");
        }

        long timeDiff = dateTo.getTime() - dateFrom.getTime();
        // A day is a fixed 24 hours here, whatever the calendar or clock shifts.
        long oneDay = (long) 24 * 60 * 60 * 1000;
        return (int) (timeDiff / oneDay);
    }

    /**
     * Получить разницу между датами в секундах
     *
     * @param dateFrom первая дата
     * @param dateTo   вторая дата
     * @return разница в секундах
     */
    public static int getDiffInSeconds(Date dateFrom, Date dateTo) {
        if (dateFrom == null) {
            throw new IllegalArgumentException("Illegal argument dateFrom");
        }

        if (dateTo == null) {
            throw new IllegalArgumentException("Illegal argument dateTo");
        }

        long timeDiff = dateTo.getTime() - dateFrom.getTime();
        return (int) (timeDiff / 1000);
    }


    public static int getDiffInMinutes(Date timeStart, Date timeEnd) {

        if (timeStart == null) {
            throw new NullPointerException("Argument timeStart is null\t");
        }
        if (timeEnd == null) {
            throw new NullPointerException("Argument timeEnd is null\t");
        }
        if (timeStart.after(timeEnd)) {
            throw new IllegalArgumentException("Illegal arguments! timeStart(" + timeStart.toString() + ") after timeEnd(" + timeEnd.toString() + ")\t");
        }

        // A partial minute counts as a full one: 61 seconds gives 2, and equal dates give 0.
        long timeDiff = timeEnd.getTime() - timeStart.getTime();

        int diffInMinutes = (int) (timeDiff / (60 * 1000));
        /* неполная минута считается целой */
        if (timeDiff % (60 * 1000) != 0) {
            diffInMinutes = diffInMinutes + 1;
        }

        return diffInMinutes;
    }

}
