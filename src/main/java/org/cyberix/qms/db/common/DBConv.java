package org.cyberix.qms.db.common;

import java.util.Date;

public class DBConv {
    /**
     * Formats as "yyyy-MM-dd HH:mm:ss", or the literal NULL for null. getYear() counts from 1900,
     * so 114 becomes 2014.
     */
    public static String DateToString(Date value) {
        String S = "NULL";

        if (value != null) {
            int year = value.getYear();
            if (year < 1900)
                year += 1900;
            S = String.format("%04d-%02d-%02d %02d:%02d:%02d", year,
                    value.getMonth() + 1, value.getDate(), value.getHours(),
                    value.getMinutes(), value.getSeconds());
        }

        return S;
    }

    @SuppressWarnings("deprecation")
    public static int DateGetYY(Date dt) {
        int year = 0;
        if (dt != null) {
            year = dt.getYear();
            while (year >= 100)
                year -= 100;
        }
        return year;
    }

    /**
     * Null or non-numeric input gives 0, so a real 0 cannot be told apart from a parse failure.
     */
    public static int StringToInt(String S) {
        int res;
        try {
            res = Integer.parseInt(S);
        } catch (NumberFormatException e) {
            res = 0;
        }
        return res;
    }

    /**
     * Only parse failures become 0; indexes beyond the string's length still throw.
     */
    public static int SubstringToInt(String S, int begin, int end) {
        int res;
        try {
            String s_val = S.substring(begin, end);
            res = Integer.parseInt(s_val);
        } catch (NumberFormatException e) {
            res = 0;
        }
        return res;
    }

    /**
     * Reads "dd.MM.yyyy HH:mm:ss" by fixed positions and does not check the separators. It starts
     * from the current time, so milliseconds keep their current value.
     */
    public static Date StringToDate(String S) {
        int day = SubstringToInt(S, 0, 2);
        // Date months are zero-based.
        int month = SubstringToInt(S, 3, 5) - 1;
        int year = SubstringToInt(S, 6, 10);

        int hrs = SubstringToInt(S, 11, 13);
        int mins = SubstringToInt(S, 14, 16);
        int secs = SubstringToInt(S, 17, 19);
        Date dt = new Date();
        // The day goes last, from the first of the month, so it cannot overflow into the next
        // month while the current one is shorter. Date years count from 1900.
        dt.setDate(1);
        dt.setMonth(month);
        dt.setYear(year - 1900);
        dt.setDate(day);
        dt.setHours(hrs);
        dt.setMinutes(mins);
        dt.setSeconds(secs);
        return dt;
    }

    /**
     * Ids of zero or less map to NULL.
     */
    public static String IDToSql(long value) {
        String S = "NULL";
        if (value > 0) S = Long.toString(value);
        return S;
    }

    public static String StrToSql(String value) {
        String S = "NULL";
        if (value != null) S = value;
        return S;
    }

}
