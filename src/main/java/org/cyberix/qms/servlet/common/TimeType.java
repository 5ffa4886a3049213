/*
 * Each constant holds a look-back window in milliseconds, and getByMaxInterval maps a stored
 * length back to its constant.
 */
package org.cyberix.qms.servlet.common;

/**
 * Тип интервала сбора данных.
 */
public enum TimeType {
    /**
     * Up to LAST_DAY the product is int arithmetic and fits: 1000*60*60*24 = 86,400,000.
     */
    LAST_10_MIN         ( 1000 * 60 * 10 ),
    LAST_15_MIN         ( 1000 * 60 * 15 ),
    LAST_20_MIN         ( 1000 * 60 * 20 ),
    LAST_30_MIN         ( 1000 * 60 * 30 ),
    LAST_HOUR           ( 1000 * 60 * 60 ),
    LAST_HOUR_AND_HALF  ( 1000 * 60 * 90 ),
    LAST_2_HOURS        ( 1000 * 60 * 60 * 2 ),
    LAST_3_HOURS        ( 1000 * 60 * 60 * 3 ),
    LAST_4_HOURS        ( 1000 * 60 * 60 * 4 ),
    LAST_5_HOURS        ( 1000 * 60 * 60 * 5 ),
    LAST_6_HOURS        ( 1000 * 60 * 60 * 6 ),
    LAST_8_HOURS        ( 1000 * 60 * 60 * 8 ),
    LAST_DAY            ( 1000 * 60 * 60 * 24 ),
    /**
     * From here a long literal starts the product. A 31-day month is 2,678,400,000 ms, which is
     * above Integer.MAX_VALUE, so int arithmetic would overflow.
     */
    LAST_2_DAYS         ( 1000l * 60 * 60 * 24 * 2 ),
    LAST_4_DAYS         ( 1000l * 60 * 60 * 24 * 4 ),
    LAST_WEEK           ( 1000l * 60 * 60 * 24 * 7 ),
    LAST_MONTH          ( 1000l * 60 * 60 * 24 * 31 ),
    LAST_2_WEEKS        ( 1000l * 60 * 60 * 24 * 14 ),
    LAST_3_MONTHS       ( 1000l * 60 * 60 * 24 * 31 * 3 ),
    LAST_6_MONTHS       ( 1000l * 60 * 60 * 24 * 31 * 6 ),
    ALL_TIME            ( 1000l * 60 * 60 * 24 * 31 * 6 * 2 );

    private long maxInterval;

    TimeType(long timeLong) {
        this.maxInterval = timeLong;
    }

    public long getMaxInterval() {
        return maxInterval;
    }

    /**
     * Matches exactly, in declaration order. Any other value, for example 3,600,001, falls back to
     * LAST_HOUR.
     */
    public static TimeType getByMaxInterval(long maxInterval) {
        for (TimeType timeType : values())
            if (timeType.getMaxInterval() == maxInterval)
                return timeType;
        return LAST_HOUR;
    }
}
