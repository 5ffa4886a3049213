/*
 * Writes channel-switch records into the cast switch table through one shared instance.
 * addCastSwitch inserts a single row over a connection the caller supplies. The public
 * putMultipleValues borrows a connection from the statistics pool via ConnectionsDB and passes it
 * to the private overload, which builds one multi-row INSERT. It then turns the resulting error
 * code, or any exception, into a ResponseObj and always hands the connection back in finally.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.cyberix.qms.db.common.ValueField;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.TimeTools;

public class CastSwitchStorage implements QueueStorage<CastSwitch> {

    /**
     * Created eagerly, and the class has no fields, so every caller shares the same stateless
     * instance.
     */
    private static CastSwitchStorage ourInstance = new CastSwitchStorage();
    public static CastSwitchStorage getInstance() {return ourInstance;}

    /**
     * Добавление записи в базу данных о переключении канала
     *
     * @param connection  connection к базе данных
     * @param castSwitch запись о переключении канала
     * @return ответ от базы данных
     */
    public ResponseErrorCode addCastSwitch(final Connection connection,
                                           final CastSwitch castSwitch) {
        // Both ids must be at least 1, so a record with dev id 0 is rejected with an exception
        // instead of an error code.
        if ( (castSwitch == null) || (castSwitch.getDevId() < 1) ||
                (castSwitch.getCastId() < 1))
            throw new IllegalArgumentException ("Illegal CastPopularity object");

        if (connection == null)
            throw new IllegalArgumentException ("Illegal Connection object" );

        // Start and end times go through TimeTools.dateToSqlString and are wrapped in single
        // quotes inside the SQL text.
        String query = String.format("INSERT INTO %s (dev_id, cast_id, channel, time_start, time_end)" +
                        " VALUES (%d, %d, %d, '%s', '%s')",
                DBCons.CAST_SWITCH_TABLE_NAME, castSwitch.getDevId(), castSwitch.getCastId(),
                castSwitch.getChannel(),TimeTools.dateToSqlString(castSwitch.getTimeStart()),
                TimeTools.dateToSqlString(castSwitch.getTimeEnd()));

        // The DBUtils code is returned as is; ResponseErrorCode.NONE is the value the batch path
        // below treats as success.
        return DBUtils.execQuery(connection, query);
    }

    /**
     * Добавление записей в базу данных о переключении каналов
     *
     * @param values записи о переключении каналов
     * @return ответ от базы данных
     */
    @Override
    public ResponseObj putMultipleValues(final Collection<CastSwitch> values) {
        ResponseObj response;
        // Starts as null so finally can pass it even when acquisition failed;
        // ConnectionsDB.returnConnectionCnt only logs for a null connection.
        Connection connection = null;
        try {
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            ResponseErrorCode errorCode = putMultipleValues(connection, values);
            // NONE maps to OK; any other code maps to ERROR, and the code's text becomes the
            // message.
            if(errorCode.equals(ResponseErrorCode.NONE)) {
                response = new ResponseObj(ResponseCode.OK, errorCode);
            } else {
                response = new ResponseObj(ResponseCode.ERROR, errorCode);
                response.setMessage(errorCode.toString());
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e, "Failed to get connection from pool");
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
            response.setMessage(e.getMessage());
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to execute batch queries");
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
            response.setMessage(e.getMessage());
        } catch (Exception e) {
            response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.ERROR);
            response.setMessage(e.getMessage());
            LogWriter.l.error(e);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        return response;
    }

    /**
     * Добавление записей в базу данных о переключении каналов
     *
     * @param conn   connection к базе данных
     * @param values записи о переключении каналов
     * @return ответ от базы данных
     * @throws SQLException выбрасывается при ошибке добавления записи
     */
    private ResponseErrorCode putMultipleValues(final Connection conn, final Collection<CastSwitch> values) throws SQLException {
        // An empty collection would leave the INSERT with no VALUES tuples, so it is refused
        // before any SQL is built.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("Illegal ValueDBLs objects");
        }

        if (conn == null) {
            throw new IllegalArgumentException("Illegal connection object");
        }

        // A local SimpleDateFormat is made on each call because SimpleDateFormat is not
        // thread-safe and this instance is shared.
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // LOW_PRIORITY is MySQL syntax that defers the insert while other clients read the table.
        String query = String.format("INSERT LOW_PRIORITY INTO %s (%s, %s, %s, %s, %s) VALUES ",
                DBCons.CAST_SWITCH_TABLE_NAME,
                ValueField.dev_id, ValueField.cast_id, ValueField.channel,
                ValueField.time_start, ValueField.time_end);

        String template = "(%d, %d, %d, '%s', '%s')";
        StringBuilder valuesBuilder = new StringBuilder();
        // Tuples are joined with ",\n" added only before the second and later ones; two records
        // give "(a, b, c, 's', 'e'),\n(d, e, f, 's', 'e')".
        for (CastSwitch value : values) {
            if(valuesBuilder.length() > 0) {
                valuesBuilder.append(",\n");
            }

            valuesBuilder.append (String.format(
                            template,
                            value.getDevId(),
                            value.getCastId(),
                            value.getChannel(),
                            TimeTools.formatDate(value.getTimeStart(), sqlFormat),
                            TimeTools.formatDate(value.getTimeEnd(), sqlFormat)
                    ));
        }

        query += valuesBuilder.toString();

        // The whole batch is one statement, so it yields a single result code for all rows.
        return DBUtils.execQuery(conn, query);

    }

    @Override
    public void putBatchValues(final Collection<CastSwitch> values) {
    }

}
