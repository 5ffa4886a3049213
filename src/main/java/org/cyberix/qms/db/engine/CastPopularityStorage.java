package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.common.CastPopularityField;
import org.cyberix.qms.db.logic.CastPopularity;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;

/**
 * Статистика популярности трансляций: cast_popularity (10 минут) и агрегаты cast_hour_popularity,
 * cast_4_hours_popularity, cast_day_popularity, cast_4_days_popularity, cast_week_popularity.
 * Columns: id, count_time, cast_id, protocol_type, sec_count (CastPopularityField).
 * <p/>
 * Each aggregate job sums the table one level down over [from, to], writes the sums with
 * count_time = its run time and deletes its own rows older than a cutoff.
 * Eager singleton; the class keeps no per-call state.
 */
public class CastPopularityStorage {

    private static CastPopularityStorage ourInstance = new CastPopularityStorage();

    public static CastPopularityStorage getInstance() {
        return ourInstance;
    }

    private CastPopularityStorage() {
    }

    // ---------------------------------------------------------------- add

    /**
     * Запись 10-минутной статистики (cast_popularity) с count_time = countTime.
     */
    public ResponseErrorCode add10MinStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.CAST_POPULARITY_TABLE_NAME, statistic, countTime);
    }

    /**
     * Запись часовой статистики (cast_hour_popularity) с count_time = countTime.
     */
    public ResponseErrorCode addHourStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.HOUR_CAST_POPULARITY_TABLE, statistic, countTime);
    }

    /**
     * Запись 4-часовой статистики (cast_4_hours_popularity) с count_time = countTime.
     */
    public ResponseErrorCode add4HoursStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.FOUR_HOURS_CAST_POPULARITY_TABLE, statistic, countTime);
    }

    /**
     * Запись суточной статистики (cast_day_popularity) с count_time = countTime.
     */
    public ResponseErrorCode addDayStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.DAY_CAST_POPULARITY_TABLE, statistic, countTime);
    }

    /**
     * Запись 4-суточной статистики (cast_4_days_popularity) с count_time = countTime.
     */
    public ResponseErrorCode add4DaysStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.FOUR_DAYS_CAST_POPULARITY_TABLE, statistic, countTime);
    }

    /**
     * Запись недельной статистики (cast_week_popularity) с count_time = countTime.
     */
    public ResponseErrorCode addWeekStatistic(Connection conn, ArrayList<CastPopularity> statistic, Date countTime) {
        return addStatistic(conn, DBCons.WEEK_CAST_POPULARITY_TABLE, statistic, countTime);
    }

    // ---------------------------------------------------------------- aggregate

    /**
     * Суммы cast_popularity за [from, to] по трансляциям.
     */
    public ArrayList<CastPopularity> aggregate10MinsStatistic(Connection conn, Date from, Date to) {
        return aggregateStatistic(conn, DBCons.CAST_POPULARITY_TABLE_NAME, from, to);
    }

    /**
     * Суммы cast_hour_popularity за [from, to] по трансляциям.
     */
    public ArrayList<CastPopularity> aggregateHourStatistic(Connection conn, Date from, Date to) {
        return aggregateStatistic(conn, DBCons.HOUR_CAST_POPULARITY_TABLE, from, to);
    }

    /**
     * Суммы cast_4_hours_popularity за [from, to] по трансляциям.
     */
    public ArrayList<CastPopularity> aggregate4HoursStatistic(Connection conn, Date from, Date to) {
        return aggregateStatistic(conn, DBCons.FOUR_HOURS_CAST_POPULARITY_TABLE, from, to);
    }

    /**
     * Суммы cast_day_popularity за [from, to] по трансляциям.
     */
    public ArrayList<CastPopularity> aggregateDayStatistic(Connection conn, Date from, Date to) {
        return aggregateStatistic(conn, DBCons.DAY_CAST_POPULARITY_TABLE, from, to);
    }

    /**
     * Суммы cast_4_days_popularity за [from, to] по трансляциям.
     */
    public ArrayList<CastPopularity> aggregate4DaysStatistic(Connection conn, Date from, Date to) {
        return aggregateStatistic(conn, DBCons.FOUR_DAYS_CAST_POPULARITY_TABLE, from, to);
    }

    // ---------------------------------------------------------------- clean

    /**
     * Удаление из cast_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode cleanCastStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.CAST_POPULARITY_TABLE_NAME, before);
    }

    /**
     * Удаление из cast_hour_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode cleanHourStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.HOUR_CAST_POPULARITY_TABLE, before);
    }

    /**
     * Удаление из cast_4_hours_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode clean4HoursStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.FOUR_HOURS_CAST_POPULARITY_TABLE, before);
    }

    /**
     * Удаление из cast_day_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode cleanDayStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.DAY_CAST_POPULARITY_TABLE, before);
    }

    /**
     * Удаление из cast_4_days_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode clean4DaysStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.FOUR_DAYS_CAST_POPULARITY_TABLE, before);
    }

    /**
     * Удаление из cast_week_popularity строк с count_time раньше before.
     */
    public ResponseErrorCode cleanWeekStatistic(Connection conn, Date before) {
        return cleanStatistic(conn, DBCons.WEEK_CAST_POPULARITY_TABLE, before);
    }

    // ---------------------------------------------------------------- sum

    /**
     * Сумма секунд просмотра всех трансляций протокола в таблице tableName за период
     * [now - timeType.getMaxInterval(), now]; знаменатель рейтинга трансляций.
     *
     * @param conn         соединение с БД
     * @param timeType     период
     * @param tableName    таблица популярности (cast_*popularity)
     * @param protocolType протокол
     * @return сумма (0, если строк нет), или null при ошибке запроса
     * @throws ServerCyberixException при неверных аргументах
     */
    public Long getSumSecCountOnPeriod(Connection conn, TimeType timeType, String tableName,
                                       ProtocolType protocolType) throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        if (timeType == null || protocolType == null) {
            throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal argument timeType or protocolType\t");
        }

        Date timeEnd = CalendarTools.getCurrentDate();
        Date timeStart = new Date(timeEnd.getTime() - timeType.getMaxInterval());

        String sql = String.format("SELECT SUM(%s) FROM %s WHERE %s = ? AND %s BETWEEN ? AND ?",
                CastPopularityField.sec_count, tableName,
                CastPopularityField.protocol_type, CastPopularityField.count_time);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, protocolType.getCode());
            stat.setString(2, TimeTools.dateToSqlString(timeStart));
            stat.setString(3, TimeTools.dateToSqlString(timeEnd));
            rs = stat.executeQuery();
            // SUM over no rows is NULL, which getLong reads as 0.
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to sum seconds. sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    // ---------------------------------------------------------------- common

    /**
     * Inserts one row per element (count_time = countTime, cast_id, protocol_type, sec_count) with
     * DBUtils.insertRows. An empty list writes nothing and gives NONE. Batches written before a failure stay in the table.
     */
    private ResponseErrorCode addStatistic(Connection conn, String tableName,
                                           ArrayList<CastPopularity> statistic, Date countTime) {
        if (statistic == null || countTime == null) {
            throw new IllegalArgumentException("Illegal argument statistic or countTime\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String countTimeStr = TimeTools.dateToSqlString(countTime);
        String sql = String.format("INSERT LOW_PRIORITY INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                tableName,
                CastPopularityField.count_time, CastPopularityField.cast_id,
                CastPopularityField.protocol_type, CastPopularityField.sec_count);

        return DBUtils.insertRows(conn, tableName, sql, statistic, (stat, castPopularity) -> {
            stat.setString(1, countTimeStr);
            stat.setLong(2, castPopularity.getCastId());
            stat.setInt(3, castPopularity.getProtocolType());
            stat.setLong(4, castPopularity.getSecCount());
        });
    }

    /**
     * Per-cast sums of sec_count (keeping protocol_type) of tableName over [from, to], both ends
     * included. Each result carries countTime = to. Returns a new mutable list, empty when there
     * are no rows, or null when the query fails.
     */
    private ArrayList<CastPopularity> aggregateStatistic(Connection conn, String tableName, Date from, Date to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Illegal argument from or to\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format(
                "SELECT %s, %s, SUM(%s) FROM %s WHERE %s BETWEEN ? AND ? GROUP BY %s, %s",
                CastPopularityField.cast_id, CastPopularityField.protocol_type, CastPopularityField.sec_count,
                tableName,
                CastPopularityField.count_time,
                CastPopularityField.cast_id, CastPopularityField.protocol_type);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, TimeTools.dateToSqlString(from));
            stat.setString(2, TimeTools.dateToSqlString(to));
            rs = stat.executeQuery();

            ArrayList<CastPopularity> result = new ArrayList<CastPopularity>();
            while (rs.next()) {
                result.add(new CastPopularity(to, rs.getLong(1), rs.getLong(3), rs.getInt(2)));
            }
            return result;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to aggregate ", tableName, ". sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * DELETE FROM tableName WHERE count_time < before (strict, rows at before are kept).
     */
    private ResponseErrorCode cleanStatistic(Connection conn, String tableName, Date before) {
        if (before == null) {
            throw new IllegalArgumentException("Illegal argument before\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }
        return DBUtils.deleteOlderThan(conn, tableName, CastPopularityField.count_time.toString(), before);
    }
}
