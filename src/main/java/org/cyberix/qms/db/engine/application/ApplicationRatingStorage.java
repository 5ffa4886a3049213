package org.cyberix.qms.db.engine.application;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBCons;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.logic.application.ApplicationRatingInfo;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Рейтинг приложений по периодам: таблицы applications_hour_rating,
 * applications_6hours_rating, applications_day_rating, applications_15days_rating
 * (app_id, count_time, sec_count).
 *
 * The hour job writes one row per application every hour; the aggregation jobs roll each table up
 * into the next one (hour -> 6 hours -> day -> 15 days) by summing the seconds of every
 * application. Members that differ only by table delegate to one private method taking the table
 * name.
 *
 * The job members (add, aggregate, clean) never throw, so a failed step does not stop the next
 * one: failures are logged and reported as a code or as null. The members used by the graph and
 * the servlet take a pooled connection and throw ServerCyberixException.
 */
public class ApplicationRatingStorage {

    /**
     * Column names of the rating tables, also used by ApplicationStorage.
     */
    public enum Field {
        app_id,
        count_time,
        sec_count
    }

    private static volatile ApplicationRatingStorage instance;

    /**
     * Double-checked locking, like the other storages of this package. getInstance declares
     * ServerCyberixException as they do; the rating tables themselves are checked at startup by
     * DBUtils.checkQmsMainTables.
     */
    public static ApplicationRatingStorage getInstance() throws ServerCyberixException {
        ApplicationRatingStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (ApplicationRatingStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApplicationRatingStorage();
                }
            }
        }
        return localInstance;
    }

    private ApplicationRatingStorage() {}

    // ------------------------------------------------------------------------------------------
    // Inserts (jobs)
    // ------------------------------------------------------------------------------------------

    /**
     * Запись часового рейтинга в applications_hour_rating.
     */
    public ResponseErrorCode addHourRating(Connection conn, List<ApplicationRatingInfo> ratings) {
        return add(conn, DBCons.HOUR_APPLICATION_RATING_TABLE, ratings);
    }

    /**
     * Запись 6-часового рейтинга в applications_6hours_rating.
     */
    public ResponseErrorCode add6HoursRating(Connection conn, List<ApplicationRatingInfo> ratings) {
        return add(conn, DBCons.SIX_HOURS_APPLICATION_RATING_TABLE, ratings);
    }

    /**
     * Запись суточного рейтинга в applications_day_rating.
     */
    public ResponseErrorCode addDayRating(Connection conn, List<ApplicationRatingInfo> ratings) {
        return add(conn, DBCons.DAY_APPLICATION_RATING_TABLE, ratings);
    }

    /**
     * Запись 15-суточного рейтинга в applications_15days_rating.
     */
    public ResponseErrorCode addHalfMonthRating(Connection conn, List<ApplicationRatingInfo> ratings) {
        return add(conn, DBCons.HALF_MONTH_APPLICATION_RATING_TABLE, ratings);
    }

    /**
     * One row per rating (app_id, count_time, sec_count), sent by DBUtils.insertRows. An empty
     * list writes nothing and gives NONE. A null list, a null element or a null countTime gives
     * INTERNAL before anything is written. An SQL error is logged and gives DB_COMMON; rows of
     * batches already sent stay written.
     */
    private ResponseErrorCode add(Connection conn, String table, List<ApplicationRatingInfo> ratings) {
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }
        if (ratings == null) {
            LogWriter.db.error("Rating list is null, table " + table);
            return ResponseErrorCode.INTERNAL;
        }
        for (ApplicationRatingInfo rating : ratings) {
            if (rating == null || rating.getCountTime() == null) {
                LogWriter.db.error("Illegal application rating, table " + table);
                return ResponseErrorCode.INTERNAL;
            }
        }

        String sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                table, Field.app_id, Field.count_time, Field.sec_count);

        return DBUtils.insertRows(conn, table, sql, ratings, (stat, rating) -> {
            stat.setLong(1, rating.getAppId());
            stat.setString(2, TimeTools.dateToSqlString(rating.getCountTime()));
            stat.setLong(3, rating.getSecCount());
        });
    }

    // ------------------------------------------------------------------------------------------
    // Cleanup (jobs)
    // ------------------------------------------------------------------------------------------

    /**
     * Удаление часового рейтинга старее before.
     */
    public ResponseErrorCode cleanHourRating(Connection conn, Date before) {
        return clean(conn, DBCons.HOUR_APPLICATION_RATING_TABLE, before);
    }

    /**
     * Удаление 6-часового рейтинга старее before.
     */
    public ResponseErrorCode clean6HoursStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.SIX_HOURS_APPLICATION_RATING_TABLE, before);
    }

    /**
     * Удаление суточного рейтинга старее before.
     */
    public ResponseErrorCode cleanDayStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.DAY_APPLICATION_RATING_TABLE, before);
    }

    /**
     * Удаление 15-суточного рейтинга старее before.
     */
    public ResponseErrorCode clean15DaysStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.HALF_MONTH_APPLICATION_RATING_TABLE, before);
    }

    /**
     * Deletes the rows with count_time strictly before the cutoff, see DBUtils.deleteOlderThan.
     */
    private ResponseErrorCode clean(Connection conn, String table, Date before) {
        return DBUtils.deleteOlderThan(conn, table, Field.count_time.toString(), before);
    }

    // ------------------------------------------------------------------------------------------
    // Aggregation (jobs)
    // ------------------------------------------------------------------------------------------

    /**
     * Суммарный рейтинг приложений из часовой таблицы за [from, to].
     * @return one rating per application with countTime = to; empty if there are no rows, null on
     * an error
     */
    public ArrayList<ApplicationRatingInfo> aggregateHourRating(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.HOUR_APPLICATION_RATING_TABLE, from, to);
    }

    /**
     * Суммарный рейтинг приложений из 6-часовой таблицы за [from, to].
     * @return one rating per application with countTime = to; empty if there are no rows, null on
     * an error
     */
    public ArrayList<ApplicationRatingInfo> aggregate6HoursStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.SIX_HOURS_APPLICATION_RATING_TABLE, from, to);
    }

    /**
     * Суммарный рейтинг приложений из суточной таблицы за [from, to].
     * @return one rating per application with countTime = to; empty if there are no rows, null on
     * an error
     */
    public ArrayList<ApplicationRatingInfo> aggregateDayStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.DAY_APPLICATION_RATING_TABLE, from, to);
    }

    /**
     * Sums sec_count per application over the rows with count_time in [from, to], both ends
     * included. Bad arguments and SQL errors are logged and give null, which the caller skips.
     */
    private ArrayList<ApplicationRatingInfo> aggregate(Connection conn, String table, Date from, Date to) {
        if (conn == null || from == null || to == null) {
            LogWriter.db.error("Illegal argument: connection, from or to is null, table " + table);
            return null;
        }

        String sql = String.format("SELECT %s, SUM(%s) FROM %s WHERE %s BETWEEN ? AND ? GROUP BY %s",
                Field.app_id, Field.sec_count, table, Field.count_time, Field.app_id);

        ArrayList<ApplicationRatingInfo> ratings = new ArrayList<ApplicationRatingInfo>();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, TimeTools.dateToSqlString(from));
            stat.setString(2, TimeTools.dateToSqlString(to));
            rs = stat.executeQuery();
            while (rs.next()) {
                ratings.add(new ApplicationRatingInfo(rs.getLong(1), to, rs.getLong(2)));
            }
            return ratings;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to aggregate ", table, ", sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Reads for the applications page and its graph (pooled connection)
    // ------------------------------------------------------------------------------------------

    /**
     * Сумма секунд всех приложений за период timeType до текущего момента.
     * Counts the rows with count_time after now - timeType.getMaxInterval(), the same window
     * ApplicationStorage.searchApplications uses for the rating of each application, so the
     * result is the denominator of the rating share.
     * @param timeType период
     * @param table таблица рейтинга
     * @return the sum, 0 if there are no rows
     * @throws ServerCyberixException no timeType, no connection or an SQL error
     */
    public Long getSumSecCountOnPeriod(TimeType timeType, String table) throws ServerCyberixException {
        if (timeType == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Illegal argument timeType\t");
        }
        Date since = new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval());
        String sql = String.format("SELECT SUM(%s) FROM %s WHERE %s > ?",
                Field.sec_count, table, Field.count_time);

        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, TimeTools.dateToSqlString(since));
            rs = stat.executeQuery();
            // SUM over no rows is NULL, and getLong reads it as 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            throw selectFailed(table, e);
        } finally {
            DBUtils.closeSql(stat, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }

    /**
     * Сумма секунд всех приложений по точкам времени за [start, end].
     * @param table таблица рейтинга
     * @param start начало периода
     * @param end конец периода
     * @return count_time -> SUM(sec_count) over all applications; keys are plain java.util.Date
     * values; empty, never null, if there are no rows
     * @throws ServerCyberixException no connection or an SQL error
     */
    public Map<Date, Long> getSumPointsValues(String table, Date start, Date end) throws ServerCyberixException {
        String sql = String.format("SELECT %s, SUM(%s) FROM %s WHERE %s BETWEEN ? AND ? GROUP BY %s",
                Field.count_time, Field.sec_count, table, Field.count_time, Field.count_time);

        Map<Date, Long> sumPoints = new HashMap<Date, Long>();
        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, TimeTools.dateToSqlString(start));
            stat.setString(2, TimeTools.dateToSqlString(end));
            rs = stat.executeQuery();
            while (rs.next()) {
                // Plain Date keys: Date.equals compares the time only, so lookups work with any
                // Date of the same instant (a Timestamp key would only equal other Timestamps).
                sumPoints.put(DBUtils.toDate(rs.getTimestamp(1)), rs.getLong(2));
            }
        } catch (SQLException e) {
            throw selectFailed(table, e);
        } finally {
            DBUtils.closeSql(stat, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        return sumPoints;
    }

    /**
     * Доля каждого приложения из ТОП-10 в общей сумме секунд по точкам времени за [start, end].
     * One TimeSeries per application id, keyed by the id as text (e.g. "12") and created in the
     * order of top10AppIds. Each point is the application's seconds at count_time divided by
     * sumPoints at the same count_time, a fraction between 0 and 1. Points whose total is missing
     * or not positive are left out.
     * @param table таблица рейтинга
     * @param start начало периода
     * @param end конец периода
     * @param top10AppIds идентификаторы приложений
     * @param sumPoints сумма секунд по точкам времени (getSumPointsValues)
     * @return the collection, never null; empty if top10AppIds is empty
     * @throws ServerCyberixException no connection or an SQL error
     */
    public TimeSeriesCollection getRatingCollection(String table, Date start, Date end,
                                                    List<Long> top10AppIds, Map<Date, Long> sumPoints)
            throws ServerCyberixException {
        TimeSeriesCollection collection = new TimeSeriesCollection();
        StringBuilder placeholders = new StringBuilder();
        for (Long appId : top10AppIds) {
            String key = String.valueOf(appId);
            if (collection.getSeries(key) == null) {
                collection.addSeries(new TimeSeries(key));
            }
            placeholders.append(placeholders.length() > 0 ? ",?" : "?");
        }
        if (top10AppIds.isEmpty()) {
            return collection;
        }
        // Grouped like getSumPointsValues, so rows of one application at one count_time are added
        // up the same way as in the total.
        String sql = String.format(
                "SELECT %s, %s, SUM(%s) FROM %s WHERE %s BETWEEN ? AND ? AND %s IN (%s) GROUP BY %s, %s",
                Field.count_time, Field.app_id, Field.sec_count, table,
                Field.count_time, Field.app_id, placeholders, Field.count_time, Field.app_id);

        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            int index = 1;
            stat.setString(index++, TimeTools.dateToSqlString(start));
            stat.setString(index++, TimeTools.dateToSqlString(end));
            for (Long appId : top10AppIds) {
                stat.setLong(index++, appId);
            }
            rs = stat.executeQuery();
            while (rs.next()) {
                Date point = DBUtils.toDate(rs.getTimestamp(1));
                TimeSeries series = collection.getSeries(String.valueOf(rs.getLong(2)));
                Long total = sumPoints.get(point);
                if (series == null || total == null || total <= 0) {
                    continue;
                }
                series.addOrUpdate(new Second(point, TimeZone.getDefault(), Locale.getDefault()),
                        (double) rs.getLong(3) / total);
            }
        } catch (SQLException e) {
            throw selectFailed(table, e);
        } finally {
            DBUtils.closeSql(stat, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        return collection;
    }

    private static ServerCyberixException selectFailed(String table, SQLException e) {
        return new ServerCyberixException(e,
                Convert.concatObj("Failed to select from ", table, ", ex = ", e.getMessage()));
    }
}
