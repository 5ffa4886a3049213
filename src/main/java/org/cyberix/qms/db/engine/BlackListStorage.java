/*
 * Stores and queries URL entries in the black_list table, each row holding an id, a url and an
 * integer type. A lazily created singleton sets the table name and runs the inherited table check
 * on the first getInstance call. The protected insertItem, deleteItem, updateItem and getItems
 * overrides serve the QmsStorage base class. The public methods work on a caller's connection,
 * except checkUrl, which borrows one from ConnectionsDB and returns it. The insert, update and
 * full-table read collect a failure into one ServerCyberixException and throw it only after
 * closing their statement, while the public queries log errors and report them as a
 * ResponseErrorCode or a null result.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.cyberix.qms.db.logic.BlackUrl;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.tools.Convert;

/**
 * Executes DB operations with black list
 */
public class BlackListStorage extends QmsStorage<BlackUrl> {

    /**
     * Singleton
     * volatile is used to provide double-checked locks
     */
    private static volatile BlackListStorage instance = null;

    // Table columns names
    private enum Field {
        /**
         * The constant names are written into SQL as column names through String.format, so
         * renaming one changes the queries.
         */
        id,
        url,
        type
    }

    /**
     * Function is used to get access to instance
     * Throws ServerCyberixException is table provisioning failed
     *
     * @return instance of class
     */
    public static BlackListStorage getInstance() throws ServerCyberixException {
        // The volatile field is read once into a local; the lock is taken only while no instance
        // exists yet.
        BlackListStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (BlackListStorage.class) {
                localInstance = instance;
                // Re-checked under the lock so two threads that both passed the first check create
                // only one instance. If the constructor throws, the field stays null and the next
                // call tries again.
                if (localInstance == null) {
                    instance = localInstance = new BlackListStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Constructor is private because of singleton
     * Init params and checks db table
     * Throws exception is table provisioning failed
     *
     * @throws ServerCyberixException exp
     */
    private BlackListStorage() throws ServerCyberixException {
        super();
        // tableName is set before checkTableOnExists runs; the overrides use this field, while the
        // public queries write black_list into their SQL directly.
        tableName = "black_list";
        checkTableOnExists();
    }

    /**
     * Inserts new url item to the table
     *
     * @param connection db connection
     * @param item url item, after inserting new generated id is set to item.id
     * @throws ServerCyberixException exp
     */
    @Override
    protected void insertItem(Connection connection, BlackUrl item) throws ServerCyberixException {
        PreparedStatement statement = null;
        ServerCyberixException exception = null;
        // Only url and type are inserted; the id is assigned by the database and read back as a
        // generated key.
        String sql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)", tableName, Field.url, Field.type);
        try {
            statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, item.getUrl());
            statement.setInt(2, item.getType());
            int count = statement.executeUpdate();
            // A zero update count and a missing generated key are separate failures with separate
            // codes; in either case item keeps its previous id.
            if (count > 0) {
                ResultSet resultSet = statement.getGeneratedKeys();
                if (resultSet.next())
                    item.setId(resultSet.getLong(1));
                else
                    exception = new ServerCyberixException(CyberixException.NO_GENERATE_KEY, "Failed to get generate key");
            } else {
                exception = new ServerCyberixException(CyberixException.ERROR, new Object[]{"Failed to insert in table ", tableName});
            }
        } catch (Exception ex) {
            // Any exception, including an SQLException, is wrapped with the failing SQL text in
            // its message.
            exception = new ServerCyberixException(
                    ex,
                    new Object[]{Convert.concatObj("Failed to insert ", tableName, ", sql = ", sql), ex});
        } finally {
            closeSql(statement, null);
        }
        // The exception is thrown only here, after finally has closed the statement.
        if (exception != null)
            throw exception;
    }

    /**
     *
     * Возвращает лист url по типу
     *
     * @param connection соединение с БД
     * @param rez коллекция для найденных записей
     * @param type тип записей
     * @return код результата
     */
    public ResponseErrorCode getItems(
            Connection connection,
            Collection<BlackUrl> rez,
            int type) {

        ResponseErrorCode result = ResponseErrorCode.NONE;

        Statement statement = null;
        ResultSet resultSet = null;

        try {

            String sql = String.format("SELECT * FROM %s WHERE type = %d ", "black_list", type);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);

            // The first next() decides NO_DATA. Matching rows are appended to rez, which is not
            // cleared first, so any earlier contents remain.
            boolean hasNext = resultSet.next();

            if (!hasNext) {
                result = ResponseErrorCode.NO_DATA;
            }

            while (hasNext) {

                // Columns are read by position from SELECT *, so this relies on the table's column
                // order being id, url, type.
                BlackUrl item = new BlackUrl(
                        resultSet.getLong(1),
                        resultSet.getString(2),
                        resultSet.getInt(3));

                rez.add(item);
                hasNext = resultSet.next();
            }

        }catch (SQLException e) {
            // SQL and other errors both give ERROR; rows added to rez before the failure stay
            // there.
            result = ResponseErrorCode.ERROR;
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
        }
        catch (Exception e) {
            result = ResponseErrorCode.ERROR;
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
        } finally {
            closeSql(statement, resultSet);
        }

        return result;
    }

    /**
     *
     * Возвращает количество записей в таблице с фильтром по типу
     *
     * @param connection соединение с БД
     * @param type тип записей
     * @return количество записей или null
     */
    public Long getItemsCount(
            Connection connection,
            int type) {

        Statement statement = null;
        ResultSet resultSet = null;

        try {
            String sql = String.format("SELECT count(*) FROM %s WHERE type = %d ", "black_list", type);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);

            // count(*) returns one row even when nothing matches, giving 0, so in practice a null
            // result signals a failed query.
            if (resultSet.next()) {
                return resultSet.getLong(1);
            } else {
                return null;
            }
        }catch (SQLException e) {
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
            return null;
        }
        catch (Exception e) {
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
            return null;
        } finally {
            closeSql(statement, resultSet);
        }
    }

    /**
     *
     * Возвращает коллекцию записей с указанием типа и пагинации
     *
     * @param connection соединение с БД
     * @param type тип записей
     * @param sidx - сортировка
     * @param page номер страницы
     * @param rows количество записей на странице
     * @return коллекция записей или null
     */
    public Collection<BlackUrl> getItems(
            Connection connection,
            int type,
            OrderField sidx,
            int page,
            int rows) {

        Statement statement = null;
        ResultSet resultSet = null;

        try {
            // ORDER BY is added only when sidx is given. The offset is (page - 1) * rows, so page
            // 3 with 20 rows gives 'LIMIT 40, 20', which is the 41st to 60th rows.
            String sql = String.format("SELECT * FROM %s WHERE type = %d %s LIMIT %d, %d",
                    "black_list",
                    type,
                    sidx == null ? "" : "ORDER BY " + sidx.getOrderField(),
                    (page - 1) * rows,
                    rows);

            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);

            boolean hasNext = resultSet.next();

            // An empty page returns null rather than an empty collection, the same value returned
            // on error.
            if (!hasNext) {
                return null;
            }

            Collection<BlackUrl> items = new ArrayList<BlackUrl>();
            while (hasNext) {

                BlackUrl item = new BlackUrl(
                        resultSet.getLong(1),
                        resultSet.getString(2),
                        resultSet.getInt(3));

                items.add(item);
                hasNext = resultSet.next();
            }
            return items;
        }
        catch (SQLException e) {
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
            return null;
        }
        catch (Exception e) {
            LogWriter.db.error(" Error in select from black_list type - " + type, e);
            return null;
        } finally {
            closeSql(statement, resultSet);
        }
    }

    public ResponseErrorCode checkOnExists(
            Connection connection,
            BlackUrl item) {

        PreparedStatement statement = null;
        ResultSet rs = null;
        ResponseErrorCode result;

        try {
            // Matches on both type and url, bound as parameters. The id of the first matching row
            // is copied into item.
            String sql = String.format("SELECT id FROM %s WHERE type = ? and url = ?", "black_list");

            statement = connection.prepareStatement(sql);
            statement.setInt(1, item.getType());
            statement.setString(2, item.getUrl());

            rs = statement.executeQuery();

            if (rs.next()) {
                result = ResponseErrorCode.NONE;
                item.setId(rs.getLong(1));
            }
            else {
                // NO_DATA means the url is not listed under that type; ERROR means the lookup
                // itself failed.
                result = ResponseErrorCode.NO_DATA;
            }
        } catch (SQLException e) {
            result = ResponseErrorCode.ERROR;
            LogWriter.db.error(" Error in select from black_list", e);
        } catch (Exception ex) {
            result = ResponseErrorCode.ERROR;
            LogWriter.db.error(" Error in select from black_list", ex);
        } finally {
            closeSql(statement, rs);
        }
        return result;
    }

    public ResponseErrorCode checkUrl(
            BlackUrl item) {

        Connection connection = null;
        ResponseErrorCode result;

        try {
            // The borrowed connection is handed back in finally on every path, including when
            // getting it failed and connection is still null.
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            result = checkOnExists(connection, item);
        } catch (ServerCyberixException e) {
            LogWriter.qms.error("Error in getting connection ", e);
            result = ResponseErrorCode.ERROR;
        } catch (Exception ex) {
            LogWriter.qms.error(" Error ", ex);
            result = ResponseErrorCode.ERROR;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        return result;
    }

    /**
     * Deletes url item from the table
     *
     * @param connection db connection
     * @param item url item
     * @throws ServerCyberixException exp
     */
    @Override
    protected void deleteItem(Connection connection, BlackUrl item) throws ServerCyberixException {
        // Deletes by id alone, so item must carry an id set by insertItem or by a lookup such as
        // checkOnExists.
        String sql = String.format("DELETE FROM %s WHERE %s= %d ", tableName, Field.id, item.getId());
        executeQuery(connection, sql);
    }

    /**
     * Updates url field to the table
     *
     * @param connection db connection
     * @param item url item
     * @throws ServerCyberixException exp
     */
    @Override
    protected void updateItem(Connection connection, BlackUrl item) throws ServerCyberixException {
        PreparedStatement statement = null;
        ServerCyberixException exception = null;
        // Only url is changed; the stored type is left as it is.
        String sql = String.format("UPDATE %s SET %s=? WHERE %s=? ", tableName, Field.url, Field.id);
        try {
            statement = connection.prepareStatement(sql);
            // Parameters are bound by index, so setting index 2 before index 1 still matches the
            // placeholder order in 'SET url=? WHERE id=?'.
            statement.setLong(2, item.getId());
            statement.setString(1, item.getUrl());
            int count = statement.executeUpdate();
            // An id that matches no row leaves count at 0, and this is treated as an error.
            if (count < 1)
                exception = new ServerCyberixException(CyberixException.ERROR, "No rows updated");
        } catch (Exception ex) {
            exception = new ServerCyberixException(
                    ex,
                    new Object[]{Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql), ex});
        } finally {
            closeSql(statement, null);
        }
        if (exception != null)
            throw exception;
    }

    /**
     * copies black list urls to items collection
     *
     * @param connection db connection
     * @param items urls collection
     * @throws ServerCyberixException exceptions
     */
    @Override
    protected void getItems(Connection connection, ArrayList<BlackUrl> items) throws ServerCyberixException {
        Statement statement = null;
        ResultSet resultSet = null;
        ServerCyberixException ex = null;
        // Reads every row of every type, unlike the public getItems overloads, which filter by
        // type; rows are appended to items.
        String sql = String.format("SELECT * FROM %s", tableName);
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                BlackUrl item = new BlackUrl(
                        resultSet.getLong(1),
                        resultSet.getString(2),
                        resultSet.getInt(3));

                items.add(item);
            }
        } catch (Exception e) {
            ex = new ServerCyberixException(e,
                    new Object[]{Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql), e});
        } finally {
            closeSql(statement, resultSet);
        }
        // Rows read before a failure stay in items even though the exception is thrown.
        if (ex != null)
            throw ex;
    }
}
