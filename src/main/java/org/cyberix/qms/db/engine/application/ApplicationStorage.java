/*
 * Stores and queries rows of the applications table as Application objects, through one lazily
 * created instance built on the QmsStorage base, which supplies tableName, checkTableOnExists,
 * closeSql and executeQuery. Insert, update, delete and full listing run on a connection the
 * caller passes in. The public count, search and top-10 methods borrow a connection from
 * ConnectionsDB and hand it back in a finally block. Most query methods keep a failure in a local
 * exception, close their statement in finally, and throw only afterwards, so JDBC resources are
 * released before the error leaves. The Field enum names columns and result aliases both when SQL
 * is built and when results are read by label.
 */
package org.cyberix.qms.db.engine.application;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.QmsStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.CompareCause;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;

public class ApplicationStorage extends QmsStorage<Application> {
    /**
     * Must stay volatile for the double-checked locking in getInstance, so no thread can see a
     * reference to a partly constructed storage.
     */
    private static volatile ApplicationStorage instance;

    /**
     * Each constant's toString is its own name, so the constants print straight into SQL and serve
     * as result labels; rating and devices are aliases computed in the search and top-10 queries.
     * Field.class is what the incoming causes and order fields are checked against.
     */
    private enum Field {
        id,
        name,
        short_name,
        icon_path,
        app_type,
        rating,
        devices
    }

    /**
     * The volatile field is read once into a local, so the common path costs one read and no lock.
     * If the constructor throws, instance stays null and the next call tries again.
     */
    public static ApplicationStorage getInstance() throws ServerCyberixException {
        ApplicationStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (ApplicationStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApplicationStorage();
                }
            }
        }

        return localInstance;
    }

    private ApplicationStorage() throws ServerCyberixException {
        // Set before anything else, because every SQL string in this class formats tableName in.
        tableName = "applications";
        checkTableOnExists();
    }

    @Override
    protected void insertItem(Connection connection, Application item) throws ServerCyberixException {
        PreparedStatement statement = null;
        ServerCyberixException exception = null;
        // Only name and app_type are written on insert; short_name and icon_path are set
        // afterwards through updateItem.
        String sql = String.format("INSERT INTO %s (%s,%s) VALUES (?,?)",
                tableName, Field.name, Field.app_type);
        try {
            // RETURN_GENERATED_KEYS is what makes getGeneratedKeys return the new row's id.
            statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, item.getName());
            statement.setInt(2, item.getAppType());

            int count = statement.executeUpdate();
            if (count > 0) {
                ResultSet resultSet = statement.getGeneratedKeys();
                if (resultSet.next()) {
                    // The generated id is written onto the caller's item, so the caller's object
                    // carries its database id after the call.
                    item.setId(resultSet.getLong(1));
                } else {
                    exception = new ServerCyberixException(CyberixException.NO_GENERATE_KEY, "Failed to get generate key");
                }
            } else {
                exception = new ServerCyberixException(
                        CyberixException.ERROR,
                        new Object[]{"Failed to insert in table ", tableName});
            }
        } catch (Exception ex) {
            // Exceptions built inside the try are only assigned and never thrown there, so this
            // catch wraps real JDBC or runtime failures only.
            exception = new ServerCyberixException(
                    ex,
                    new Object[]{
                            Convert.concatObj("Failed to insert ", tableName, ", sql = ", sql),
                            ex});
        } finally {
            // Null is passed for the result set because none is tracked here.
            closeSql(statement, null);
        }
        
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    protected void updateItem(Connection connection, Application item) throws ServerCyberixException {
        PreparedStatement statement = null;
        ServerCyberixException exception = null;
        // Only short_name and icon_path change; name and app_type keep their stored values.
        // Placeholders are 1 short_name, 2 icon_path, 3 id, so binding them out of order is
        // harmless.
        String sql = String.format("UPDATE %s SET %s=?,%s=? WHERE %s=? ",
                tableName, Field.short_name, Field.icon_path, Field.id);
        try {
            statement = connection.prepareStatement(sql);
            statement.setLong(3, item.getId());
            // A null getter value is bound as SQL NULL, which clears the column rather than
            // leaving it as it was.
            if (item.getIconPath() == null)
                statement.setNull(2, Types.VARCHAR);
            else
                statement.setString(2, item.getIconPath());
            if (item.getShortName() == null)
                statement.setNull(1, Types.VARCHAR);
            else
                statement.setString(1, item.getShortName());
            // Zero affected rows, for example when no row has this id, becomes an error.
            if (statement.executeUpdate() < 1) {
                exception = new ServerCyberixException(
                        CyberixException.ERROR, "No rows updated");
            }

        } catch (Exception ex) {
            exception = new ServerCyberixException(
                    ex,
                    new Object[]{
                            Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql),
                            ex});
        } finally {
            closeSql(statement, null);
        }
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    protected void deleteItem(Connection connection, Application item) throws ServerCyberixException {
        // The id is a number formatted with %d, so the statement has no parameters and goes
        // straight to the base executeQuery.
        String sql = String.format("DELETE FROM %s WHERE %s= %d ",
                tableName, Field.id, item.getId());

        executeQuery(connection, sql);
    }

    @Override
    protected void getItems(Connection connection, ArrayList<Application> itemList) throws ServerCyberixException {
        Statement statement = null;
        ResultSet resultSet = null;
        ServerCyberixException ex = null;
        // No WHERE clause, so every row is loaded and appended to the caller's list.
        String sql = String.format("SELECT %s,%s,%s,%s,%s FROM %s", Field.id, Field.icon_path, Field.name, Field.short_name, Field.app_type, tableName);
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                Application item = new Application(resultSet.getString(Field.name.toString()));
                item.setId(resultSet.getInt(Field.id.toString()));
                item.setAppType(resultSet.getInt(Field.app_type.toString()));

                String shortName = resultSet.getString(Field.short_name.toString());
                // wasNull refers to the column just read, so a NULL short_name or icon_path leaves
                // the item's field untouched instead of setting null.
                if (!resultSet.wasNull()) {
                    item.setShortName(shortName);
                }

                String iconPath = resultSet.getString(Field.icon_path.toString());
                if (!resultSet.wasNull()) {
                    item.setIconPath(iconPath);
                }

                itemList.add(item);
            }
        } catch (Exception e) {
            ex = new ServerCyberixException(
                    e,
                    new Object[]{
                            Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql),
                            e});
        } finally {
            closeSql(statement, resultSet);
        }
        if (ex != null) {
            throw ex;
        }
    }

    public Long searchApplicationsCount(CompareCause cause) throws ServerCyberixException {
        // Unlike searchApplications, a null cause is rejected here, so a count always has a WHERE
        // clause.
        if (cause != null) {
            cause.checkFields(Field.class);
        } else {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Compare cause is null\t");
        }

        ServerCyberixException exception = null;
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (connection != null) {
                long applicationsSize = searchApplicationsCount(connection, cause);
                LogWriter.db.debug("Applications size: ", applicationsSize);
                return applicationsSize;
            } else {
                throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
            }
        } catch (ServerCyberixException ex) {
            exception = ex;
        } finally {
            // Runs on every exit, including the return inside the try, so the connection always
            // goes back to the pool.
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        // Reached only after the catch ran, so exception is non-null here.
        throw exception;
    }

    private Long searchApplicationsCount(Connection connection, CompareCause cause) throws ServerCyberixException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        ServerCyberixException ex = null;
        // The WHERE text comes from the cause in prepared form; its values are bound below at the
        // positions the map keys give, all as strings.
        String sql = String.format("SELECT count(*) FROM %s WHERE %s",
                tableName, cause.getCauseAsPrepared());
        try {
            statement = connection.prepareStatement(sql);

            for (Map.Entry<Integer, String> entry : cause.getPreparedValues().entrySet()) {
                statement.setString(entry.getKey(), entry.getValue());
            }

            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            ex = new ServerCyberixException(
                    e,
                    new Object[]{
                            Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql),
                            e});
        } finally {
            closeSql(statement, resultSet);
        }
        // Reached only after the catch, because both successful paths return inside the try.
        throw ex;
    }

    /**
     * ratingTable names the rating table to join, not this storage's table. A null cause means
     * no WHERE clause, and null or empty orderFields means no ORDER BY.
     */
    public ArrayList<Application> searchApplications(CompareCause cause, Collection<OrderField> orderFields, int page, int rows, String ratingTable, TimeType timeType) throws ServerCyberixException {
        // Fields are checked before a connection is borrowed, so invalid conditions or orderings
        // fail without touching the pool.
        if(cause != null) {
            cause.checkFields(Field.class);
        }

        if(orderFields != null && !orderFields.isEmpty()) {
            for(OrderField orderField : orderFields) {
                orderField.checkField(Field.class);
            }
        }

        ServerCyberixException exception = null;
        ArrayList<Application> applications = new ArrayList<>();
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (connection != null) {
                searchApplications(connection, cause, orderFields, applications, page, rows, ratingTable, timeType);
            } else {
                throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
            }
            return applications;
        } catch (ServerCyberixException ex) {
            exception = ex;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        throw exception;
    }

    private void searchApplications(Connection connection, CompareCause cause, Collection<OrderField> orderFields, ArrayList<Application> applications, int page, int rows, String ratingTable, TimeType timeType) throws ServerCyberixException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        ServerCyberixException ex = null;

        // The interval is subtracted from a millisecond timestamp, so it is in milliseconds; with
        // 86,400,000 the cutoff is one day before the current date.
        String time = TimeTools.dateToSqlString(new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()));

        // The link join repeats each rating row once per matching link row, and multiplying SUM by
        // count(distinct count_time)/count(count_time) undoes that. Example: ratings 10 and 20 at
        // two distinct times with 3 link rows give 6 joined rows, SUM 90, and 90*2/6 = 30. The
        // cutoff sits in the ON clauses, so apps without recent rows are still listed.
        String sql = String.format(
                "SELECT a.%s,a.%s,a.%s,a.%s,a.%s,SUM(r.%s)*count(distinct r.%s)/count(r.%s) AS %s,count(distinct l.%s) AS %s FROM %s a" +
                    " LEFT JOIN %s r ON (a.%s=r.%s AND r.%s>'%s')" +
                    " LEFT JOIN %s l ON (a.%s=l.%s AND l.%s>'%s') %s" +
                    " GROUP BY a.%s",
                Field.id, Field.icon_path, Field.name, Field.short_name, Field.app_type,
                ApplicationRatingStorage.Field.sec_count, ApplicationRatingStorage.Field.count_time, ApplicationRatingStorage.Field.count_time, Field.rating,
                ApplicationLinkStorage.Field.dev_id, Field.devices,
                    tableName,
                    ratingTable, Field.id, ApplicationRatingStorage.Field.app_id, ApplicationRatingStorage.Field.count_time, time,
                    "applicationlinks", Field.id, ApplicationLinkStorage.Field.app_id, ApplicationLinkStorage.Field.last_active_time, time,
                    cause != null ? "WHERE " + cause.getCauseAsPrepared() : "",
                Field.id);
        // Order expressions are joined with commas and appended after GROUP BY, so they can use
        // the rating and devices aliases.
        if(orderFields != null && !orderFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for(OrderField field : orderFields) {
                if(sb.length() > 0)
                    sb.append(", ");
                sb.append(field.getOrderField());
            }
            sql += " ORDER BY " + sb.toString();
        }
        // Pages are 1-based: page 3 with 20 rows gives LIMIT 40,20, and page 1 gives offset 0.
        sql += String.format(" LIMIT %d,%d", (page - 1) * rows, rows);
        try {
            statement = connection.prepareStatement(sql);
            // The cutoff time and ids are literals in the SQL, so the cause supplies the only
            // placeholders.
            if(cause != null) {
                for (Map.Entry<Integer, String> entry : cause.getPreparedValues().entrySet()) {
                    statement.setString(entry.getKey(), entry.getValue());
                }
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Application item = new Application(resultSet.getString(Field.name.toString()));
                item.setId(resultSet.getInt(Field.id.toString()));
                item.setAppType(resultSet.getInt(Field.app_type.toString()));

                String shortName = resultSet.getString(Field.short_name.toString());
                if (!resultSet.wasNull()) {
                    item.setShortName(shortName);
                }

                String iconPath = resultSet.getString(Field.icon_path.toString());
                if (!resultSet.wasNull()) {
                    item.setIconPath(iconPath);
                }

                // getLong returns 0 for a NULL rating, which is what an app with no rating rows in
                // the window yields.
                item.incrementSecCount(resultSet.getLong(Field.rating.toString()));
                item.setDevCount(resultSet.getInt(Field.devices.toString()));
                applications.add(item);
            }
        } catch (Exception e) {
            ex = new ServerCyberixException(
                    e,
                    new Object[]{
                            Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql),
                            e});
        } finally {
            closeSql(statement, resultSet);
        }
        if (ex != null) {
            throw ex;
        }
    }

    public List<Long> getTop10Applications(String ratingTable, java.util.Date timeStart, java.util.Date timeEnd, Integer appType) throws ServerCyberixException {
        ServerCyberixException exception = null;
        Connection connection = ConnectionsDB.getInstance().getConnectionCnt();
        ArrayList<Long> top10 = new ArrayList<>();
        try {
            getTop10Applications(connection, ratingTable, timeStart, timeEnd, appType, top10);
        } catch (ServerCyberixException ex) {
            exception = ex;
        } catch (Exception ex) {
            // Any other failure is wrapped so callers only deal with ServerCyberixException.
            exception = new ServerCyberixException(ex, new Object[]{ex.getMessage()});
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
        if (exception != null) {
            throw exception;
        }
        return top10;
    }

    private void getTop10Applications(Connection connection, String ratingTable, java.util.Date timeStart, java.util.Date timeEnd, Integer appType, List<Long> top10) throws ServerCyberixException {
        Statement statement = null;
        ResultSet resultSet = null;
        ServerCyberixException ex = null;
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Sums sec_count per app inside the inclusive BETWEEN range and keeps the ten highest. The
        // time test sits in WHERE, so apps with no rating rows in range drop out despite the LEFT
        // JOIN. With appType 2 the clause reads WHERE a.app_type=2 AND r.count_time BETWEEN ...;
        // with null it is just the time test.
        String sql = String.format("SELECT a.%s,SUM(r.%s) AS %s FROM %s a" +
                        " LEFT JOIN %s r ON (a.%s=r.%s)" +
                        " WHERE %s r.%s BETWEEN '%s' AND '%s'" +
                        " GROUP BY a.%s" +
                        " ORDER BY %s DESC" +
                        " LIMIT 10",
                Field.id, ApplicationRatingStorage.Field.sec_count, Field.rating, tableName, ratingTable, Field.id, ApplicationRatingStorage.Field.app_id,
                appType == null ? "" : String.format("a.%s=%d AND", Field.app_type, appType),
                ApplicationRatingStorage.Field.count_time, TimeTools.formatDate(timeStart, sqlFormat), TimeTools.formatDate(timeEnd, sqlFormat),
                Field.id,
                Field.rating);
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                // Only ids are collected, in descending rating order.
                top10.add(resultSet.getLong(Field.id.toString()));
            }
        } catch (Exception e) {
            ex = new ServerCyberixException(
                    e,
                    new Object[]{
                            Convert.concatObj("Failed to select from ", tableName, ", sql = ", sql),
                            e});
        } finally {
            closeSql(statement, resultSet);
        }
        if (ex != null) {
            throw ex;
        }
    }
}
