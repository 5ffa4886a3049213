package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.TimeTools;

/**
 * Database utilities functions needed for works
 */
public class DBUtils {
	
	/**
	 * Verifies that the connection is usable for the main schema and that every main table exists.
	 * Any failure surfaces as ServerCyberixException.
	 */
	public static void checkQmsMainTables(Connection conn) throws ServerCyberixException {
    	LogWriter.db.debug("Start");
    	try {
	    	if(conn == null) {
				LogWriter.db.error("conn not init, error exit.");
				throw new ServerCyberixException("Connection is null");
			}
	    	
	    	checkTablesMainDb(conn);
    	}catch(ServerCyberixException ex) {
			// Rethrown unchanged so that specific messages such as a missing table name are not
			// wrapped a second time by the generic handler below.
			throw ex;
		} catch (Exception e) {
			LogWriter.db.error("can not checkAcsMainTables, error exit.", e);
			throw new ServerCyberixException(e, new Object[] {"Ошибка проверки таблиц БД :\n", e});
		}
    	
    	LogWriter.db.debug("Finish");
    	}
	
	/**
	 * Checks whether the table exists
	 * @param [in] conn - SQL connection
	 * @param [in] tableName - table name
	 */
	static void checkTable(Connection conn, final String tableName) throws ServerCyberixException {
		if (conn == null) {
			LogWriter.db.error("Bad SQL connection\n");
			throw new ServerCyberixException("Bad SQL connection");
		}
		
		// Presence is decided by ConnectionsDB; this method only turns a negative answer into an
		// exception.
		boolean table_presented = ConnectionsDB.getInstance().checkTablePresented(conn, tableName);
		
		if (!table_presented) {
			LogWriter.db.error(String.format("Table '%s' not found\n", tableName));
			throw new ServerCyberixException(new String[] {"Table not found: ", tableName});
		}
		LogWriter.db.debug(String.format("Table '%s' is presented\n", tableName));
	}
	
	/**
	 * Checks that all main tables of the database exist
	 * @param [in] conn - connection SQL
	 */
	private static void checkTablesMainDb(Connection conn) throws ServerCyberixException {
		LogWriter.db.debug("\n-- Check database MAIN tables start -- \n");
		if (conn == null) {
			LogWriter.db.error("Bad SQL connection\n");
			throw new ServerCyberixException("Bad SQL connection");
		}
		
		// Tables are checked in this order and the first missing one throws, so the error names
		// only that table and later ones are not checked.
		checkTable(conn, "counters");
		checkTable(conn, "casts");
		checkTable(conn, "filters");
		checkTable(conn, "groups");
		checkTable(conn, "products");
		checkTable(conn, "value_dbl");
		checkTable(conn, "applicationlinks");
		checkTable(conn, "cast_popularity");
		checkTable(conn, "cast_switch");
		checkTable(conn, "groups_10_min_stat");
		checkTable(conn, "groups_hour_stat");
		checkTable(conn, "groups_4_hours_stat");
		checkTable(conn, "groups_day_stat");
		checkTable(conn, "groups_4_days_stat");
		checkTable(conn, "groups_week_stat");
		checkTable(conn, "cast_hour_popularity");
		checkTable(conn, "cast_4_hours_popularity");
		checkTable(conn, "cast_day_popularity");
		checkTable(conn, "cast_4_days_popularity");
		checkTable(conn, "cast_week_popularity");
		checkTable(conn, "applications_hour_rating");
		checkTable(conn, "applications_6hours_rating");
		checkTable(conn, "applications_day_rating");
		checkTable(conn, "applications_15days_rating");

		LogWriter.db.debug("\n-- Check database MAIN tables finish -- \n");
	}
	
	/**
	 * Executes the received SQL query
	 * @param [in] conn - connection with the database
	 * @param [in] sql - SQL query
	 * @param [in/out] item - link to the object whose data have changed, from the database
	 */
	public static ResponseErrorCode execQuery(Connection conn, String sql, IDObject item) {
		if(conn == null) {
			LogWriter.db.error("Connection not initialized, error exit.");
		
			return ResponseErrorCode.INTERNAL;
		}
		Statement stat = null;
		ResultSet rs = null;
		try {
			stat = conn.createStatement();
			if(item == null)
				stat.executeUpdate(sql);
			else {
				stat.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
				rs = stat.getGeneratedKeys();
				if(rs.next())
					item.setId(rs.getLong(1));
			}
		} catch (SQLException sex) {
			LogWriter.db.error(sex, "exec query. sql = ", sql);
			// Duplicate detection relies on the driver's message text, matched case-insensitively.
			// Any other SQL failure becomes DB_COMMON.
			if (isDuplicate(sex)) {
				return ResponseErrorCode.DB_DUPLICATE_ITEM;
			}
			
			return ResponseErrorCode.DB_COMMON;
		} catch (Exception e) {
			LogWriter.db.error(e, "exec query. sql = ", sql);
			
			return ResponseErrorCode.DB_COMMON;
		} finally{
			// Runs on the early returns from the catch blocks too, so the statement is closed on
			// every path.
			closeSql(stat, rs);
		}
		
		return ResponseErrorCode.NONE;
	}
	
	/**
	 * Whether the SQL error is a duplicate key, told by the driver's message text.
	 */
	public static boolean isDuplicate(SQLException e) {
		return e.toString().toLowerCase().contains("duplicate entry");
	}

	/**
	 * Sets the statement's parameters from 1 on, each by its type, see setParam.
	 */
	static void setParams(PreparedStatement stat, List<Object> params) throws SQLException {
		int index = 1;
		for (Object value : params) {
			setParam(stat, index++, value);
		}
	}

	/**
	 * Sets one parameter: a String, Long or Integer as it is, a Date as
	 * TimeTools.dateToSqlString, null as SQL NULL.
	 */
	static void setParam(PreparedStatement stat, int index, Object value) throws SQLException {
		if (value instanceof String) {
			stat.setString(index, (String) value);
		} else if (value instanceof Long) {
			stat.setLong(index, (Long) value);
		} else if (value instanceof Integer) {
			stat.setInt(index, (Integer) value);
		} else if (value instanceof Date) {
			stat.setString(index, TimeTools.dateToSqlString((Date) value));
		} else if (value == null) {
			stat.setNull(index, Types.VARCHAR);
		} else {
			throw new IllegalArgumentException("Unsupported parameter type: " + value.getClass().getName());
		}
	}

	/**
	 * Timestamp -> java.util.Date, so that equals with other Dates works as usual; null stays null.
	 */
	public static Date toDate(Timestamp timestamp) {
		return timestamp == null ? null : new Date(timestamp.getTime());
	}

	/**
	 * Executes the received SQL query without reading generated keys
	 * @param conn - connection with the database
	 * @param sql - SQL query
	 */
	public static ResponseErrorCode execQuery(Connection conn, String sql) {
		return execQuery(conn, sql, null);
	}
	
	
	/**
	 * Closes the transmitted Statement and ResultSet
	 * @param stmt 
	 * @param rs
	 */
	public static void closeSql(Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception se) {
			LogWriter.db.error("err", se);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception se) {
			LogWriter.db.error("err", se);
		}
	}
	
	/**
	 * Checks the DataBase connection
	 *
	 * @param connection - connection to the database
	 * @throws ServerCyberixException
	 */
	public static void checkConnection(Connection connection) throws ServerCyberixException {
		// Error code 300 is used only for the null case. A live connection is one where "SELECT 1"
		// executes; its result is never read.
		if (connection == null) {
			throw new ServerCyberixException(CyberixException.ERROR, "Connection is null.");
		}

		Statement statement = null;
		ResultSet resultSet = null;
		Exception exception = null;
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT 1");
		} catch (Exception ex) {
			exception = ex;
			LogWriter.db.error(ex);
		} finally {
			closeSql(statement, resultSet);
		}
		// The failure is kept and raised only after the statement and result set have been closed.
		if (exception != null) {
			throw new ServerCyberixException(exception, new Object[] {"Failed to check connection"});
		}
	}

	/**
	 * Closes the transmitted PreparedStatement and ResultSet
	 *
	 * @param stmt - PreparedStatement
	 * @param rs - ResultSet
	 */
	public static void closeSql(PreparedStatement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception se) {
			LogWriter.db.error("err", se);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception se) {
			LogWriter.db.error("err", se);
		}
	}
	
	/**
	 * Method to close PreparedStatement
	 * @param stmt - PreparedStatement to close
	 */
	public static void closeSql(PreparedStatement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception se) {
			LogWriter.db.error("err", se);
		}
	}
	
	/**
	 * Method to rollback transaction
	 * @param conn - Connection object to which to do the rollback
	 */
	public static void dbRollback(Connection conn) {				
        try {
            if(conn != null) {
                conn.rollback();
            }
        } catch(Exception e) {
            LogWriter.l.error("DB rollback error.", e);
        }
    }
	
	/**
	 * Method to close connection
	 * @param conn - Connection object to close
	 */
	public static void closeDbConnect(Connection conn) {
		if(conn == null)
			return;
		
		try {				
			conn.close();
        } catch(Exception e) {
            LogWriter.db.error("Close connection error.", e);
        }		
	}

	/**
	 * Rows sent by one executeBatch at most.
	 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Sets the parameters of one row on the statement of a batch.
	 */
	public interface RowBinder<T> {
		void bind(PreparedStatement stat, T row) throws SQLException;
	}

	/**
	 * Adds one batch entry per row and executes them in batches of up to BATCH_SIZE rows.
	 */
	public static <T> void executeBatches(PreparedStatement stat, Collection<T> rows, RowBinder<T> binder)
			throws SQLException {
		int count = 0;
		for (T row : rows) {
			binder.bind(stat, row);
			stat.addBatch();
			count++;
			if (count % BATCH_SIZE == 0) {
				stat.executeBatch();
			}
		}
		if (count % BATCH_SIZE != 0) {
			stat.executeBatch();
		}
	}

	/**
	 * Runs the INSERT sql once per row, in batches of up to BATCH_SIZE rows. An empty collection
	 * writes nothing and gives NONE. Never throws: an error is logged and gives DB_COMMON; rows of
	 * batches already sent stay written.
	 */
	public static <T> ResponseErrorCode insertRows(Connection conn, String table, String sql,
			Collection<T> rows, RowBinder<T> binder) {
		if (rows.isEmpty()) {
			return ResponseErrorCode.NONE;
		}
		PreparedStatement stat = null;
		try {
			stat = conn.prepareStatement(sql);
			executeBatches(stat, rows, binder);
			return ResponseErrorCode.NONE;
		} catch (Exception e) {
			LogWriter.db.error(e, "Failed to insert into ", table, ", sql = ", sql);
			return ResponseErrorCode.DB_COMMON;
		} finally {
			closeSql(stat);
		}
	}

	/**
	 * Deletes the rows of table with timeColumn strictly before the cutoff, so rows stamped exactly
	 * at before are kept. Never throws: bad arguments give INTERNAL and an SQL error gives
	 * DB_COMMON, both logged.
	 */
	public static ResponseErrorCode deleteOlderThan(Connection conn, String table, String timeColumn, Date before) {
		if (conn == null || before == null) {
			LogWriter.db.error("Illegal argument: connection or date is null, table " + table);
			return ResponseErrorCode.INTERNAL;
		}

		String sql = String.format("DELETE FROM %s WHERE %s < ?", table, timeColumn);

		PreparedStatement stat = null;
		try {
			stat = conn.prepareStatement(sql);
			stat.setString(1, TimeTools.dateToSqlString(before));
			stat.executeUpdate();
			return ResponseErrorCode.NONE;
		} catch (Exception e) {
			LogWriter.db.error(e, "Failed to clean ", table, ", sql = ", sql);
			return ResponseErrorCode.DB_COMMON;
		} finally {
			closeSql(stat);
		}
	}

	/**
	 * Work done on a pooled connection, see execute.
	 */
	public interface ConnectionAction {
		ResponseErrorCode apply(Connection conn) throws SQLException;
	}

	/**
	 * Takes a connection from the pool, runs the action and turns its code into a ResponseObj:
	 * NONE gives OK, any other code ERROR with that code and errorMessage. IllegalArgumentException
	 * gives INTERNAL, SQLException (logged) and a pool failure give DB_COMMON. The connection is
	 * returned in finally.
	 */
	public static ResponseObj execute(ConnectionAction action, Supplier<String> errorMessage) {
		Connection conn = null;
		ResponseObj response;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			ResponseErrorCode errorCode = action.apply(conn);
			if (errorCode.equals(ResponseErrorCode.NONE)) {
				response = new ResponseObj(ResponseCode.OK);
			} else {
				response = new ResponseObj(ResponseCode.ERROR, errorCode);
				response.setMessage(errorMessage.get());
			}
		} catch (IllegalArgumentException ex) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
			response.setMessage(ex.getMessage());
		} catch (SQLException e) {
			LogWriter.db.error(e, errorMessage.get());
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage(e.getMessage());
		} catch (ServerCyberixException e) {
			response = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
			response.setMessage("Failed to get connection from pool. " + e.getMessage());
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return response;
	}

}
