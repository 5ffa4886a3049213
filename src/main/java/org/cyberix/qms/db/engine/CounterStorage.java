package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.db.common.CounterField;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Хранит счетчики устройств в таблице counters
 * (id, name, product_id, value_type, protocol_type).
 * A counter is identified by the natural key (name, product_id, protocol_type), which the table
 * declares UNIQUE. value_type and protocol_type hold the codes of ValueType and ProtocolType.
 * Eager singleton: the class keeps no per-call state.
 */
public class CounterStorage {

    private static CounterStorage ourInstance = new CounterStorage();

    /**
     * Created when the class loads, so getInstance never returns null.
     * @return CounterStorage instance
     */
    public static CounterStorage getInstance() {
        return ourInstance;
    }

    private CounterStorage() {}

    /**
     * All columns, in the order readCounter expects them.
     */
    private static final String COLUMNS = String.format("%s, %s, %s, %s, %s",
            CounterField.id, CounterField.name, CounterField.product_id,
            CounterField.value_type, CounterField.protocol_type);

    /**
     * Загрузка всех счетчиков из таблицы counters.
     * Rows are appended to the given collection, which is not cleared first. An empty table gives
     * DB_NOT_FOUND_COUNTER. On a failure midway, rows already added stay in the collection.
     * Never throws; every failure is returned as a code.
     * @param conn соединение с БД
     * @param counters коллекция, в которую добавляются счетчики
     * @return код результата
     */
    public ResponseErrorCode getCounters(Connection conn, Collection<Counter> counters) {
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }
        if (counters == null) {
            LogWriter.db.error("Counters collection is null");
            return ResponseErrorCode.INTERNAL;
        }

        try {
            return getCounters(conn, null, counters);
        } catch (Exception e) {
            LogWriter.db.error(" Error ", e);
            return ResponseErrorCode.DB_COMMON;
        }
    }

    /**
     * Добавление счетчика в таблицу counters.
     * Writes name, product id, value type and protocol type, and sets the generated id on the
     * counter. If a row with the same (name, product_id, protocol_type) already exists (another
     * thread registered it first), its id is set instead and NONE is returned, so registering a
     * counter twice does not fail. Never throws; every failure is returned as a code.
     * @param conn соединение с БД
     * @param counter добавляемый счетчик
     * @return код результата
     */
    public ResponseErrorCode putCounterItem(Connection conn, Counter counter) {
        if (counter == null || counter.getName() == null || counter.getProductId() < 1
                || counter.getValueType() == null || counter.getProtocolType() == null) {
            LogWriter.db.error("Illegal argument counter");
            return ResponseErrorCode.INTERNAL;
        }
        if (conn == null) {
            LogWriter.db.error("Connection is null");
            return ResponseErrorCode.INTERNAL;
        }

        String sql = String.format("INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                DBCons.COUNTER_TABLE_NAME, CounterField.name, CounterField.product_id,
                CounterField.value_type, CounterField.protocol_type);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stat.setString(1, counter.getName());
            stat.setLong(2, counter.getProductId());
            stat.setInt(3, counter.getType());
            stat.setInt(4, counter.getProtocolType().getCode());
            stat.executeUpdate();
            rs = stat.getGeneratedKeys();
            if (rs != null && rs.next()) {
                counter.setId(rs.getLong(1));
                return ResponseErrorCode.NONE;
            }
            LogWriter.db.error("No generated key for counter " + counter.getName());
            return ResponseErrorCode.DB_COMMON;
        } catch (SQLException e) {
            if (DBUtils.isDuplicate(e)) {
                return getExistingCounterId(conn, counter);
            }
            LogWriter.db.error(e, "Failed to insert counter ", counter.getName());
            return ResponseErrorCode.DB_COMMON;
        } catch (Exception e) {
            LogWriter.db.error(e, "Failed to insert counter ", counter.getName());
            return ResponseErrorCode.DB_COMMON;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * The insert met an existing row with the same natural key: take that row's id.
     */
    private ResponseErrorCode getExistingCounterId(Connection conn, Counter counter) {
        Counter existing = new Counter(counter.getName(), counter.getProductId(),
                counter.getValueType(), counter.getProtocolType());
        try {
            ResponseErrorCode errorCode = getCounter(conn, existing);
            if (errorCode.equals(ResponseErrorCode.NONE)) {
                counter.setId(existing.getId());
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_DUPLICATE_ITEM;
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to get existing counter ", counter.getName());
            return ResponseErrorCode.DB_COMMON;
        }
    }

    /**
     * Поиск счетчика по имени, продукту и протоколу.
     * Fills the id and the value type of the counter from its row. A counter with no row gives
     * DB_NOT_FOUND_COUNTER and is left unchanged.
     */
    private ResponseErrorCode getCounter(Connection conn, Counter counter) throws SQLException {
        if (counter == null || counter.getName() == null || counter.getProtocolType() == null) {
            throw new IllegalArgumentException("Illegal argument counter\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                COLUMNS, DBCons.COUNTER_TABLE_NAME,
                CounterField.name, CounterField.product_id, CounterField.protocol_type);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, counter.getName());
            stat.setLong(2, counter.getProductId());
            stat.setInt(3, counter.getProtocolType().getCode());
            rs = stat.executeQuery();
            if (rs.next()) {
                counter.setId(rs.getLong(CounterField.id.toString()));
                counter.setType(rs.getInt(CounterField.value_type.toString()));
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_COUNTER;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Поиск счетчика по имени, продукту и протоколу (соединение из пула).
     * @param counter счетчик с заполненными name, productId и protocolType
     * @return OK, или ERROR с кодом ошибки, если счетчик не найден
     */
    public ResponseObj getCounter(Counter counter) {
        return DBUtils.execute(conn -> getCounter(conn, counter),
                () -> "Failed to get counter " + counter.getName()
                        + ", productId = " + counter.getProductId()
                        + ", protocol = " + counter.getProtocolType());
    }

    /**
     * Поиск счетчика по id.
     * Fills name, product id, value type and protocol type for an id of 1 or more. An unknown id
     * gives DB_NOT_FOUND_COUNTER and leaves the counter as it was.
     */
    private ResponseErrorCode getCounterById(Connection conn, Counter counter) throws SQLException {
        if (counter == null || counter.getId() < 1) {
            throw new IllegalArgumentException("Illegal argument counter\t");
        }
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format("SELECT %s FROM %s WHERE %s = ?",
                COLUMNS, DBCons.COUNTER_TABLE_NAME, CounterField.id);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, counter.getId());
            rs = stat.executeQuery();
            if (rs.next()) {
                Counter found = readCounter(rs);
                counter.setName(found.getName());
                counter.setProductId(found.getProductId());
                counter.setType(found.getType());
                counter.setProtocolType(found.getProtocolType());
                return ResponseErrorCode.NONE;
            }
            return ResponseErrorCode.DB_NOT_FOUND_COUNTER;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Поиск счетчика по id (соединение из пула).
     * @param counter счетчик с заполненным id
     * @return OK, или ERROR с кодом ошибки, если счетчик не найден
     */
    public ResponseObj getCounterById(Counter counter) {
        return DBUtils.execute(conn -> getCounterById(conn, counter),
                () -> "Failed to get counter on id = " + counter.getId());
    }

    /**
     * Все счетчики, или только счетчики продукта productId, если он не null, по порядку id.
     * Rows are appended to the given collection; no row gives DB_NOT_FOUND_COUNTER.
     */
    private ResponseErrorCode getCounters(Connection conn, Long productId,
                                          Collection<Counter> counters) throws SQLException {
        if (conn == null) {
            throw new IllegalArgumentException("Illegal argument connection\t");
        }

        String sql = String.format("SELECT %s FROM %s%s ORDER BY %s",
                COLUMNS, DBCons.COUNTER_TABLE_NAME,
                productId == null ? "" : " WHERE " + CounterField.product_id + " = ?", CounterField.id);

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            if (productId != null) {
                stat.setLong(1, productId);
            }
            rs = stat.executeQuery();
            boolean hasNext = rs.next();
            if (!hasNext) {
                return ResponseErrorCode.DB_NOT_FOUND_COUNTER;
            }
            while (hasNext) {
                counters.add(readCounter(rs));
                hasNext = rs.next();
            }
            return ResponseErrorCode.NONE;
        } finally {
            DBUtils.closeSql(stat, rs);
        }
    }

    /**
     * Счетчики продукта (соединение из пула).
     * Never returns null: a null product, a product without counters or a failure give an empty
     * list (failures are logged).
     * @param product продукт с заполненным id
     * @return список счетчиков продукта
     */
    public ArrayList<Counter> getCountersByProduct(Product product) {
        ArrayList<Counter> counters = new ArrayList<Counter>();
        if (product == null) {
            LogWriter.db.error("Product is null");
            return counters;
        }

        Connection conn = null;
        try {
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            ResponseErrorCode errorCode = getCounters(conn, product.getId(), counters);
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                LogWriter.db.debug("No counters for product id = ", product.getId(), ": ", errorCode);
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e, "Failed to get connection from pool");
        } catch (SQLException e) {
            LogWriter.db.error(e, "Failed to get counters of product id = ", product.getId());
        } catch (IllegalArgumentException ex) {
            LogWriter.db.error(ex, ex.getMessage());
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        return counters;
    }

    /**
     * Builds a counter from the current row of a query that selects COLUMNS.
     */
    private Counter readCounter(ResultSet rs) throws SQLException {
        return new Counter(
                rs.getLong(CounterField.id.toString()),
                rs.getString(CounterField.name.toString()),
                rs.getLong(CounterField.product_id.toString()),
                ValueType.getByCode(rs.getInt(CounterField.value_type.toString())),
                ProtocolType.getProtocolByCode(rs.getInt(CounterField.protocol_type.toString())));
    }
}
