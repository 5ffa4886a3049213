package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;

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
	private static void checkTable(Connection conn, final String tableName) throws ServerCyberixException {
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
			if (sex.toString().toLowerCase().contains("duplicate entry")) {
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
			throw new ServerCyberixException(300, "Connection is null.");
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

}
