package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.cyberix.qms.db.common.GroupStatisticField;
import org.cyberix.qms.db.logic.GroupStatistic;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;

/**
 * Статистика групп по периодам: таблицы groups_10_min_stat, groups_hour_stat,
 * groups_4_hours_stat, groups_day_stat, groups_4_days_stat, groups_week_stat
 * (id, group_id, server_time, alarm, active, all_count).
 *
 * Each job rolls the table below its own up into its own table: 10 min -> hour -> 4 hours ->
 * day -> 4 days -> week. Every public method of one period delegates to a private method that
 * takes the table name.
 *
 * How rows are combined over a period. A 10-minute row counts the distinct devices that were
 * active (alarm) in those 10 minutes, and all_count is the number of devices in the group at that
 * moment. The same devices are counted again in every row, so adding rows up would count a device
 * once per row: a group of 100 devices that are all active would show 600 active devices for an
 * hour. QmsGroupStat shows active as a share of the group's devices and alarm as a share of the
 * active ones, and GroupGraph draws active, alarm and all_count of every table on one axis, so a
 * period's value must stay on the scale of one row. Each count of a period is therefore the
 * largest count of its rows (the peak), which is also the closest lower bound of the distinct
 * devices seen in the period.
 *
 * Eager singleton: the class keeps no per-call state.
 */
public class GroupStatisticStorage {

    private static GroupStatisticStorage ourInstance = new GroupStatisticStorage();

    /**
     * Created when the class loads, so getInstance never returns null.
     * @return GroupStatisticStorage instance
     */
    public static GroupStatisticStorage getInstance() {
        return ourInstance;
    }

    private GroupStatisticStorage() {}

    // ------------------------------------------------------------------------------------------
    // Aggregation over [from, to] for all groups (jobs)
    // ------------------------------------------------------------------------------------------

    /**
     * Статистика групп из 10-минутной таблицы за [from, to].
     * @return one GroupStatistic per group with serverTime = to; empty if there are no rows,
     * null on an error
     */
    public List<GroupStatistic> aggregate10MinsStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.GROUPS_10_MIN_STATISTIC, from, to);
    }

    /**
     * Статистика групп из часовой таблицы за [from, to].
     * @return one GroupStatistic per group with serverTime = to; empty if there are no rows,
     * null on an error
     */
    public List<GroupStatistic> aggregateHourStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.GROUPS_HOUR_STATISTIC, from, to);
    }

    /**
     * Статистика групп из 4-часовой таблицы за [from, to].
     * @return one GroupStatistic per group with serverTime = to; empty if there are no rows,
     * null on an error
     */
    public List<GroupStatistic> aggregate4HoursStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.GROUPS_4_HOUR_STATISTIC, from, to);
    }

    /**
     * Статистика групп из суточной таблицы за [from, to].
     * @return one GroupStatistic per group with serverTime = to; empty if there are no rows,
     * null on an error
     */
    public List<GroupStatistic> aggregateDayStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.GROUPS_DAY_STATISTIC, from, to);
    }

    /**
     * Статистика групп из 4-суточной таблицы за [from, to].
     * @return one GroupStatistic per group with serverTime = to; empty if there are no rows,
     * null on an error
     */
    public List<GroupStatistic> aggregate4DaysStatistic(Connection conn, Date from, Date to) {
        return aggregate(conn, DBCons.GROUPS_4_DAYS_STATISTIC, from, to);
    }

    /**
     * Never throws, so the caller's cleanup still runs after a failed read: bad arguments and
     * SQL errors are logged and give null.
     */
    private List<GroupStatistic> aggregate(Connection conn, String table, Date from, Date to) {
        if (conn == null || from == null || to == null) {
            LogWriter.db.error("Illegal argument: connection, from or to is null, table " + table);
            return null;
        }
        List<GroupStatistic> statistics = new ArrayList<GroupStatistic>();
        try {
            aggregate(conn, table, from, to, null, statistics);
            return statistics;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to aggregate ", table);
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Aggregation since a date for one group (QmsGroupStat)
    // ------------------------------------------------------------------------------------------

    /**
     * Статистика группы из 10-минутной таблицы с from до текущего момента.
     * @return the combined statistic with serverTime = now, or null if the group has no rows
     * there or on an error
     */
    public GroupStatistic aggregate10MinsStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_10_MIN_STATISTIC, from, groupId);
    }

    /**
     * Статистика группы из часовой таблицы с from до текущего момента.
     * @return the combined statistic, or null if there are no rows or on an error
     */
    public GroupStatistic aggregateHourStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_HOUR_STATISTIC, from, groupId);
    }

    /**
     * Статистика группы из 4-часовой таблицы с from до текущего момента.
     * @return the combined statistic, or null if there are no rows or on an error
     */
    public GroupStatistic aggregate4HoursStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_4_HOUR_STATISTIC, from, groupId);
    }

    /**
     * Статистика группы из суточной таблицы с from до текущего момента.
     * @return the combined statistic, or null if there are no rows or on an error
     */
    public GroupStatistic aggregateDayStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_DAY_STATISTIC, from, groupId);
    }

    /**
     * Статистика группы из 4-суточной таблицы с from до текущего момента.
     * @return the combined statistic, or null if there are no rows or on an error
     */
    public GroupStatistic aggregate4DaysStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_4_DAYS_STATISTIC, from, groupId);
    }

    /**
     * Статистика группы из недельной таблицы с from до текущего момента.
     * @return the combined statistic, or null if there are no rows or on an error
     */
    public GroupStatistic aggregateWeekStatistic(Date from, long groupId) {
        return aggregateGroup(DBCons.GROUPS_WEEK_STATISTIC, from, groupId);
    }

    /**
     * Takes a connection from the pool and always returns it. Never throws: failures are logged
     * and give null, which the caller skips.
     */
    private GroupStatistic aggregateGroup(String table, Date from, long groupId) {
        if (from == null) {
            LogWriter.db.error("Illegal argument from, table " + table);
            return null;
        }
        Date to = CalendarTools.getCurrentDate();
        List<GroupStatistic> statistics = new ArrayList<GroupStatistic>(1);
        Connection conn = null;
        try {
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            if (conn == null) {
                LogWriter.db.error("Connection is null");
                return null;
            }
            ResponseErrorCode errorCode = aggregate(conn, table, from, to, groupId, statistics);
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                return null;
            }
            return statistics.get(0);
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e, "Failed to get connection from pool");
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to aggregate ", table, " for group ", groupId);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        return null;
    }

    /**
     * Combines the rows of table with server_time in [from, to] (both ends included) into one
     * GroupStatistic per group, stamped with serverTime = to; with a groupId, only that group's
     * rows are read. The statistics are appended to out.
     * @return NONE, or DB_NOT_FOUND_GROUP_STATISTIC if there are no rows
     */
    private ResponseErrorCode aggregate(Connection conn, String table, Date from, Date to,
                                        Long groupId, Collection<GroupStatistic> out) throws SQLException {
        String sql = String.format(
                "SELECT %s, MAX(%s), MAX(%s), MAX(%s) FROM %s WHERE %s BETWEEN ? AND ?%s GROUP BY %s",
                GroupStatisticField.group_id,
                GroupStatisticField.active, GroupStatisticField.alarm, GroupStatisticField.all_count,
                table, GroupStatisticField.server_time,
                groupId == null ? "" : " AND " + GroupStatisticField.group_id + " = ?",
                GroupStatisticField.group_id);

        PreparedStatement stat = null;
        ResultSet rs = null;
        ResponseErrorCode retCode = ResponseErrorCode.DB_NOT_FOUND_GROUP_STATISTIC;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, TimeTools.dateToSqlString(from));
            stat.setString(2, TimeTools.dateToSqlString(to));
            if (groupId != null) {
                stat.setLong(3, groupId);
            }
            rs = stat.executeQuery();
            while (rs.next()) {
                GroupStatistic statistic = new GroupStatistic(rs.getLong(1), to);
                statistic.setActiveCount(rs.getLong(2));
                statistic.setAlarmCount(rs.getLong(3));
                statistic.setAllCount(rs.getLong(4));
                out.add(statistic);
                retCode = ResponseErrorCode.NONE;
            }
        } finally {
            DBUtils.closeSql(stat, rs);
        }
        return retCode;
    }

    // ------------------------------------------------------------------------------------------
    // Inserts
    // ------------------------------------------------------------------------------------------

    /**
     * Запись 10-минутной статистики групп в groups_10_min_stat.
     */
    public ResponseErrorCode add10MinsStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_10_MIN_STATISTIC, statistics);
    }

    /**
     * Запись часовой статистики групп в groups_hour_stat.
     */
    public ResponseErrorCode addHourStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_HOUR_STATISTIC, statistics);
    }

    /**
     * Запись 4-часовой статистики групп в groups_4_hours_stat.
     */
    public ResponseErrorCode add4HoursStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_4_HOUR_STATISTIC, statistics);
    }

    /**
     * Запись суточной статистики групп в groups_day_stat.
     */
    public ResponseErrorCode addDayStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_DAY_STATISTIC, statistics);
    }

    /**
     * Запись 4-суточной статистики групп в groups_4_days_stat.
     */
    public ResponseErrorCode add4DaysStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_4_DAYS_STATISTIC, statistics);
    }

    /**
     * Запись недельной статистики групп в groups_week_stat.
     */
    public ResponseErrorCode addWeekStatistic(Connection conn, List<GroupStatistic> statistics) {
        return add(conn, DBCons.GROUPS_WEEK_STATISTIC, statistics);
    }

    /**
     * One row per statistic (group_id, server_time, alarm, active, all_count), sent by
     * DBUtils.insertRows. An empty list writes nothing and gives NONE, a null list INTERNAL. Never
     * throws: an SQL error is logged and gives DB_COMMON; rows of batches already sent stay written.
     */
    private ResponseErrorCode add(Connection conn, String table, List<GroupStatistic> statistics) {
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }
        if (statistics == null) {
            LogWriter.db.error("Statistics list is null, table " + table);
            return ResponseErrorCode.INTERNAL;
        }

        String sql = String.format("INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?)",
                table, GroupStatisticField.group_id, GroupStatisticField.server_time,
                GroupStatisticField.alarm, GroupStatisticField.active, GroupStatisticField.all_count);

        return DBUtils.insertRows(conn, table, sql, statistics, (stat, statistic) -> {
            stat.setLong(1, statistic.getGroupId());
            stat.setString(2, TimeTools.dateToSqlString(statistic.getServerTime()));
            stat.setLong(3, statistic.getAlarmCount());
            stat.setLong(4, statistic.getActiveCount());
            stat.setLong(5, statistic.getAllCount());
        });
    }

    // ------------------------------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------------------------------

    /**
     * Удаление 10-минутной статистики старее before.
     */
    public ResponseErrorCode clean10MinsStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_10_MIN_STATISTIC, before);
    }

    /**
     * Удаление часовой статистики старее before.
     */
    public ResponseErrorCode cleanHourStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_HOUR_STATISTIC, before);
    }

    /**
     * Удаление 4-часовой статистики старее before.
     */
    public ResponseErrorCode clean4HoursStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_4_HOUR_STATISTIC, before);
    }

    /**
     * Удаление суточной статистики старее before.
     */
    public ResponseErrorCode cleanDayStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_DAY_STATISTIC, before);
    }

    /**
     * Удаление 4-суточной статистики старее before.
     */
    public ResponseErrorCode clean4DaysStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_4_DAYS_STATISTIC, before);
    }

    /**
     * Удаление недельной статистики старее before.
     */
    public ResponseErrorCode cleanWeekStatistic(Connection conn, Date before) {
        return clean(conn, DBCons.GROUPS_WEEK_STATISTIC, before);
    }

    /**
     * Deletes the rows with server_time strictly before the cutoff, see DBUtils.deleteOlderThan.
     */
    private ResponseErrorCode clean(Connection conn, String table, Date before) {
        return DBUtils.deleteOlderThan(conn, table, GroupStatisticField.server_time.toString(), before);
    }
}
