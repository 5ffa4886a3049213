package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.QmsUTFCoder;

/**
 * Хранилище соединений БД. Обеспечивает подключение к БД и раздачу
 * соединений с БД
 *
 */
public class ConnectionsDB {

    /**
     * Имя пула базы статистики
     */
    private static final String CNT = "cnt";

    /**
     * Единственный экземпляр класса.
     */
    private static ConnectionsDB ourInstance = new ConnectionsDB();

    /**
     * Получение экземпляра класса
     *
     * @return экземпляр класса
     */
    public static ConnectionsDB getInstance() {
        return ourInstance;
    }

    /**
     * Коллекция созданных пулов.
     */
    private MultiConnectionPool pools = null;

    /**
     * Конструктор
     */
    private ConnectionsDB() {}

    /**
     * Настройка и соединение сервера.
     *
     * @param dbPars параметры БД
     * @throws Exception
     */
    public void init(List<DBPar> dbPars) throws Exception {
        pools = new MultiConnectionPool(dbPars);
    }

    /**
     * Закрытие соединения с базой.
     */
    public void close() {
        if (pools != null) {
            pools.destroy();
        }
    }

    /**
     * Получение коллекции пулов
     *
     * @return коллекция пулов
     */
    public MultiConnectionPool getPools() {
        return pools;
    }

    /**
     * Вернуть свободное соединение с базой данных статистики
     *
     * @return соединение с базой данных статистики
     */
    public Connection getConnectionCnt() throws ServerCyberixException {
        // init must run first. While pools is null, this call throws NullPointerException.
        return pools.getConnection(CNT);
    }

    /**
     * Получение информации о соединениях пула базы статистики
     *
     * @return информация о соединениях пула
     * @throws org.cyberix.qms.service.ServerCyberixException
     */

    public String getCntInfo() throws ServerCyberixException {
        return QmsUTFCoder.encodeUTF(pools.getConnectionsInfo(CNT));
    }

    /**
     * Возвратить соединение в соответствующий пул.
     *
     * @param conn соединение
     */
    public void returnConnectionCnt(Connection conn) {
        // Null is accepted so callers can call this from a finally block even when
        // getConnectionCnt failed.
        if (conn != null) {
            pools.returnConnection(CNT, conn);
        } else {
            LogWriter.db.debug("CNT connection is NULL");
        }
    }

    /**
     * Экранирование значения для подстановки в строковый литерал SQL
     *
     * @param value исходное значение
     * @return экранированное значение
     */
    private static String escapeSqlLiteral(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first and quotes escaped second; the reverse order would double
        // the backslash just added before each quote. For example, a'b becomes a\'b and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Проверка на наличие таблицы с указанным именем в БД
     *
     * @param conn  соединение с БД
     * @param TableName имя проверяемой таблицы
     * @return true если таблица найдена, false если нет
     */
    public boolean checkTablePresented(final Connection conn,
                                       final String TableName) {

        // на случай ошибки соединения //
        if (conn == null) {
            return false;
        }

        boolean table_presented = false;

        String sql = "";
        String lastName;

        Statement stat = null;
        ResultSet rs = null;

        try {
            stat = conn.createStatement();

            // Underscore and percent still act as LIKE wildcards after escaping, which is why the
            // returned name is compared again below.
            sql = "SHOW TABLES LIKE '" + escapeSqlLiteral(TableName) + "'";
            rs = stat.executeQuery(sql);
            if (rs.next()) {
                lastName = rs.getString(1);

                // Only the first returned row is compared, ignoring case.
                if (lastName.compareToIgnoreCase(TableName) == 0) {
                   table_presented = true;
                } else {
                    table_presented = false;
                }
            }

        } catch (Exception e) {
            // Any failure is logged and the method answers false, the same as for a missing table.
            LogWriter.l.info("select: '", sql, "' not work. CAUSE: ", e.getMessage());
            LogWriter.l.error(e, "not found: ", TableName, " creating.");
        } finally {
            DBUtils.closeSql(stat, rs);
        }

        return table_presented;
    }

    /**
     * Проверка на наличие базы данных с указанным именем
     *
     * @param conn       соединение с БД
     * @param databaseName имя проверяемой базы данных
     * @return true если база данных найдена, false если нет
     */
    public boolean checkDatabasePresented(final Connection conn,
                                          final String databaseName) {

        // на случай ошибки соединения //
        if (conn == null) {
            return false;
        }

        boolean result = false;

        String sql = "";
        String lastName;

        Statement stat = null;
        ResultSet rs = null;

        try {
            stat = conn.createStatement();

            sql = "SHOW DATABASES LIKE '" + escapeSqlLiteral(databaseName) + "'";
            rs = stat.executeQuery(sql);
            if (rs.next()) {
                lastName = rs.getString(1);

                if (lastName.compareToIgnoreCase(databaseName) == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }

        } catch (Exception e) {
            LogWriter.l.info("select: '", sql, "' not work. CAUSE: ", e.getMessage());
            LogWriter.l.error(e, "not found: ", databaseName, " creating.");
        } finally {
            DBUtils.closeSql(stat, rs);
        }

        return result;
    }

    /**
     * Проверка базы данных на корректность.
     *
     * @throws ServerCyberixException exception
     */
    public boolean checkDatabases() throws ServerCyberixException {

        // проверяем базу статистики //
        Connection conn = getConnectionCnt();

        // на случай ошибки соединения //
        if (conn == null) {
            LogWriter.l.warn("connection for check CPE database not init!");
            return false;
        }

        boolean isPresentedMain = checkDatabasePresented(conn,
                DBCons.QMS_MAIN_BASE_NAME);

        // checkDatabasePresented catches its own exceptions, so the connection is handed back
        // before the result is examined.
        getInstance().returnConnectionCnt(conn);

        // на случай ошибки проверки баз данных //
        if (!isPresentedMain) {
            LogWriter.l.warn("CPE Database not found");
        }

        return isPresentedMain;
    }

    /**
     * Получение LAST_INSERT_ID для соединения conn
     * @param conn      соединение
     * @return          последный  LAST_INSERT_ID
     */
    public int getLastInsertId(final Connection conn) {

        // The result is 0 for a null connection, an empty result set or any error, so a 0 cannot
        // be told apart from a failure.
        int result = 0;

        // на случай ошибки соединения //
        if (conn == null) {
            return result;
        }

        Statement stat = null;
        ResultSet rs = null;

        // In MySQL, LAST_INSERT_ID is kept per connection, so conn must be the same connection
        // that ran the INSERT.
        String sql = "SELECT LAST_INSERT_ID();";

        try {
            stat = conn.createStatement();

            rs = stat.executeQuery(sql);
            if (rs.next()) {
               result = rs.getInt(1);
            }

        } catch (Exception e) {
            LogWriter.l.error("getLastId", e);
            result = 0;
        } finally {
            DBUtils.closeSql(stat, rs);
        }

        return result;
    }
}
