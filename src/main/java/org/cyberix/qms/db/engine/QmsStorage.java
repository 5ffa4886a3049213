/*
 * Base for table-backed stores of items of type T. Each public operation (insert, update, delete,
 * select all) borrows a connection from the ConnectionsDB singleton and calls the matching
 * abstract overload that a subclass implements. It returns the connection in a finally block
 * before any ServerCyberixException is rethrown, and the three write operations also reject a null
 * item first. Subclasses can run SQL through executeQuery, which turns SQL errors into
 * ServerCyberixException and tags duplicate-key failures. closeSql releases statements and result
 * sets. tableName appears in log and error messages and drives the existence check.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.Convert;

/**
 * Описание хранения данных
 * @param <T>
 */
public abstract class QmsStorage<T> {

    /**
     * Наименование таблицы в БД
     */
    protected String tableName;

    // методы Insert

    /**
     * Метод вставки в БД записи
     * @param item - вставляемая запись
     * @throws ServerCyberixException  Отсутствие подключения к БД или ошибка вставки
     */
    public void insertItem(T item) throws ServerCyberixException {

        // A null item is rejected before any connection is borrowed, so there is nothing to
        // return.
        if (item == null)
            throw new ServerCyberixException(CyberixException.INTERNAL,
                    "Inserting item is null\t");

        LogWriter.db.debug("Start insert item: ", item);

        // A caught exception is kept here and thrown only after finally has returned the
        // connection. The success path returns from inside the try, so reaching the final throw
        // means an exception was caught.
        ServerCyberixException exception = null;
        // The connection is borrowed outside the try, so if getConnectionCnt throws, the method
        // exits without calling returnConnectionCnt.
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            // A null connection becomes an INTERNAL error, and finally still hands that null to
            // returnConnectionCnt.
            if (connection == null)
                throw new ServerCyberixException(CyberixException.INTERNAL,
                        "Connection is null\t");

            // The subclass does the actual insert with the borrowed connection. Unchecked
            // exceptions from it pass straight through, still after finally returns the
            // connection.
            insertItem(connection, item);
            LogWriter.db.debug("Finish insert item: ", item);
            return;
        }
        catch (ServerCyberixException ex) {
            exception = ex;
        }
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        throw exception;
    }

    /**
     * Метод вставки в БД записи
     * @param connection - соединение с БД
     * @param item - вставляемая запись
     * @throws ServerCyberixException  Ошибка вставки
     */
    protected abstract void insertItem(Connection connection, T item) throws ServerCyberixException;

    // методы Update

    /**
     * Метод обновления записи в БД
     * @param item - обновляемая запись
     * @throws ServerCyberixException  Отсутствие подключения к БД или ошибка обновления
     */
    public void updateItem(T item) throws ServerCyberixException {
        // Follows the same borrow, delegate and return pattern as insertItem, with
        // updateItem(connection, item) doing the work.
        if (item == null)
            throw new ServerCyberixException(CyberixException.INTERNAL,
                    "Inserting item is null\t");
        LogWriter.db.debug("Start update item: " , item);
        ServerCyberixException exception = null;
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (connection == null)
                throw new ServerCyberixException(CyberixException.INTERNAL,
                        "Connection is null\t");

            updateItem(connection, item);

            LogWriter.db.debug("Finish update item");
            return;
        }
        catch (ServerCyberixException ex) {
            exception = ex;
        }
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        throw exception;
    }

    /**
     * Метод обновления записи в БД
     * @param connection - соединение с БД
     * @param item - обновляемая запись
     * @throws ServerCyberixException  Ошибка обновления записи
     */
    protected abstract void updateItem(Connection connection, T item) throws ServerCyberixException;

    // методы Delete

    /**
     * Метод удаления записи в БД
     * @param item - удаляемая запись
     * @throws ServerCyberixException  Отсутствие подключения к БД или ошибка удаления
     */
    public void deleteItem(T item) throws ServerCyberixException {
        // Follows the same pattern again, delegating to the subclass's deleteItem.
        if (item == null)
            throw new ServerCyberixException(CyberixException.INTERNAL,
                    "Inserting item is null\t");
        LogWriter.db.debug("Start delete item: " , item);
        ServerCyberixException exception = null;
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (connection == null)
                throw new ServerCyberixException(CyberixException.INTERNAL,
                        "Connection is null\t");

            deleteItem(connection, item);

            LogWriter.db.debug("Finish delete");
            return;
        }
        catch (ServerCyberixException ex) {
            exception = ex;
        }
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        throw exception;
    }

    protected abstract void deleteItem(Connection connection, T item) throws ServerCyberixException;

    /**
     * Извлечение всех записей из таблицы БД
     * @return возвращаемый массив записей
     * @throws ServerCyberixException Отсутствие подключения к БД или ошибка выбора записей
     */
    public ArrayList<T> getItems() throws ServerCyberixException {

        LogWriter.db.debug("Start select from " , tableName);
        ServerCyberixException exception = null;
        // The list is created here and filled by the subclass. On success it may be empty but is
        // never null.
        ArrayList<T> itemList = new ArrayList<>();
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (connection == null)
                throw new ServerCyberixException(CyberixException.INTERNAL,
                        "Connection is null\t");
            getItems(connection, itemList);

            LogWriter.db.debug("Finish select: itemList size: " , itemList.size());
            return itemList;
        }
        catch (ServerCyberixException ex) {
            exception = ex;
        }
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        throw exception;
    }

    /**
     * Subclasses add rows to the supplied itemList rather than returning a new list.
     */
    protected abstract void getItems(Connection connection, ArrayList<T> itemList) throws ServerCyberixException;


    /**
     * Проверка наличия таблицы
     */
    protected void checkTableOnExists() throws ServerCyberixException {
        // Throws unless ConnectionsDB.checkTablePresented finds tableName over a borrowed
        // connection.
        LogWriter.db.debug("Start check table ", tableName);
        //
        // получение соединения из пула (разд ресурс)
        //
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try
        {
            if( connection == null ) {
                LogWriter.db.error("conn not init, error exit." );
                throw new ServerCyberixException(CyberixException.INTERNAL,
                        "Connection is null\t");
            }
            if( !ConnectionsDB.getInstance().checkTablePresented(connection, tableName) ) {
                throw new ServerCyberixException(String.format(
                        "Table not found: '%s'\t", tableName) );
            }
            LogWriter.db.debug(String.format(
                    "Table '%s' is presented\n", tableName));
        }
        catch( ServerCyberixException ex ) {
            // A ServerCyberixException that was already built passes through unchanged, so the
            // generic catch below does not wrap it again.
            throw ex;
        }
        catch( Exception e ) {
            /*
             * действительно неожиданно
             */
            throw new ServerCyberixException(e, "Ошибка проверки таблиц БД :\n", e);
        }
        finally
        {
            // The connection is returned on every path, including the null-connection case.
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        LogWriter.db.debug("Finish");
    }

    /**
     * Выполняет insert и update выражения
     * @param connection
     * @param sql
     * @throws ServerCyberixException
     */
    protected void executeQuery(Connection connection, String sql) throws ServerCyberixException {

        // Unlike the public methods, this works on a connection owned by the caller and never
        // returns it to the pool.
        if (connection == null)
            throw  new ServerCyberixException(CyberixException.INTERNAL,
                    "Connection is null\t");
        if (sql == null)
            throw  new ServerCyberixException(CyberixException.INTERNAL,
                    "Select query is null\t");

        Statement stat = null;
        ServerCyberixException exception = null;
        try {
            stat = connection.createStatement();
            // executeUpdate gives the affected-row count. Only a negative count is treated as
            // failure, so an update that matches zero rows still succeeds.
            int count = stat.executeUpdate(sql);
            if (count < 0)
                exception = new ServerCyberixException(CyberixException.ERROR,
                        "No items update");
        }
        catch (SQLException exc) {
            // The SQLException text is lowercased and searched, so a message such as "Duplicate
            // entry 'x' for key ..." becomes DUPLICATE_ITEM. Every other error is wrapped with the
            // table name and the SQL.
            if (exc.toString().toLowerCase().contains("duplicate entry"))
                exception = new ServerCyberixException(CyberixException.DUPLICATE_ITEM,
                        Convert.concatObj("Failed to update ", tableName, ", sql = ", sql), exc);
            else
                exception = new ServerCyberixException(exc
                        , Convert.concatObj("Failed to update ", tableName, ", sql = ", sql), exc);
        }
        catch (Exception e) {
            exception = new ServerCyberixException(e
                    , Convert.concatObj("Failed to update ", tableName, ", sql = ", sql), e);
        }
        finally {
            // The statement is closed before any saved exception is thrown, on success and failure
            // alike.
            closeSql(stat, null);
        }
        if (exception != null)
            throw exception;
    }

    /**
     *
     * @param stmt
     * @param rs
     */
    protected void closeSql( Statement stmt, ResultSet rs ) {
        // The result set is closed before its statement, each in its own try, so a failure on one
        // still lets the other close. Errors are logged, not thrown, and either argument may be
        // null.
        try {
            if( rs != null )
                rs.close();
        }
        catch( Exception se ) {
            LogWriter.db.error("err", se);
        }

        try {
            if( stmt != null )
                stmt.close();
        }
        catch( Exception se ) {
            LogWriter.db.error("err", se);
        }
    }
}
