package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.cyberix.qms.db.common.ValueField;
import org.cyberix.qms.db.logic.AlarmDevice;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.TimeTools;

/**
 *
 * Хранит алармовые события по устройству и счетчику в таблице alarm_devices
 *
 */
public class AlarmDeviceStorage implements QueueStorage<AlarmDevice> {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static AlarmDeviceStorage ourInstance = new AlarmDeviceStorage();

    /**
     * instance class
     * @return AlarmDeviceStorage instance
     */
    public static AlarmDeviceStorage getInstance() {
        return ourInstance;
    }

    /**
     * Добавляет данные из объекта AlarmDevice
     * в таблицу alarm_devices
     * @param conn Соединение с БД
     * @param device алармовый объект
     * @return ответ
     */
    public ResponseErrorCode addAlarmCounter(Connection conn, AlarmDevice device) {
        ResponseErrorCode retCode;

        // Null input is reported as INTERNAL rather than thrown, unlike cleanAlarmCounters and
        // getAlarmCountByCounter.
        if (device == null || conn == null) {
            LogWriter.db.error("Connection or Device is null");
            return ResponseErrorCode.INTERNAL;
        }


        try {
            String sql = "INSERT INTO alarm_devices (dev_id, counter_id, server_time) VALUES ";
            // Values are formatted into the statement text. server_time is written as a quoted
            // string from TimeTools.dateToSqlString.
            sql += String.format("(%d,%d,'%s')",
                    device.getDevId(), device.getCounterId(),
                    TimeTools.dateToSqlString(device.getServerTime()));

            retCode = DBUtils.execQuery(conn, sql, device);
        } catch (Exception e) {
            // Any failure, including a formatting error while building the statement, becomes
            // UNKNOWN_CODE.
            LogWriter.db.error(" Error ",  e);
            return ResponseErrorCode.UNKNOWN_CODE;
        }

        return retCode;
    }


    /**
     *
     * Очищает таблицу от данных ранее даты lastDate
     *
     * @param conn соединение с БД
     * @param lastDate дата, данные до которой будут удалены
     * @return ответ
     */
    public ResponseErrorCode cleanAlarmCounters(Connection conn, Date lastDate) {
        if (lastDate == null)
            throw new IllegalArgumentException("Illegal argument lastDate\r");
        if (conn == null)
            throw new IllegalArgumentException("Illegal argument connection\r");

        // Strict less-than, so rows stamped exactly at lastDate are kept.
        String sql = String.format("DELETE FROM %s WHERE server_time < '%s'", "alarm_devices",
                TimeTools.dateToSqlString(lastDate));

        return DBUtils.execQuery(conn, sql);
    }


    /**
     * Отдает кол-во алармов для конкретного устройства и счетчика
     * @param connection соединение с БД
     * @param value объект, из которого берем данные (устройство, счетчик)
     * @param alarmDevice объект с данными из БД
     * @return код результата
     * @throws SQLException исключения
     */
    public ResponseErrorCode getAlarmCountByCounter(Connection connection, ValueDBL value, AlarmDevice alarmDevice) throws SQLException {
        if (connection == null)
            throw new IllegalArgumentException("Illegal argument connection\t");
        // Both ids must be positive and a start time must be given. Violations are thrown as
        // caller errors, not returned as codes.
        if (value == null || value.getCounterId() < 1 || value.getDevId() < 1 || value.getTimeStart() == null)
            throw new IllegalArgumentException("Illegal argument value\t");

        Statement statement = null;
        ResultSet resultSet = null;

        // формируем запрос к БД
        String sql = String.format("SELECT count(*), MAX(server_time) FROM %s WHERE dev_id = %d AND counter_id = %d AND server_time > '%s'",
                "alarm_devices", value.getDevId(), value.getCounterId(), TimeTools.dateToSqlString(value.getTimeStart()));
        LogWriter.db.debug(sql);
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);

        	// заполняем объект необходимыми данными если результат запроса не пустой
            if (resultSet.next()) {
                // count(*) without GROUP BY always yields one row, so "no alarms after timeStart"
                // shows up as MAX(server_time) being NULL. wasNull refers to the last column read,
                // so getTimestamp(2) must come right before the check.
                alarmDevice.setServerTime(resultSet.getTimestamp(2));
                if (resultSet.wasNull())
                    return ResponseErrorCode.DB_NOT_FOUND_ALARM_COUNTER;
                // The alarm count is stored in the id field, and the newest alarm time in
                // serverTime.
                alarmDevice.setId(resultSet.getLong(1));
            } else {
                return ResponseErrorCode.DB_NOT_FOUND_ALARM_COUNTER;
            }

        } finally {
            DBUtils.closeSql(statement, resultSet);
        }

        return ResponseErrorCode.NONE;
    }

    /**
     * Берет соединение с БД и отдает данные из таблицы alarm_devices
     *
     * @param value объект, из которого берем данные (устройство, счетчик)
     * @return Объект из таблицы alarm_devices
     */
    public AlarmDevice getAlarmCountByCounter(ValueDBL value) {
        Connection connection = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();

            AlarmDevice alarmDevice = new AlarmDevice();

            ResponseErrorCode errorCode = getAlarmCountByCounter(connection, value, alarmDevice);

            // Any non-NONE code, including "no alarms", yields null, so null means either no data
            // or a failure.
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                return null;
            }

            return alarmDevice;
        } catch (IllegalArgumentException ex) {
            LogWriter.db.error(ex.getMessage(), ex);
        } catch (SQLException e) {
            LogWriter.db.error(e.getMessage(), e);
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e.getMessage(), e);
        } finally {
        	// возвращаем соединение
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }

        return null;
    }

    /**
     * Интерфейс QueueStorage. Объявлено для реализации inteface
     * @param vals коллекция значений
     */
    @Override
    public void putBatchValues(Collection<AlarmDevice> vals) {}

    /**
     * отвечает за вставку данных в таблицу alarm_devices
     * @param vals коллекция алармовых объектов
     * @return ответ
     */
    @Override
    public ResponseObj putMultipleValues(Collection<AlarmDevice> vals) {
        Connection connection = null;
        ResponseObj responseObj = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();

            // A null or empty vals throws IllegalArgumentException in the overload below, and it
            // arrives here as the generic ERROR branch.
            ResponseErrorCode errorCode = putMultipleValues(connection, vals);
            if (errorCode.equals(ResponseErrorCode.NONE)) {
                responseObj = new ResponseObj(ResponseCode.OK, errorCode);
            } else {
                responseObj = new ResponseObj(ResponseCode.ERROR, errorCode);
                responseObj.setMessage(errorCode.toString());
            }

        } catch (ServerCyberixException e) {
            // Raised when a connection cannot be taken from the pool.
            LogWriter.db.error(e, "Failed to get connection from pool");
            responseObj = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
            responseObj.setMessage(e.getMessage());
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to execute batch queries");
            responseObj = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
            responseObj.setMessage(e.getMessage());
        } catch (Exception e) {
        	responseObj = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.ERROR);
        	responseObj.setMessage(e.getMessage());
        	LogWriter.l.error(e);
        } finally {
        	// возврат соединения
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }

        return responseObj;
    }

    /**
     * вставка данных в alarm_devices
     * @param vals данные для вставки
     * @return ответ
     * @throws SQLException
     */
    private ResponseErrorCode putMultipleValues(Connection conn, Collection<AlarmDevice> vals) throws SQLException {
        if (vals == null || vals.isEmpty())
            throw new IllegalArgumentException("Illegal ValueDBLs objects");
        if (conn == null)
            throw new IllegalArgumentException("Illegal connection object");

        // SimpleDateFormat is not thread-safe, so each call builds its own.
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // передаем значения из объекта в строку sql запроса
        String sql = String.format(
                "INSERT LOW_PRIORITY INTO %s (%s, %s, %s) VALUES ",
                "alarm_devices",
                ValueField.dev_id,
                ValueField.counter_id,
                ValueField.server_time);

        // One tuple per element joined into a single multi-row INSERT. Two devices give
        // (1,2,'...'),\n(3,4,'...'). LOW_PRIORITY is MySQL syntax.
        String template = "(%d,%d,'%s')";
        StringBuilder valuesBuilder = new StringBuilder();
        for (AlarmDevice value : vals) {
            // The separator goes only between tuples, never before the first.
            if (valuesBuilder.length() > 0)
                valuesBuilder.append(",\n");
            valuesBuilder.append(String.format(template,
                    value.getDevId(),
                    value.getCounterId(),
                    TimeTools.formatDate(value.getServerTime(), sqlFormat)));
        }

        sql += valuesBuilder.toString();

        return DBUtils.execQuery(conn, sql);
    }
}
