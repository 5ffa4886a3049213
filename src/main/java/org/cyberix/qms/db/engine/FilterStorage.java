package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.OrderField;

/**
 * Работа с таблицей фильтров групп filters.
 * <p>
 * Фильтр - это IP сеть: адрес ip и маска mask, оба в виде строк "a.b.c.d". Устройство
 * принадлежит сети фильтра, если (ip устройства & mask) = (ip фильтра & mask). Адреса
 * сравниваются в SQL через INET_ATON, маски - как числа (маски непрерывные, см. MaskType),
 * так что большая маска - более узкая сеть. Как и MemoryDataCollector.getGroup, устройство
 * относится к фильтру с самой длинной подходящей маской.
 */
public class FilterStorage {

    /**
     * Столбцы таблицы filters; также список допустимых полей сортировки.
     */
    private enum Field {
        id,
        ip,
        mask,
        group_id
    }

    private static final String TABLE = DBCons.GROUP_FILTERS_NAME;

    /** Имя группы по умолчанию (id 0), см. Group() */
    private static final String DEFAULT_GROUP_NAME = "None";

    /** SQL: адрес сети столбцов фильтра (alias f) */
    private static final String F_NET = "(INET_ATON(f.ip) & INET_ATON(f.mask))";
    /** SQL: маска столбцов фильтра (alias f) */
    private static final String F_MASK = "INET_ATON(f.mask)";

    private static final String SELECT_COLUMNS = String.format("%s, %s, %s, %s",
            Field.id, Field.ip, Field.mask, Field.group_id);

    /**
     * Загружает все фильтры. Строки добавляются в коллекцию, она не очищается.
     *
     * @param conn    соединение с БД
     * @param filters коллекция для фильтров
     * @return NONE, NO_DATA если фильтров нет, INTERNAL или DB_COMMON при ошибке
     */
    public static ResponseErrorCode getFilters(Connection conn, Collection<Filter> filters) {
        if (conn == null || filters == null) {
            LogWriter.db.error("Connection or collection is null");
            return ResponseErrorCode.INTERNAL;
        }

        String sql = String.format("SELECT %s FROM %s ORDER BY %s", SELECT_COLUMNS, TABLE, Field.id);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        ResponseErrorCode retCode;
        try {
            stat = conn.prepareStatement(sql);
            rs = stat.executeQuery();
            retCode = ResponseErrorCode.NO_DATA;
            while (rs.next()) {
                filters.add(readFilter(rs));
                retCode = ResponseErrorCode.NONE;
            }
        } catch (Exception e) {
            LogWriter.db.error(" Error in select from " + TABLE, e);
            retCode = ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
        return retCode;
    }

    /**
     * Фильтры группы на соединении из пула.
     *
     * @param groupId id группы
     * @param sidx    сортировка или null
     * @return фильтры группы; null, если их нет или произошла ошибка
     */
    public static ArrayList<Filter> getFiltersForGroup(long groupId, OrderField sidx) {
        Connection conn = null;
        try {
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            return getFiltersForGroup(conn, groupId, sidx);
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e, "Failed to get connection from pool");
            return null;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }

    /**
     * Фильтры группы.
     *
     * @param conn    соединение с БД
     * @param groupId id группы
     * @param sidx    сортировка (поле из Field) или null
     * @return фильтры группы; null, если их нет или произошла ошибка
     */
    public static ArrayList<Filter> getFiltersForGroup(Connection conn, long groupId, OrderField sidx) {
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return null;
        }
        String order = Field.id.toString();
        if (sidx != null) {
            try {
                sidx.checkField(Field.class);
            } catch (Exception e) {
                LogWriter.db.error(e, "Illegal order field: ", sidx.getField());
                return null;
            }
            order = sidx.getOrderField() + ", " + order;
        }

        String sql = String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s",
                SELECT_COLUMNS, TABLE, Field.group_id, order);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, groupId);
            rs = stat.executeQuery();
            ArrayList<Filter> filters = new ArrayList<Filter>();
            while (rs.next()) {
                filters.add(readFilter(rs));
            }
            return filters.isEmpty() ? null : filters;
        } catch (Exception e) {
            LogWriter.db.error(e, "Error in select from ", TABLE, ", sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Ищет такой же фильтр: та же маска и та же сеть (ip & mask), в частности тот же
     * уникальный ключ (ip, mask). Найденный id и group_id записываются в filter.
     *
     * @param conn   соединение с БД
     * @param filter фильтр с ip и mask
     * @return NONE если такой фильтр есть, иначе DB_NOT_FOUND_FILTER
     * @throws SQLException ошибка БД
     */
    public static ResponseErrorCode getFilterOnUniqueKey(Connection conn, Filter filter) throws SQLException {
        checkFilter(filter);
        checkConnection(conn);

        String sql = String.format(
                "SELECT f.%s, f.%s FROM %s f WHERE %s = INET_ATON(?) AND %s = (INET_ATON(?) & INET_ATON(?))"
                        + " ORDER BY f.%s LIMIT 1",
                Field.id, Field.group_id, TABLE, F_MASK, F_NET, Field.id);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, filter.getMask());
            stat.setString(2, filter.getIp());
            stat.setString(3, filter.getMask());
            rs = stat.executeQuery();
            if (rs.next()) {
                filter.setId(rs.getLong(1));
                filter.setGroupId(rs.getLong(2));
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_FILTER;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Группы, фильтры которых содержат сеть этого фильтра (их маска не длиннее, и сеть
     * фильтра лежит в их сети). Группа самого фильтра (filter.getGroupId()) не включается.
     *
     * @param conn   соединение с БД
     * @param filter фильтр с ip и mask
     * @return id групп без повторов, не null
     * @throws SQLException ошибка БД
     */
    public static List<Long> getParentGroupsByFilter(Connection conn, Filter filter) throws SQLException {
        checkFilter(filter);
        checkConnection(conn);
        // the filter's ip masked with the other filter's mask equals the other filter's network
        String where = String.format("%s <= INET_ATON(?) AND (INET_ATON(?) & %s) = %s",
                F_MASK, F_MASK, F_NET);
        return getGroupIds(conn, where, filter, filter.getMask(), filter.getIp());
    }

    /**
     * Группы, фильтры которых лежат внутри сети этого фильтра (их маска не короче, и их сеть
     * лежит в сети фильтра). Группа самого фильтра (filter.getGroupId()) не включается.
     *
     * @param conn   соединение с БД
     * @param filter фильтр с ip и mask
     * @return id групп без повторов, не null
     * @throws SQLException ошибка БД
     */
    public static List<Long> getSonGroupsByFilter(Connection conn, Filter filter) throws SQLException {
        checkFilter(filter);
        checkConnection(conn);
        // the other filter's ip masked with this mask equals this filter's network
        String where = String.format(
                "%s >= INET_ATON(?) AND (INET_ATON(f.ip) & INET_ATON(?)) = (INET_ATON(?) & INET_ATON(?))",
                F_MASK);
        return getGroupIds(conn, where, filter,
                filter.getMask(), filter.getMask(), filter.getIp(), filter.getMask());
    }

    private static List<Long> getGroupIds(Connection conn, String where, Filter filter, String... values)
            throws SQLException {
        String sql = String.format("SELECT DISTINCT f.%s FROM %s f WHERE %s AND f.%s <> ? ORDER BY f.%s",
                Field.group_id, TABLE, where, Field.group_id, Field.group_id);
        LogWriter.db.debug(" sql = ", sql);

        List<Long> ids = new ArrayList<Long>();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            int i = 1;
            for (String value : values) {
                stat.setString(i++, value);
            }
            stat.setLong(i, filter.getGroupId());
            rs = stat.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } finally {
            DBUtils.closeSql(stat, rs);
        }
        return ids;
    }

    /**
     * Добавляет фильтр (ip, mask, group_id) и записывает в него сгенерированный id.
     *
     * @param conn   соединение с БД
     * @param filter фильтр с ip, mask в виде "a.b.c.d" и groupId >= 1
     * @return NONE, DB_DUPLICATE_ITEM если (ip, mask) уже есть, DB_COMMON при ошибке
     */
    public static ResponseErrorCode putFilter(Connection conn, Filter filter) {
        checkFilter(filter);
        checkConnection(conn);
        if (filter.getGroupId() < 1) {
            throw new IllegalArgumentException("Illegal argument filter group id\t");
        }

        String sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                TABLE, Field.ip, Field.mask, Field.group_id);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stat.setString(1, filter.getIp());
            stat.setString(2, filter.getMask());
            stat.setLong(3, filter.getGroupId());
            stat.executeUpdate();
            rs = stat.getGeneratedKeys();
            if (rs != null && rs.next()) {
                filter.setId(rs.getLong(1));
                return ResponseErrorCode.NONE;
            }
            LogWriter.db.error("Failed to get generated key of " + TABLE);
            return ResponseErrorCode.DB_COMMON;
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to insert into ", TABLE, ", sql = ", sql);
            if (DBUtils.isDuplicate(e)) {
                return ResponseErrorCode.DB_DUPLICATE_ITEM;
            }
            return ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Переносит в группу (group_id, group_name) устройства, IP которых лежит в сети фильтра и
     * для которых этот фильтр - самый узкий подходящий: устройства из сети другого фильтра с
     * более длинной маской не трогаются (как в MemoryDataCollector.getGroup).
     *
     * @param conn   соединение с БД
     * @param filter фильтр с ip и mask
     * @param group  группа с id >= 0; имя, если не задано, берётся из таблицы groups
     * @return NONE (в том числе если ни одно устройство не подошло)
     * @throws SQLException ошибка БД
     */
    public static ResponseErrorCode changeGroupByFilter(Connection conn, Filter filter, Group group)
            throws SQLException {
        checkFilter(filter);
        if (group == null || group.getId() < 0) {
            throw new IllegalArgumentException("Illegal argument group\t");
        }
        checkConnection(conn);

        String sql = String.format(
                "UPDATE %s d SET d.group_id = ?,"
                        + " d.group_name = COALESCE(?, (SELECT g.name FROM %s g WHERE g.id = ?), ?)"
                        + " WHERE d.ip IS NOT NULL"
                        + " AND (INET_ATON(d.ip) & INET_ATON(?)) = (INET_ATON(?) & INET_ATON(?))"
                        + " AND NOT EXISTS (SELECT 1 FROM %s f WHERE %s > INET_ATON(?)"
                        + " AND (INET_ATON(d.ip) & %s) = %s)",
                DBCons.DEVICE_TABLE_NAME, DBCons.GROUP_TABLE_NAME, TABLE, F_MASK, F_MASK, F_NET);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, group.getId());
            if (group.getName() == null) {
                stat.setNull(2, Types.VARCHAR);
            } else {
                stat.setString(2, group.getName());
            }
            stat.setLong(3, group.getId());
            stat.setString(4, DEFAULT_GROUP_NAME);
            stat.setString(5, filter.getMask());
            stat.setString(6, filter.getIp());
            stat.setString(7, filter.getMask());
            stat.setString(8, filter.getMask());
            int count = stat.executeUpdate();
            LogWriter.db.debug("Devices moved to group ", group.getId(), ": ", count);
            return ResponseErrorCode.NONE;
        } finally {
            DBUtils.closeSql(stat);
        }
    }

    /**
     * Удаляет фильтр по filter.getId().
     *
     * @param conn   соединение с БД
     * @param filter фильтр с id >= 1
     * @return NONE, DB_NOT_FOUND_FILTER если такого id нет
     * @throws SQLException ошибка БД
     */
    public static ResponseErrorCode removeFilterById(Connection conn, Filter filter) throws SQLException {
        if (filter == null || filter.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument filter\t");
        }
        checkConnection(conn);

        String sql = String.format("DELETE FROM %s WHERE %s = ?", TABLE, Field.id);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, filter.getId());
            return stat.executeUpdate() > 0 ? ResponseErrorCode.NONE : ResponseErrorCode.DB_NOT_FOUND_FILTER;
        } finally {
            DBUtils.closeSql(stat);
        }
    }

    /**
     * Удаляет фильтр по id на соединении из пула.
     *
     * @param filter фильтр с id >= 1
     * @return OK или ERROR
     */
    public static ResponseObj deleteFilter(Filter filter) {
        return DBUtils.execute(conn -> removeFilterById(conn, filter),
                () -> "Failed to delete filter id = " + filter.getId());
    }

    private static Filter readFilter(ResultSet rs) throws SQLException {
        return new Filter(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4));
    }

    private static void checkFilter(Filter filter) {
        if (filter == null || filter.getIp() == null || filter.getMask() == null) {
            throw new IllegalArgumentException("Illegal argument filter\t");
        }
    }

    private static void checkConnection(Connection conn) {
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }
    }
}
