/*
 * Inserts ValueDBL records into value_dbl in three ways: one row with values formatted into the
 * SQL text, a JDBC batch of prepared inserts, or one multi-row INSERT statement. Every form uses
 * INSERT LOW_PRIORITY, writes subsystem as its decimal string and formats the three times as
 * yyyy-MM-dd HH:mm:ss. The single-row insert uses the caller's connection. The collection methods
 * borrow a connection from ConnectionsDB and return it in finally. The singleton has no other
 * state.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.cyberix.qms.db.common.ValueField;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.TimeTools;

/**
 * Class for writing value_dbl records
 * @see ValueDBL
 */
public class ValueStorage implements QueueStorage<ValueDBL>{

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static ValueStorage ourInstance = new ValueStorage();

	/**
	 * Get instance of ValueStorage class
	 * @return instance of ValueStorage class
	 */
	public static ValueStorage getInstance() {
		return ourInstance;
	}

	/**
	 * Insert new ValueDBL
	 * @param conn Connection
	 * @param value ValueDBL
	 * @return ResponseErrorCode
	 * @see ValueDBL
	 */
	public ResponseErrorCode putValueItem(Connection conn, ValueDBL value) {
		// The caller supplies and keeps the connection. A new SimpleDateFormat is made per call
		// because that class is not thread-safe.
		if (value == null)
			throw new IllegalArgumentException("Illegal ValueDBL object");
		if (conn == null)
			throw new IllegalArgumentException("Illegal connection object");
		SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Ids and channel go through %d; value goes through Double.toString, which always uses a
		// dot, so the decimal separator does not depend on locale.
		String sql = String.format("INSERT LOW_PRIORITY INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) " +
			"VALUES (%d, %d, %d, '%s', %d, '%s', '%s', '%s', %s)",
			"value_dbl", ValueField.dev_id, ValueField.cast_id,
			ValueField.counter_id, ValueField.subsystem, ValueField.channel,
			ValueField.time_start, ValueField.time_end, ValueField.server_time,
			ValueField.value, value.getDevId(), value.getCastId(),
			value.getCounterId(), Integer.toString(value.getSubsystem()), value.getChannel(),
			TimeTools.formatDate(value.getTimeStart(), sqlFormat),
			TimeTools.formatDate(value.getTimeEnd(), sqlFormat),
			TimeTools.formatDate(value.getServerTime(), sqlFormat),
		  	Double.toString(value.getValue()));

		return DBUtils.execQuery(conn, sql);
	}

	/**
	 * Rejects a null or empty collection and lets SQLException propagate to the public overload.
	 * The parameter order matches the column list above.
	 */
	private void putBatchValues(Connection conn, Collection<ValueDBL> values) throws SQLException{
		if (values == null || values.isEmpty())
			throw new IllegalArgumentException("Illegal ValueDBLs objects");
		if (conn == null)
			throw new IllegalArgumentException("Illegal connection object");
		SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sql = String.format("INSERT LOW_PRIORITY INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"value_dbl", ValueField.dev_id, ValueField.cast_id,
				ValueField.counter_id, ValueField.subsystem, ValueField.channel,
				ValueField.time_start, ValueField.time_end, ValueField.server_time,
				ValueField.value);

		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(sql);

			for (ValueDBL value : values) {
				statement.setLong(1, value.getDevId());
				statement.setLong(2, value.getCastId());
				statement.setLong(3, value.getCounterId());
				statement.setString(4, Integer.toString(value.getSubsystem()));
				statement.setInt(5, value.getChannel());
				statement.setString(6, TimeTools.formatDate(value.getTimeStart(), sqlFormat));
				statement.setString(7, TimeTools.formatDate(value.getTimeEnd(), sqlFormat));
				statement.setString(8, TimeTools.formatDate(value.getServerTime(), sqlFormat));
				statement.setDouble(9, value.getValue());
				statement.addBatch();
			}
			// All rows go in one executeBatch call; the per-row update counts are not read.
			statement.executeBatch();

		} finally {
			DBUtils.closeSql(statement);
		}
	}

	/**
	 * Reports nothing to the caller: pool, SQL and other failures are only logged. This includes
	 * the IllegalArgumentException for an empty or null collection.
	 */
	@Override
	public void putBatchValues(Collection<ValueDBL> values){
		Connection connection = null;
		try{
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			putBatchValues(connection, values);
		} catch (ServerCyberixException e) {
			LogWriter.db.error(e,"Failed to get connection from pool");
		} catch (SQLException e) {
			LogWriter.db.error(e,"Failed to execute batch queries");
		} catch (Exception e){
			LogWriter.l.error(e);
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
	}

	private ResponseErrorCode putMultipleValues(Connection conn, Collection<ValueDBL> values) throws SQLException{
		if (values == null || values.isEmpty())
			throw new IllegalArgumentException("Illegal ValueDBLs objects");
		if (conn == null)
			throw new IllegalArgumentException("Illegal connection object");
		SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sql = String.format("INSERT LOW_PRIORITY INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) " +
						"VALUES ",
				"value_dbl", ValueField.dev_id, ValueField.cast_id,
				ValueField.counter_id, ValueField.subsystem, ValueField.channel,
				ValueField.time_start, ValueField.time_end, ValueField.server_time,
				ValueField.value);

		// One tuple per value, joined with ",\n"; two values give "(...),\n(...)" after VALUES.
		String template = "(%d, %d, %d, '%s', %d, '%s', '%s', '%s', %s)";

		StringBuilder valuesBuilder = new StringBuilder();
		for (ValueDBL value : values) {
			if (valuesBuilder.length() > 0)
				valuesBuilder.append(",\n");
			valuesBuilder.append(String.format(
					template, value.getDevId(), value.getCastId(),
					value.getCounterId(), Integer.toString(value.getSubsystem()), value.getChannel(),
					TimeTools.formatDate(value.getTimeStart(), sqlFormat),
					TimeTools.formatDate(value.getTimeEnd(), sqlFormat),
					TimeTools.formatDate(value.getServerTime(), sqlFormat),
					Double.toString(value.getValue())));
		}
		sql += valuesBuilder.toString();

		return DBUtils.execQuery(conn, sql);
	}

	/**
	 * NONE from the insert becomes OK. Any other code becomes ERROR with the code as the message.
	 * Pool failure maps to INTERNAL, SQLException to DB_COMMON, and anything else (such as an
	 * empty collection) to ERROR.
	 */
	@Override
	public ResponseObj putMultipleValues(Collection<ValueDBL> values){
		ResponseObj response;
		Connection connection = null;
		try{
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = putMultipleValues(connection, values);
			if (errorCode.equals(ResponseErrorCode.NONE)){
				return new ResponseObj(ResponseCode.OK, errorCode);
			}
			response = new ResponseObj(ResponseCode.ERROR, errorCode);
			response.setMessage(errorCode.toString());
		} catch (ServerCyberixException ex) {
			LogWriter.db.error(ex,"Failed to get connection from pool");
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException ex) {
			LogWriter.db.error(ex, "Failed to execute batch queries");
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(ex.getMessage());
		} catch (Exception ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.ERROR);
			response.setMessage(ex.getMessage());
			LogWriter.l.error(ex);
		}finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}
		return response;
	}
}
