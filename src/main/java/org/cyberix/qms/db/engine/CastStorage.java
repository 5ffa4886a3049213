package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.BlackUrl;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.service.memory.BlackCastCache;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;

/**
 * Хранилище трансляций (таблица casts: id, url, short_name, type).
 * <p/>
 * Eager singleton like AlarmDeviceStorage and CastSwitchStorage: getInstance() declares no
 * exception, because several callers use it outside any catch of ServerCyberixException.
 */
public class CastStorage {

    private static CastStorage ourInstance = new CastStorage();

    public static CastStorage getInstance() {
        return ourInstance;
    }

    private CastStorage() {
    }

    /**
     * Columns of casts plus the computed alias rating. These are also the only names the cast grid
     * may sort on (checked with OrderField.checkField), since ORDER BY is spliced into the text.
     */
    private enum Field {
        id,
        url,
        short_name,
        type,
        rating
    }

    /**
     * Загрузка всех трансляций (при старте сервиса, в Par.CASTS).
     * Rows are appended to the collection, which is not cleared first. An empty table gives
     * DB_NOT_FOUND_CAST; on a failure midway, rows already added stay in the collection.
     *
     * @param conn  соединение с БД
     * @param casts коллекция для найденных трансляций
     * @return NONE, DB_NOT_FOUND_CAST, DB_COMMON или INTERNAL
     */
    public ResponseErrorCode getCasts(Connection conn, Collection<Cast> casts) {
        if (conn == null || casts == null) {
            LogWriter.db.error("Connection or casts collection is null");
            return ResponseErrorCode.INTERNAL;
        }

        String sql = String.format("SELECT %s, %s, %s, %s FROM %s",
                Field.id, Field.url, Field.short_name, Field.type, DBCons.CASTS_TABLE_NAME);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            rs = stat.executeQuery();

            if (!rs.next()) {
                return ResponseErrorCode.DB_NOT_FOUND_CAST;
            }
            do {
                casts.add(readCast(rs));
            } while (rs.next());

            return ResponseErrorCode.NONE;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to select casts. sql = ", sql);
            return ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Регистрация новой трансляции (url, short_name, type); id берется из сгенерированного ключа.
     * If the url is already stored (for example after a CSV import, while the cast is not yet in
     * memory), the existing row's id is set instead and NONE is returned, so the cast can still be
     * registered in memory.
     *
     * @param conn соединение с БД
     * @param cast трансляция, в которую записывается id
     * @return NONE, DB_COMMON или INTERNAL
     */
    public ResponseErrorCode putCast(Connection conn, Cast cast) {
        if (cast == null || cast.getUrl() == null || cast.getUrl().isEmpty()) {
            LogWriter.db.error("Cast or its url is null");
            return ResponseErrorCode.INTERNAL;
        }
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }

        String sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                DBCons.CASTS_TABLE_NAME, Field.url, Field.short_name, Field.type);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        boolean duplicate = false;
        try {
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stat.setString(1, cast.getUrl());
            stat.setString(2, cast.getShortName());
            stat.setInt(3, cast.getType());
            stat.executeUpdate();

            rs = stat.getGeneratedKeys();
            if (rs != null && rs.next()) {
                cast.setId(rs.getLong(1));
                return ResponseErrorCode.NONE;
            }
            LogWriter.db.error("Failed to get generated key for cast " + cast.getUrl());
            return ResponseErrorCode.DB_COMMON;
        } catch (SQLException e) {
            if (DBUtils.isDuplicate(e)) {
                duplicate = true;
            } else {
                LogWriter.db.error(e, "Failed to insert cast. sql = ", sql);
                return ResponseErrorCode.DB_COMMON;
            }
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to insert cast. sql = ", sql);
            return ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }

        // The url already exists: take the stored id (and the name, when none was given).
        LogWriter.db.debug("Cast already exists, url = ", cast.getUrl());
        try {
            return getCastByUrl(conn, cast);
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to select cast by url ", cast.getUrl());
            return ResponseErrorCode.DB_COMMON;
        }
    }

    /**
     * Трансляции, url которых попадает под шаблон черного списка (с * и ?) своего протокола.
     * The patterns and the matching come from BlackCastCache, the same check MemoryDataCollector
     * applies to new urls. Found casts are appended to the collection with id, url, short_name and
     * type. NONE with nothing added means no cast is black-listed. Any other code means the list
     * could not be built, and the caller then keeps its data unfiltered.
     *
     * @param conn       соединение с БД
     * @param blackCasts коллекция для найденных трансляций
     * @return NONE, DB_COMMON или INTERNAL
     */
    public ResponseErrorCode getBlackCast(Connection conn, Collection<Cast> blackCasts) {
        if (conn == null || blackCasts == null) {
            LogWriter.db.error("Connection or black casts collection is null");
            return ResponseErrorCode.INTERNAL;
        }

        BlackCastCache blackCastCache;
        try {
            blackCastCache = BlackCastCache.getInstance();
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e, "Failed to load black list");
            return ResponseErrorCode.DB_COMMON;
        }

        String sql = String.format("SELECT %s, %s, %s, %s FROM %s",
                Field.id, Field.url, Field.short_name, Field.type, DBCons.CASTS_TABLE_NAME);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            rs = stat.executeQuery();
            while (rs.next()) {
                Cast cast = readCast(rs);
                if (isBlackCast(blackCastCache, cast)) {
                    blackCasts.add(cast);
                }
            }
            return ResponseErrorCode.NONE;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to select casts. sql = ", sql);
            return ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Получение url, short_name и type трансляции по ее id.
     *
     * @param cast трансляция с заполненным id (не меньше 1)
     * @return OK, или ERROR (DB_NOT_FOUND_CAST, DB_COMMON, INTERNAL)
     */
    public ResponseObj getCastById(Cast cast) {
        return DBUtils.execute(conn -> getCastById(conn, cast),
                () -> "Failed to get cast on id = " + cast.getId());
    }

    private ResponseErrorCode getCastById(Connection conn, Cast cast) throws SQLException {
        if (cast == null || cast.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument cast\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ?",
                Field.url, Field.short_name, Field.type, DBCons.CASTS_TABLE_NAME, Field.id);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, cast.getId());
            rs = stat.executeQuery();
            if (rs.next()) {
                cast.setUrl(rs.getString(1));
                cast.setShortName(rs.getString(2));
                cast.setType(rs.getInt(3));
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_CAST;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Изменение краткого имени трансляции по ее id. The row must also have the cast's type
     * (protocol), so a cast is renamed only from the page of its own protocol. A null short name
     * clears the name.
     *
     * @param cast трансляция: id, short_name и type
     * @return OK, или ERROR (DB_NOT_FOUND_CAST, DB_COMMON, INTERNAL) с сообщением
     */
    public ResponseObj updateCastOnId(Cast cast) {
        return DBUtils.execute(conn -> updateCastOnId(conn, cast),
                () -> "Failed to update cast on id = " + cast.getId());
    }

    private ResponseErrorCode updateCastOnId(Connection conn, Cast cast) throws SQLException {
        if (cast == null || cast.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument cast\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ? AND %s = ?",
                DBCons.CASTS_TABLE_NAME, Field.short_name, Field.id, Field.type);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, cast.getShortName());
            stat.setLong(2, cast.getId());
            stat.setInt(3, cast.getType());
            // Connector/J reports matched rows, so an unchanged name still counts as found.
            if (stat.executeUpdate() > 0) {
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_CAST;
        } finally {
            DBUtils.closeSql(stat);
        }
    }

    /**
     * Загрузка списка трансляций из CSV (url, short_name, type) одной транзакцией: новые url
     * добавляются, у существующих меняется только short_name. Either every cast is stored and OK
     * is returned, or nothing is changed and ERROR is returned.
     *
     * @param casts трансляции; у каждой должен быть непустой url
     * @return OK или ERROR (DB_COMMON, INTERNAL)
     */
    public ResponseObj updateCasts(Collection<Cast> casts) {
        return DBUtils.execute(conn -> updateCasts(conn, casts), () -> "Failed to update casts");
    }

    private ResponseErrorCode updateCasts(Connection conn, Collection<Cast> casts) throws SQLException {
        if (casts == null || casts.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument casts\t");
        }
        for (Cast cast : casts) {
            if (cast == null || cast.getUrl() == null || cast.getUrl().isEmpty()) {
                throw new IllegalArgumentException("Illegal argument cast: url is empty\t");
            }
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        // MySQL/MariaDB upsert on the unique url; the type of an existing cast is kept.
        String sql = String.format(
                "INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE %s = VALUES(%s)",
                DBCons.CASTS_TABLE_NAME, Field.url, Field.short_name, Field.type,
                Field.short_name, Field.short_name);
        LogWriter.db.debug(" sql = ", sql);

        // The pooled connection is in autocommit mode; the import runs as one transaction and the
        // previous mode is restored before the connection goes back to the pool.
        boolean autoCommit = conn.getAutoCommit();
        PreparedStatement stat = null;
        try {
            conn.setAutoCommit(false);
            stat = conn.prepareStatement(sql);
            DBUtils.executeBatches(stat, casts, (batch, cast) -> {
                batch.setString(1, cast.getUrl());
                batch.setString(2, cast.getShortName());
                batch.setInt(3, cast.getType());
            });
            conn.commit();
            return ResponseErrorCode.NONE;
        } catch (SQLException e) {
            DBUtils.dbRollback(conn);
            throw e;
        } catch (RuntimeException e) {
            DBUtils.dbRollback(conn);
            throw e;
        } finally {
            DBUtils.closeSql(stat);
            try {
                conn.setAutoCommit(autoCommit);
            } catch (SQLException e) {
                LogWriter.db.error(e, "Failed to restore autocommit");
            }
        }
    }

    /**
     * Количество трансляций протокола для таблицы трансляций.
     *
     * @param conn         соединение с БД
     * @param filter       поиск: url и/или short_name (подстрока), null - без поиска
     * @param protocolType протокол
     * @param blackList    шаблоны черного списка, которые исключаются; null - без исключения
     * @return количество, или null при ошибке запроса
     * @throws ServerCyberixException при неверных аргументах
     */
    public Long getCastCount(Connection conn, Cast filter, ProtocolType protocolType,
                             Collection<BlackUrl> blackList) throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        if (protocolType == null) {
            throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal argument protocolType\t");
        }

        List<Object> params = new ArrayList<Object>();
        String sql = String.format("SELECT COUNT(*) FROM %s c WHERE %s",
                DBCons.CASTS_TABLE_NAME, getWhereCause(filter, protocolType, blackList, params));
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParams(stat, params);
            rs = stat.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            return null;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to count casts. sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Страница таблицы трансляций протокола с рейтингом. Each cast is a new object read from the
     * row, carrying its seconds from tableName over [now - timeType.getMaxInterval(), now] in its
     * counter (incrementCounter), so the caller gets them with resetCounter().
     *
     * @param conn         соединение с БД
     * @param filter       поиск: url и/или short_name (подстрока), null - без поиска
     * @param protocolType протокол
     * @param timeType     период рейтинга
     * @param blackList    шаблоны черного списка, которые исключаются; null - без исключения
     * @param page         номер страницы, с 1
     * @param rows         строк на странице
     * @param orderFields  сортировка по id, url, short_name, type, rating; null - по рейтингу
     * @param tableName    таблица популярности (cast_*popularity)
     * @return трансляции страницы (возможно пустой список), или null при ошибке запроса
     * @throws ServerCyberixException при неверных аргументах или поле сортировки
     */
    public ArrayList<Cast> getCasts(Connection conn, Cast filter, ProtocolType protocolType, TimeType timeType,
                                    Collection<BlackUrl> blackList, int page, int rows,
                                    ArrayList<OrderField> orderFields, String tableName)
            throws ServerCyberixException {
        if (conn == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        if (protocolType == null || timeType == null) {
            throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal argument protocolType or timeType\t");
        }

        StringBuilder order = new StringBuilder();
        if (orderFields != null) {
            for (OrderField orderField : orderFields) {
                if (orderField == null) {
                    continue;
                }
                try {
                    orderField.checkField(Field.class);
                } catch (IllegalArgumentException e) {
                    throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal sort field: " + orderField.getField() + "\t");
                }
                if (order.length() > 0) {
                    order.append(", ");
                }
                order.append(orderField.getOrderField());
            }
        }
        if (order.length() == 0) {
            order.append(Field.rating).append(" DESC");
        }
        // Equal sort values keep a stable order between pages.
        order.append(", ").append(Field.id);

        Date timeEnd = CalendarTools.getCurrentDate();
        Date timeStart = new Date(timeEnd.getTime() - timeType.getMaxInterval());

        List<Object> params = new ArrayList<Object>();
        params.add(protocolType.getCode());
        params.add(TimeTools.dateToSqlString(timeStart));
        params.add(TimeTools.dateToSqlString(timeEnd));
        String where = getWhereCause(filter, protocolType, blackList, params);
        params.add((page - 1) * rows);
        params.add(rows);

        String sql = String.format(
                "SELECT c.%s AS %s, c.%s AS %s, c.%s AS %s, c.%s AS %s, COALESCE(p.seconds, 0) AS %s FROM %s c"
                        + " LEFT JOIN (SELECT cast_id, SUM(sec_count) AS seconds FROM %s"
                        + " WHERE protocol_type = ? AND count_time BETWEEN ? AND ? GROUP BY cast_id) p"
                        + " ON p.cast_id = c.%s"
                        + " WHERE %s ORDER BY %s LIMIT ?, ?",
                Field.id, Field.id, Field.url, Field.url, Field.short_name, Field.short_name,
                Field.type, Field.type, Field.rating, DBCons.CASTS_TABLE_NAME,
                tableName,
                Field.id,
                where, order);
        LogWriter.db.debug(" sql = ", sql);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            DBUtils.setParams(stat, params);
            rs = stat.executeQuery();

            ArrayList<Cast> casts = new ArrayList<Cast>();
            while (rs.next()) {
                Cast cast = readCast(rs);
                cast.incrementCounter(rs.getLong(5));
                casts.add(cast);
            }
            return casts;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to select casts. sql = ", sql);
            return null;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Fills id and short_name (when the cast has none) from the row with the cast's url.
     */
    private ResponseErrorCode getCastByUrl(Connection conn, Cast cast) throws SQLException {
        String sql = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                Field.id, Field.short_name, DBCons.CASTS_TABLE_NAME, Field.url);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, cast.getUrl());
            rs = stat.executeQuery();
            if (rs.next()) {
                cast.setId(rs.getLong(1));
                if (cast.getShortName() == null) {
                    cast.setShortName(rs.getString(2));
                }
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_CAST;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * WHERE of the cast grid (table alias c): the protocol, the search substrings and one NOT LIKE
     * per black-list pattern of that protocol. Values are appended to params in placeholder order.
     */
    private static String getWhereCause(Cast filter, ProtocolType protocolType,
                                        Collection<BlackUrl> blackList, List<Object> params) {
        StringBuilder where = new StringBuilder();
        where.append("c.").append(Field.type).append(" = ?");
        params.add(protocolType.getCode());

        if (filter != null) {
            if (filter.getUrl() != null && !filter.getUrl().isEmpty()) {
                where.append(" AND c.").append(Field.url).append(" LIKE ?");
                params.add("%" + escapeLike(filter.getUrl()) + "%");
            }
            if (filter.getShortName() != null && !filter.getShortName().isEmpty()) {
                where.append(" AND c.").append(Field.short_name).append(" LIKE ?");
                params.add("%" + escapeLike(filter.getShortName()) + "%");
            }
        }

        if (blackList != null) {
            for (BlackUrl blackUrl : blackList) {
                if (blackUrl == null || blackUrl.getUrl() == null || blackUrl.getType() != protocolType.getCode()) {
                    continue;
                }
                // Binary collation: the pattern is case-sensitive, as in BlackCastCache.
                where.append(" AND c.").append(Field.url).append(" COLLATE utf8_bin NOT LIKE ?");
                params.add(wildcardToLike(blackUrl.getUrl()));
            }
        }
        return where.toString();
    }

    /**
     * Black-list pattern to a LIKE pattern: '*' is any run of characters, '?' is one character,
     * everything else is literal. For example, "udp://239.*:12?4" gives "udp://239.%:12_4".
     */
    private static String wildcardToLike(String pattern) {
        return escapeLike(pattern).replace('*', '%').replace('?', '_');
    }

    /**
     * Escapes the LIKE wildcards (and the escape character itself) so the text matches literally.
     */
    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Reads id, url, short_name, type from the first four columns.
     */
    private static Cast readCast(ResultSet rs) throws SQLException {
        Cast cast = new Cast(rs.getLong(1), rs.getString(2), rs.getString(3));
        cast.setType(rs.getInt(4));
        return cast;
    }

    private static boolean isBlackCast(BlackCastCache blackCastCache, Cast cast) {
        if (cast.getUrl() == null) {
            return false;
        }
        return blackCastCache.isBlackUrl(cast.getUrl(), cast.getType());
    }
}
