/*
 * Keeps a bounded set of JDBC connections, each mapped to a busy flag. getConnection hands out an
 * idle connection after testing it, and replaces it if the test fails. When none is idle and the
 * map is below maxPoolSize, it opens a new one instead. Every freshly opened connection first runs
 * "set names utf8". returnConnection clears the busy flag, and close shuts every connection and
 * makes getConnection return null from then on. The methods that touch the map synchronize on the
 * pool, so flags and size change together.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.QmsHeader;

/**
 * Пул соединений базы данных.<br>
 */

public class ConnectionPool {

    /**
     * Коллекция имеющихся соединений.
     */
    private final Map<Connection, Boolean> connections;

    /**
     * Строка с адресом БД
     */
    private String dbURL = "";
    /**
     * Пользователь которым подключается к БД
     */
    private String user = "";
    /**
     * Пароль подключения к БД
     */
    private String password = "";
    /**
     * Имя пула соединений
     */
    private String poolName = "";
    /**
     * Максимальное количество соединений
     */
    private int maxPoolSize;
    /**
     * Флаг закрытия пула соединений
     */
    private boolean closing = false;

    /**
     * Конструктор
     *
     * @param poolName     имя пула
     * @param dbURL        адрес БД
     * @param driverClassName класс БД драйвера
     * @param user         пользователь
     * @param password     пароль
     * @param maxPoolSize  максимально возможный размер пула
     * @throws org.cyberix.qms.service.ServerCyberixException
     */
    public ConnectionPool(String poolName, String dbURL, String driverClassName,
                          String user, String password, int maxPoolSize)
        throws ServerCyberixException {

        // The password is never logged; only a mask is printed in its place.
        LogWriter.l.debug("Start");
        LogWriter.l.info("jdbc.poolName = ", poolName);
        LogWriter.l.info("jdbc.dbURL = ", dbURL);
        LogWriter.l.info("jdbc.driver = ", driverClassName);
        LogWriter.l.info("jdbc.username = ", user);
        LogWriter.l.info("jdbc.password = ", "******");
        LogWriter.l.info("jdbc.maxPoolSize = ", maxPoolSize);

        try {
            // Loading the driver class lets DriverManager find it later; a missing class becomes a
            // ServerCyberixException naming it.
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new ServerCyberixException(
                new String[] {
                    "Класс БД драйвера '", driverClassName,
                    "' не обнаружен."});
        } catch (Exception e) {
            throw new ServerCyberixException(
                new String[]{
                    "Ошибка инсталляции класс БД драйвера '",
                    driverClassName, "' : ", e.getMessage()});
        }

        this.poolName = poolName;
        this.dbURL = dbURL;
        this.user = user;
        this.password = password;
        this.maxPoolSize = maxPoolSize;

        // The map stays empty here; connections are opened lazily by getConnection, so a new pool
        // holds none.
        connections = new HashMap<Connection, Boolean>();

        LogWriter.l.info("Created Connection pool.");

        LogWriter.l.debug("Finish.");
    }

    /**
     * Информация о пуле соединений
     *
     * @return информация о пуле соединений
     */
    @Override
    public String toString() {
        // Gives the URL and user as "url [user ]", without the password.
        StringBuilder result = new StringBuilder(64);
        result.append(this.dbURL);
        result.append(" [");
        result.append(this.user);
        result.append(" ]");

        return result.toString();
    }


    /**
     * Конструктор
     *
     * @param dbPar класс хранения параметров БД
     * @throws Exception выбрасывается если не удалось инициализировать
     * пул соединений
     */
    public ConnectionPool(DBPar dbPar) throws Exception {
        // Delegates to the main constructor, so DBPar's fallback pool size (64 when its text does
        // not parse) applies here.
        this(dbPar.getPoolName(),
                dbPar.getDbURL(),
                dbPar.getDriverClassName(),
                dbPar.getUser(),
                dbPar.getPassword(),
                dbPar.getMaxPoolSize());
    }

    /**
     * Вернуть свободное соединение
     *
     * @return найденное соединение
     * @throws ServerCyberixException исключение
     */
    public synchronized Connection getConnection() throws ServerCyberixException {

// Once close has run, callers get null instead of a connection, so they must check for it.
if(closing) return null;

        try {
            Connection con;
            Connection conn;
            boolean busy;

            Set<Connection> cons = connections.keySet();
            for (Iterator iterator = cons.iterator(); iterator.hasNext(); ) {
                con = (Connection) iterator.next();
                busy = connections.get(con);
                // A false flag means idle; the first idle connection found is the one tested and
                // handed out.
                if (!busy) {
                    try {
                        DBUtils.checkConnection(con);
                    } catch (Exception e) {
                        // тихо закрываем старый коннект
                        DBUtils.closeDbConnect(con);
                        // удаляем его из коллекции
                        delete (con);
                        // пересоздаем коннект
                        LogWriter.db.error("Test DB connect error", e);
                        // The broken connection was already closed and removed, so a fresh one
                        // takes its place. If setting the encoding fails, it is closed too and the
                        // pool ends up one smaller.
                        con = DriverManager.getConnection(dbURL, user, password);
                        LogWriter.db.info("Restored connection = ",
                            con.toString());

                        // добавляем кодировку для соединения //
                        ResponseErrorCode retCode =
                            DBUtils.execQuery(con, "set names utf8;");
                        if (!retCode.equals(ResponseErrorCode.NONE)) {
                            DBUtils.closeDbConnect(con);
                            throw new ServerCyberixException(
                                "Ошибка при назначении кодировки SQL-соединения");
                        }
                    }
                    // This marks the connection busy and returns at once. The replacement path has
                    // changed the map, and returning stops the iterator from being used again.
                    connections.put(con, true);
                    return con;
                }
            }

            LogWriter.db.info("Not a free connection.");

            // Growth is capped. For example, with maxPoolSize 64 and 64 busy entries, the call
            // fails and sets an error message on QmsHeader instead of opening a 65th connection.
            if (connections.size() >= maxPoolSize) {
                QmsHeader.getInstance().setErrorMessage(
                    "Недостаточное кол-во соединений с базой данных. Возможна потеря данных.");

                throw new ServerCyberixException(
                    3000,
                    new Object[]{
                        "Превышен максимальный размер пула конектов '",
                        maxPoolSize, "'.\n" +
                        "Сейчас '", connections.size(), "'. Обратитесь позднее."
                    }
                );
            }

            conn = DriverManager.getConnection(dbURL, user, password);
            if (conn != null) {
                // The connection is registered as busy before the encoding is set. That is why
                // failure must delete it from the map and not just close it.
                connections.put(conn, true);
                LogWriter.db.info("Increasing connection pool, new size = ",
                    connections.size(), ", new connection = ", conn.toString());

                // добавляем кодировку для соединения //
                ResponseErrorCode retCode =
                    DBUtils.execQuery(conn, "set names utf8;");
                if (!retCode.equals(ResponseErrorCode.NONE)) {
                    delete(conn);
                    DBUtils.closeDbConnect(conn);
                    throw new ServerCyberixException(
                        "Ошибка при назначении кодировки SQL-соединения");
                }
            } else {
                throw new ServerCyberixException(
                    "Ошибка создания коннекта к БД. Обратитесь к администратору.");
            }

            return conn;
        } catch (SQLException sqe) {
            LogWriter.db.error("sql error", sqe);
            throw new ServerCyberixException(
                sqe,
                new Object[]{
                    "SQL ошибка получения свободного коннекта :\n",
                    sqe
                });
        } catch (ServerCyberixException se) {
            LogWriter.db.error("ServerCyberixException error", se);
            throw se;
        } catch (Exception e) {
            LogWriter.db.error("system error", e);
            throw new ServerCyberixException(
                e,
                new Object[]{
                    "Системная ошибка получения свободного коннекта :\n",
                    e
                });
        }
    }

    /**
     * Удалить подключение
     *
     * @param con соединение которое удалить
     */
    private void delete(Connection con) {
        // Skips null so callers need not check before removing.
        if (con != null) {
            connections.remove(con);
        }
    }

    /**
     * Возвращение соединения
     *
     * @param returned возвращаемое соединение
     */
    public synchronized void returnConnection(Connection returned) {

        Connection con;
        Set<Connection> cons = connections.keySet();
        // The match is found by equals in a linear scan. A connection the pool does not hold is
        // ignored silently, and its flag is left alone.
        for (Iterator iterator = cons.iterator(); iterator.hasNext(); ) {
            con = (Connection) iterator.next();
            if (con.equals(returned)) {
                connections.put(con, false);
                break;
            }
        }
    }

    /**
     * Получение размера пула
     *
     * @return размер пула соединений
     */
    public synchronized int getSize() {
        return connections.size();
    }

    /**
     * Получение количества незанятых соединений
     *
     * @return количество незанятых соединений
     */
    public synchronized int getFreeSize() {
        // Counts entries whose flag is false, so free plus busy always equals getSize at the
        // moment of the call.
        int result = 0;
        Boolean busy;
        Collection<Boolean> busyArr = connections.values();
        for (Iterator iterator = busyArr.iterator(); iterator.hasNext(); ) {
            busy = (Boolean) iterator.next();
            if (!busy) {
                result++;
            }
        }

        return result;
    }

    /**
     * Закрытие пула соединений
     */
    public synchronized void close() {
        LogWriter.db.debug("Start");
        // The flag is set first, and nothing in this class clears it, so the pool cannot hand out
        // connections after closing.
        closing = true;

        Connection con;
        Set<Connection> cons = connections.keySet();
        for (Iterator iterator = cons.iterator(); iterator.hasNext(); ) {
            con = (Connection) iterator.next();
            LogWriter.db.debug("--- Close connection = ", con);
            try {
                // A failure closing one connection is logged and does not stop the others from
                // being closed.
                con.close();
            } catch (Exception e) {
                LogWriter.db.error("Close connection error.", e);
            }
        }

        // Clearing after the loop leaves getSize and getFreeSize at 0.
        connections.clear();

        LogWriter.db.debug("Finish");
    }

    /**
     * Получение имени пула
     *
     * @return имя пула соединений
     */
    public String getName() {
        return poolName;
    }

    /**
     * получение соединений
     *
     * @return соединения
     */
    public Map getConnections() {
        // Returns the same map the pool changes under its own lock, not a snapshot.
        return connections;
    }

    /**
     * Получение максимального размера пула
     *
     * @return максимально возможный размер пула
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Получения информации о состоянии пула
     *
     * @return информация о состоянии пула соединений
     */
    public StringBuilder getInfo() {
        // Size and free count are taken in separate synchronized calls before the busy list, so
        // the three may disagree if other threads borrow or return connections in between.
        StringBuilder result = new StringBuilder(256);
        result.append("\nName of connectionPool '");
        result.append(this.getName());
        result.append("'");
        result.append("\n - size : ");
        result.append(this.getSize());
        result.append("\n - free : ");
        result.append(this.getFreeSize());
        result.append("\n - max size : ");
        result.append(this.getMaxPoolSize());
        result.append("\n = Connections:");

        Boolean busy;
        // The lock is held while iterating over the values, so other synchronized methods cannot
        // change the map during the loop.
        synchronized (this) {
            Collection<Boolean> cons = connections.values();
            for (Iterator iterator = cons.iterator(); iterator.hasNext(); ) {
                busy = (Boolean) iterator.next();
                result.append("\n\t -- busy : ");
                result.append(busy);
            }
        }

        return result;
    }
}
