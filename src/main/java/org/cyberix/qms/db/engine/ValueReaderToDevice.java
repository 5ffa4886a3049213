/*
 * Reads value_dbl rows for one device, one counter and one server-time range, and returns them as
 * a paged JSON object, as HTML table cells, or as a CSV file. The constructor checks the ValueDBL
 * and stores the paging, order and header alarm flag. initCounter resolves the counter's name,
 * which the CSV header and the ServerCounter lookups read. createWhereCause builds the shared
 * FROM/WHERE part once, and the count, JSON and CSV queries each add their own columns to a clone
 * of it. While reading, each row's value is written into the shared ValueDBL and checked against
 * the ServerCounter's max/min limits to decide whether it is shown as an alarm.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.common.SelectQuery;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the values described by one ValueDBL; that same ValueDBL is reused as a holder for each
 * row's value while the rows are formatted.
 */
public class ValueReaderToDevice implements ValueReader {

	/**
	 * Supplies the device id, counter id and time range for the WHERE clause, and the device and
	 * counter for the limit lookup.
	 */
	private ValueDBL value;

	/**
	 * 1-based page number; the JSON query skips (page - 1) * rows rows.
	 */
	private int page;
	/**
	 * Page size, used as the LIMIT count and as the divisor for the page total.
	 */
	private int rows;
	/**
	 * Appended after "server_time" in the ORDER BY of the paged JSON query.
	 */
	private OrderType orderType;

	/**
	 * Affects only the header produced by getHeader, not the per-row alarm checks.
	 */
	private boolean isAlarm;

	/**
	 * Cached base query built on first use by createWhereCause; only clones of it receive columns,
	 * joins, limits or order.
	 */
	private SelectQuery selectQuery;

	/**
	 * Конструктор класса
	 * @param value ValueDBl
	 */
	public ValueReaderToDevice(ValueDBL value, int page,
	        int rows, OrderType orderType, boolean alarm) {
		// Page, rows and order are not checked here. Page is later used as a 1-based page number, so
		// it must be at least 1; rows of 0 give no pages.
		if (value == null || value.getCounterId() < 1
		        || value.getCounter() == null || value.getTimeEnd() == null
		        || value.getTimeStart() == null || value.getDevId() < 1
		        || value.getDevice() == null) {
			// Every field checked here is read later: the ids and times go into the WHERE clause,
			// and the device and counter feed the ServerCounter lookup.
			throw new IllegalArgumentException("Illegal argument value");
		}
		this.page = page;
		this.rows = rows;
		this.orderType = orderType;
		this.value = value;
		isAlarm = alarm;
	}

	/**
	 * Инициализация значений в счётчике
	 * @return ResponseErrorCode
	 */
	private ResponseErrorCode initCounter() {
		// A counter with a positive id but no name is resolved through CounterStorage, and any
		// response code other than OK fails. A counter with neither an id nor a name fails as
		// well. A named counter passes whatever its id.
		Counter counter = value.getCounter();
		if (counter.getId() > 0) {
			if (counter.getName() == null) {
				if (!CounterStorage.getInstance().getCounterById(counter)
				        .getCode().equals(ResponseCode.OK)) {
					return ResponseErrorCode.DB_NOT_FOUND_COUNTER;
				}
			}
		} else if (counter.getName() == null) {
			return ResponseErrorCode.DB_NOT_FOUND_COUNTER;
		}
		return ResponseErrorCode.NONE;
	}

	/**
	 * The column order here matches the five header placeholders in createCsvFile. The result is
	 * null only when cloning the base query fails.
	 */
	private String createSqlForCsv() {
		try {
			SelectQuery selectQuery = createWhereCause();
			String columns = "v.time_start, v.time_end, c.url, "
			        + "v.channel, v.value";
			selectQuery.addSelect(columns);
			selectQuery.addLeftJoin("casts c", "v.cast_id = c.id");
			return selectQuery.getQuery();
		} catch (CloneNotSupportedException ex) {
			LogWriter.qms.error("Error in clone SelectQuery", ex);
		}
		return null;
	}

	@Override
    public boolean createCsvFile(String filename) {
	    LogWriter.db.debug("<--------Begin of create file '"
	            + filename + "'--------->");
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = ConnectionsDB.getInstance().
			        getConnectionCnt();
			
			// Runs before the statement is bound because parameter 5 reads the counter name.
			ResponseErrorCode retCode = initCounter();
			if (!retCode.equals(ResponseErrorCode.NONE)) {
				return false;
			}
			String columnNames = "?, ?, ?, ?, ?";

			String sql = String.format(
			        "SELECT %s UNION %s INTO OUTFILE '%s'",
			        columnNames, createSqlForCsv(), escapeSqlLiteral(filename));
			LogWriter.db.debug(sql);
			statement = connection.prepareStatement(sql);
			statement.setString(1, "Time_Start");
			statement.setString(2, "Time_End");
			statement.setString(3, "CastUrl");
			statement.setString(4, "Channel");
			statement.setString(5, value.getCounter().getName());
			statement.executeQuery();
			LogWriter.db.debug("<--------End of create file '"
		            + filename + "'--------->");
			return true;
		} catch (Exception ex) {
			LogWriter.db.error("err", ex);
		} finally {
			// Runs on every exit, including the early false return, so the pooled connection is
			// always handed back.
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
			DBUtils.closeSql(statement, null);
		}
		return false;
	}

	/**
	 * Doubles backslashes and single quotes so the file name stays one string literal; for example
	 * a'b\c becomes a''b\\c. A null input returns null.
	 */
	private static String escapeSqlLiteral(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The first call builds FROM value_dbl v with dev_id, counter_id and an inclusive BETWEEN on
	 * server_time; later calls reuse it. A clone is returned so that one query's added columns or
	 * limits never leak into the next.
	 */
	private SelectQuery createWhereCause() throws CloneNotSupportedException {
		if (selectQuery == null) {
			selectQuery = new SelectQuery();
			selectQuery.addFrom("value_dbl v ");
			String where = "v.dev_id = " + value.getDevId();
			selectQuery.addWhere(where);
			where = "v.counter_id = " + value.getCounterId();
			selectQuery.addWhereAnd(where);
			where = String.format("v.server_time BETWEEN '%s' AND '%s'",
			        TimeTools.dateToSqlString(value.getTimeStart()),
			        TimeTools.dateToSqlString(value.getTimeEnd()));
			selectQuery.addWhereAnd(where);
		}
		//если в from и where не вносятся изменения, то дополнительное
		//создание объектов ведёт к увеличению расходуемой памяти
		return selectQuery.clone();
	}

	/**
	 * Only checks and resolves the counter; it opens no connection.
	 */
	@Override
	public ResponseErrorCode initReading() {
		return initCounter();
	}

	/**
	 * A single column named by the counter tag, with isAlarm passed through.
	 */
	@Override
	public Collection<String> getHeader() {
		Collection<String> columnNames = new ArrayList<>();
		columnNames.add(value.getCounterNameAsTag(isAlarm, true));
		return columnNames;
	}

	/**
	 * Returns 0 both when there are no rows and when getting a connection or counting fails.
	 */
	@Override
	public long getStrCount() {
		Connection conn = null;
		long count = 0;
		try {
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			Long valueCount = getCountOfValues(conn);
			count = valueCount == null ? 0 : valueCount;
		} catch (ServerCyberixException ex) {
			LogWriter.db.error("Error in getting connection cnt", ex);
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}
		return count;
	}

	/**
	 * Получает количество значений
	 * @param connection соединение с БД
	 * @return количество значений или null при ошибке
	 */
	private Long getCountOfValues(Connection connection) {
		// The caller owns the connection; this method closes only its own statement and result
		// set.
		if (connection == null) {
			throw new IllegalArgumentException("Illegal argument connection\t");
		}
		Statement stat = null;
		ResultSet rs = null;
		try {
			// count(*) over the base WHERE only, without the casts join, so it counts exactly the
			// rows the paged query can page over.
			SelectQuery sql = createWhereCause();
			sql.addSelect("count(*) ");
			LogWriter.db.debug(sql.getQuery());
			stat = connection.createStatement();
			rs = stat.executeQuery(sql.getQuery());
			boolean hasNext = rs.next();
			if (!hasNext) {
				return null;
			}
			return rs.getLong(1);
		} catch (Exception ex) {
			LogWriter.db.error(ex.getMessage(), ex);
		} finally {
			DBUtils.closeSql(stat, rs);
		}
		return null;
	}

	/**
	 * Data is fetched only when the count is positive. "total" is the number of pages, rounded up:
	 * 45 records with rows 20 give 2 + 1 = 3. A null count or zero rows gives 0. "records" is the
	 * raw count, and each data row is wrapped as {id: 0, cell: row}.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public JSONObject getValuesAsJSON() {
		Connection connection = null;
		Long count = null;
		JSONArray dataArray = null;
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			count = getCountOfValues(connection);
			if (count != null && count > 0) {
				dataArray = getValuesJSON(connection);
			}
		} catch (Exception ex) {
			LogWriter.db.error(ex.getMessage(), ex);
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}

		JSONObject object = new JSONObject();
		object.put("page", page);
		object.put("total", count == null || rows == 0 ? 0 : (count / rows)
		        + ((count % rows) > 0 ? 1 : 0));
		object.put("records", count == null ? 0 : count);
		// Reached when the count is 0, counting failed, or getValuesJSON returned null after an
		// error; "records" can then still be nonzero.
		if (dataArray == null) {
			object.put("rows", new JSONArray());
		} else {
			JSONArray cellArray = new JSONArray();
			for (Object row : dataArray) {
				JSONObject cellObject = new JSONObject();
				cellObject.put("id", 0);
				cellObject.put("cell", row);
				cellArray.add(cellObject);
			}
			object.put("rows", cellArray);
		}
		return object;
	}

	/**
	 * Result columns by index: 1 channel, 2 time_start, 3 time_end, 4 url, 5 short_name, 6 value,
	 * 7 subsystem, 8 server_time. Returns null when the page is empty or any exception occurs.
	 */
	@SuppressWarnings("unchecked")
    private JSONArray getValuesJSON(Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("Illegal argument connection\t");
		}
		Statement stat = null;
		ResultSet rs = null;
		try {
			SelectQuery sql = createWhereCause();

			String columns = "v.channel, v.time_start, v.time_end, "
			        + "c.url, c.short_name, v.value, v.subsystem, v.server_time";
			sql.addSelect(columns);
			sql.addLeftJoin("casts c", "c.id = v.cast_id");

			// Offset example: page 3 with rows 20 skips 40 rows and reads 20.
			sql.addLimit((page - 1) * rows, rows);
			sql.addOrder("server_time " + orderType.toString());
			LogWriter.db.debug(sql.getQuery());

			stat = connection.createStatement();
			rs = stat.executeQuery(sql.getQuery());
			boolean hasNext = rs.next();
			if (!hasNext) {
				return null;
			}
			JSONArray array = new JSONArray();
			// Limits come from the server-side counter matched by name, the device type derived
			// from the product type, and the protocol. Double.equals treats NaN as equal to NaN,
			// so the later NaN checks detect an unset limit.
			DeviceType deviceType = DeviceType.getTypeByProductName(value.getDevice().getProductType());
			ServerCounter serverCounter = QmsCounters.getInstance().getCounter(value.getCounter().getName(),
			        deviceType, value.getCounter().getProtocolType());
			Double max = serverCounter.getMax();
			Double min = serverCounter.getMin();
			// Starts at 0 and is updated only by rows whose subsystem maps to UNKNOWN, so the
			// first such row alarms when its value alone exceeds max.
			Double previosValue = 0d;
			while (hasNext) {
				JSONObject object = new JSONObject();
				Date timeStart = rs.getTimestamp(2);
				Date timeEnd = rs.getTimestamp(3);
				object.put("server_time",
				        TimeTools.dateToRuString(rs.getTimestamp(8)));
				value.setValue(rs.getDouble(6));
				boolean alarm = false;

				int diffInMins;
				try {
					diffInMins = TimeTools.getDiffInMinutes(timeStart, timeEnd);
				} catch (IllegalArgumentException ex) {
					// If the period cannot be measured, the row counts as one minute long and its
					// period is flagged.
					diffInMins = 1;
					alarm = true;
				}
				if (!alarm) {
					// A period is flagged when either end is earlier than
					// CalendarTools.getYear(2012), or when its length is negative or above
					// JsonCons.MAX_MINUTES.
					if (timeStart.before(CalendarTools.getYear(2012))
					        || timeEnd.before(CalendarTools.getYear(2012))
					        || diffInMins > JsonCons.MAX_MINUTES || diffInMins < 0) {
						alarm = true;
					}
				}
				String period = TimeTools.dateToRuString(timeStart) + " - "
				        + TimeTools.dateToRuString(timeEnd);
				if (alarm) {
					period = "<font color='red'>" + period + "</font>";
				}
				object.put("period", period);

				String cast;
				// The cast label prefers the short name and falls back to the URL, then appends
				// the channel number.
				if (rs.getString(5) == null) {
					cast = rs.getString(4);
				} else {
					cast = rs.getString(5);
				}
				cast += ", channel: " + rs.getInt(1);

				object.put("cast", cast);

				// The period flag only colours the period text; the value flag is computed afresh
				// below.
				alarm = false;
				// For subsystems mapping to UNKNOWN, a value alarms when it rises above the
				// previous such value plus max; for example, previous 100 with max 50 alarms at
				// 160. Other rows compare a per-minute rate, value / minutes (0 minutes counted as
				// 1), first against max and then against min. For example, 120 over 60 minutes
				// gives 2.0.
				if (ProtocolType.getProtocolByCode(rs.getInt(7)).equals(
					    ProtocolType.UNKNOWN)) {
					if (!max.equals(Double.NaN)) {
						alarm = previosValue + max < value.getValue();
					}
					previosValue = value.getValue();
				} else {
					if (!max.equals(Double.NaN)) {
						alarm = value.getValue()
						        / (diffInMins == 0 ? 1 : diffInMins) > max;
					}
					if (!alarm && !min.equals(Double.NaN)) {
						alarm = value.getValue()
						        / (diffInMins == 0 ? 1 : diffInMins) < min;
					}
				}
				object.put("value", value.getValue(alarm));

				array.add(object);

				hasNext = rs.next();
			}
			return array;
		} catch (Exception ex) {
			LogWriter.db.error(ex.getMessage(), ex);
		} finally {
			DBUtils.closeSql(stat, rs);
		}
		return null;
	}

	/**
	 * Builds its own query rather than cloning the base one: no short_name column, no ordering,
	 * and only the first 300 rows. Each entry is an HTML cell with the period (red when flagged),
	 * the cast URL and channel, followed by the value tag. The alarm rules match getValuesJSON,
	 * but value and subsystem are columns 5 and 6 here. On an SQL or pool error, the rows gathered
	 * so far are still returned.
	 */
	@Override
	public Collection<String> getValuesStr() {
		SelectQuery sql = new SelectQuery();
		String columns = "v.channel, v.time_start, v.time_end, "
		        + "c.url, v.value, v.subsystem";
		sql.addSelect(columns);
		sql.addFrom("value_dbl v ");

		sql.addLeftJoin("casts c", "c.id = v.cast_id");

		String where = "v.dev_id = " + value.getDevId();
		sql.addWhere(where);
		where = "v.counter_id = " + value.getCounterId();
		sql.addWhereAnd(where);
		where = String.format("v.server_time BETWEEN '%s' AND '%s'",
		        TimeTools.dateToSqlString(value.getTimeStart()),
		        TimeTools.dateToSqlString(value.getTimeEnd()));
		sql.addWhereAnd(where);
		sql.addLimit(0, 300);
		LogWriter.db.debug(sql.getQuery());

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		Collection<String> data = new ArrayList<>();
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql.getQuery());

			DeviceType deviceType = DeviceType.getTypeByProductName(value.getDevice().getProductType());
			ServerCounter serverCounter = QmsCounters.getInstance().getCounter(value.getCounter().getName(),
			        deviceType, value.getCounter().getProtocolType());
			Double max = serverCounter.getMax();
			Double min = serverCounter.getMin();
			Double previosValue = 0d;
			while (resultSet.next()) {
				Date timeStart = resultSet.getTimestamp(2);
				Date timeEnd = resultSet.getTimestamp(3);
				value.setValue(resultSet.getDouble(5));
				boolean alarm = false;
				String dataRow;

				int diffInMins;
				try {
					diffInMins = TimeTools.getDiffInMinutes(timeStart, timeEnd);
				} catch (IllegalArgumentException ex) {
					diffInMins = 1;
					alarm = true;
				}
				if (!alarm) {
					if (timeStart.before(CalendarTools.getYear(2012))
					        || timeEnd.before(CalendarTools.getYear(2012))
					        || diffInMins > JsonCons.MAX_MINUTES || diffInMins < 0) {
						alarm = true;
					}
				}

				dataRow = TimeTools.dateToRuString(timeStart) + " - "
				        + TimeTools.dateToRuString(timeEnd);
				if (alarm) {
					dataRow = "<td style=\"color: red\">" + dataRow;
				} else {
					dataRow = "<td>" + dataRow;
				}
				dataRow += " [" + resultSet.getString(4) + " channel: "
				        + resultSet.getInt(1) + "]</td>";
				alarm = false;
				if (ProtocolType.getProtocolByCode(resultSet.getInt(6)).equals(
					    ProtocolType.UNKNOWN)) {
					if (!max.equals(Double.NaN)) {
						alarm = previosValue + max < value.getValue();
					}
					previosValue = value.getValue();
				} else {
					if (!max.equals(Double.NaN)) {
						alarm = value.getValue()
						        / (diffInMins == 0 ? 1 : diffInMins) > max;
					}
					if (!alarm && !min.equals(Double.NaN)) {
						alarm = value.getValue()
						        / (diffInMins == 0 ? 1 : diffInMins) < min;
					}
				}
				// getValueAsTag formats the value last written by setValue, marked by the value
				// alarm.
				data.add(dataRow + value.getValueAsTag(alarm));
			}
		} catch (ServerCyberixException ex) {
			LogWriter.db.error("Error in getting connection cnt", ex);
		} catch (SQLException ex) {
			LogWriter.db.error("SqlError ", ex);
		} finally {
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
			DBUtils.closeSql(statement, resultSet);
		}
		return data;
	}
}
