/*
 * Maps rows of the users table to User objects for the QmsStorage base class, and adds listing,
 * lookup by credentials and lookup by name. Reads select the id, the username and seventeen
 * integer permission columns, then copy each onto the matching User setter. Writes bind the same
 * columns as parameters. Passwords are stored and compared as the database's MD5 of a fixed prefix
 * joined to the plain text. Methods that take a Connection leave it open for the caller, while
 * getUsers and testUser borrow one from ConnectionsDB and hand it back in finally. Every query
 * method keeps its failure, closes its statement, and only then rethrows.
 */
package org.cyberix.qms.db.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.cyberix.qms.db.logic.User;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.tools.Convert;

/**
 * Holds no per-call state apart from the inherited tableName, so the single instance from
 * getInstance is shared by all callers.
 */
public class UserStorage extends QmsStorage<User>{
    /**
     * Volatile so that a thread reading a non-null value through the unlocked check also sees the
     * fully constructed object.
     */
    private static volatile UserStorage instance;

    /**
     * Double-checked locking: the first unlocked read skips the monitor once the instance exists,
     * and the second read under the lock stops two threads from both constructing it. If the
     * constructor throws, instance stays null and the next call tries again.
     */
    public static UserStorage getInstance() throws ServerCyberixException {
        UserStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (UserStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UserStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Sets the inherited tableName that every SQL string in this class formats in, then runs the
     * inherited table check. A ServerCyberixException from either step propagates out of
     * getInstance.
     */
    private UserStorage() throws ServerCyberixException {
        tableName  = "users";
        checkTableOnExists();
    }

    /**
     * Appends one User per row of the whole table to the caller's list without clearing it first.
     * With no ORDER BY, the row order is whatever the database returns, and an empty table adds
     * nothing.
     */
    @Override
    protected void getItems(Connection conn, ArrayList<User> items) throws ServerCyberixException {
        if(conn == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null");
        }

        PreparedStatement stat = null;
        ResultSet rs = null;
        ServerCyberixException ex = null;
        // Column names come from the Field constants' names, so the nineteen column placeholders
        // plus the table placeholder must stay in step with the argument list.
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s ", Field.view_users, Field.edit_users, Field.work_dumps, Field.view_devices,
                Field.view_casts_mc, Field.view_casts_hls, Field.edit_casts_mc, Field.edit_casts_hls, Field.view_groups, Field.edit_groups,Field.id,Field.username,Field.edit_counters,Field.view_casts_http, Field.edit_casts_http, Field.view_casts_rtp, Field.edit_casts_rtp, Field.view_applications, Field.edit_applications, tableName);
        try {
            stat = conn.prepareStatement(sql);

            rs = stat.executeQuery();

            while (rs.next()){
                // Values are read by column label rather than position, so reordering the SELECT
                // list does not affect this mapping. The password column is never selected.
                User user = new User(rs.getString(Field.username.toString()));
                user.setId(rs.getLong(Field.id.toString()));

                user.setViewUsers(rs.getInt(Field.view_users.toString()));
                user.setEditUsers(rs.getInt(Field.edit_users.toString()));
                user.setWorkDumps(rs.getInt(Field.work_dumps.toString()));
                user.setViewDevices(rs.getInt(Field.view_devices.toString()));
                user.setViewCastsMc(rs.getInt(Field.view_casts_mc.toString()));
                user.setViewCastsHls(rs.getInt(Field.view_casts_hls.toString()));
                user.setEditCastsMc(rs.getInt(Field.edit_casts_mc.toString()));
                user.setEditCastsHls(rs.getInt(Field.edit_casts_hls.toString()));
                user.setViewGroups(rs.getInt(Field.view_groups.toString()));
                user.setEditGroups(rs.getInt(Field.edit_groups.toString()));
                user.setEditCounters(rs.getInt(Field.edit_counters.toString()));
                user.setViewCastsHttp(rs.getInt(Field.view_casts_http.toString()));
                user.setViewCastsRtp(rs.getInt(Field.view_casts_rtp.toString()));
                user.setEditCastsHttp(rs.getInt(Field.edit_casts_http.toString()));
                user.setEditCastsRtp(rs.getInt(Field.edit_casts_rtp.toString()));
                user.setViewApplications(rs.getInt(Field.view_applications.toString()));
                user.setEditApplications(rs.getInt(Field.edit_applications.toString()));

                items.add(user);
            }

        }
        catch (Exception e) {
            // Any exception, runtime ones included, is wrapped with the SQL text and held until
            // the finally block has closed the statement and result set.
            ex = new ServerCyberixException(e, Convert.concatObj("Error in select from ", tableName, ", sql = ", sql), e);
        }finally {
            closeSql(stat,rs);
        }

        // Rethrown only after cleanup, so a failed query never leaves the statement open.
        if(ex != null){
            throw ex;
        }
    }
    /**
     * Constant names are used verbatim as SQL column names and result labels, so renaming a
     * constant changes the SQL. password is only written by inserts and updates and matched by
     * credential checks; it is never read back.
     */
    private enum Field{
        id,username,password,view_users,edit_users,work_dumps,view_devices,view_casts_mc,view_casts_hls,view_casts_http,view_casts_rtp,edit_casts_mc,edit_casts_hls,edit_casts_http,edit_casts_rtp,view_groups,edit_groups,edit_counters, view_applications, edit_applications
    }

    /**
     * Same row mapping as getItems, but the rows are sorted by username and appended to any
     * Collection.
     */
    private void getUsersList(Connection conn, Collection<User> items, OrderType orderType) throws ServerCyberixException {
        if(conn == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }

        PreparedStatement stat = null;
        ResultSet rs = null;
        ServerCyberixException ex = null;
        // The direction text comes from orderType.toString() and is placed straight into the SQL.
        // For example, a value whose toString is DESC makes the query end with ORDER BY username
        // DESC.
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s ORDER BY username %s ", Field.view_users, Field.edit_users, Field.work_dumps, Field.view_devices,
                Field.view_casts_mc, Field.view_casts_hls, Field.edit_casts_mc, Field.edit_casts_hls, Field.view_groups, Field.edit_groups,Field.id,Field.username,Field.edit_counters,Field.view_casts_http,Field.edit_casts_http,Field.view_casts_rtp, Field.edit_casts_rtp, Field.view_applications, Field.edit_applications, tableName, orderType.toString());
        try {
            stat = conn.prepareStatement(sql);

            rs = stat.executeQuery();

            while (rs.next()){
                User user = new User(rs.getString(Field.username.toString()));
                user.setId(rs.getLong(Field.id.toString()));

                user.setViewUsers(rs.getInt(Field.view_users.toString()));
                user.setEditUsers(rs.getInt(Field.edit_users.toString()));
                user.setWorkDumps(rs.getInt(Field.work_dumps.toString()));
                user.setViewDevices(rs.getInt(Field.view_devices.toString()));
                user.setViewCastsMc(rs.getInt(Field.view_casts_mc.toString()));
                user.setViewCastsHls(rs.getInt(Field.view_casts_hls.toString()));
                user.setEditCastsMc(rs.getInt(Field.edit_casts_mc.toString()));
                user.setEditCastsHls(rs.getInt(Field.edit_casts_hls.toString()));
                user.setViewGroups(rs.getInt(Field.view_groups.toString()));
                user.setEditGroups(rs.getInt(Field.edit_groups.toString()));
                user.setEditCounters(rs.getInt(Field.edit_counters.toString()));
                user.setViewCastsHttp(rs.getInt(Field.view_casts_http.toString()));
                user.setViewCastsRtp(rs.getInt(Field.view_casts_rtp.toString()));
                user.setEditCastsHttp(rs.getInt(Field.edit_casts_http.toString()));
                user.setEditCastsRtp(rs.getInt(Field.edit_casts_rtp.toString()));
                user.setViewApplications(rs.getInt(Field.view_applications.toString()));
                user.setEditApplications(rs.getInt(Field.edit_applications.toString()));



                items.add(user);
            }

        }
        catch (Exception e) {
            ex = new ServerCyberixException(e, Convert.concatObj("Error in select from ", tableName, ", sql = ", sql), e);
        }finally {
            closeSql(stat,rs);
        }

        if(ex != null){
            throw ex;
        }
    }

    /**
     * Borrows a pooled connection, fills a fresh list in username order, and returns the
     * connection in finally whether or not the query failed. An empty table yields an empty
     * collection, not null.
     */
    public Collection<User> getUsers(OrderType orderType) throws ServerCyberixException {

        Collection<User> users = new ArrayList<User>();
        Connection conn;
        ServerCyberixException ex = null;
        // Acquired outside the try, so if this call throws there is no connection to hand back.
        conn = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            getUsersList(conn, users, orderType);

        } catch (ServerCyberixException exc) {
            ex = exc;
        }finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }

        if (ex != null) {
            throw ex;
        }
        return users;
    }

    /**
     * Authenticates by matching both username and hashed password. On a match it copies the id and
     * the permissions onto item and returns NONE. With no match it returns NO_DATA and leaves item
     * untouched. If several rows match, only the first is used.
     */
    public ResponseErrorCode getRoleUser(Connection conn, User item) throws ServerCyberixException{
        ResponseErrorCode retCode = ResponseErrorCode.NONE;
        if(conn == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        PreparedStatement stat = null;
        ResultSet rs = null;
        ServerCyberixException ex = null;
        // Eighteen columns: username is left out because the caller already supplied it as the
        // filter.
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE username=? AND password=MD5(?)", Field.view_users, Field.edit_users, Field.work_dumps, Field.view_devices,
                Field.view_casts_mc, Field.view_casts_hls, Field.edit_casts_mc, Field.edit_casts_hls, Field.view_groups, Field.edit_groups,Field.id,Field.edit_counters, Field.view_casts_http, Field.edit_casts_http, Field.view_casts_rtp, Field.edit_casts_rtp, Field.view_applications, Field.edit_applications, tableName);
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, item.getUsername());
            // The second parameter is the fixed prefix joined to the plain password, hashed by MD5
            // inside the database. This is the same form insertItem and updateItem store, so equal
            // passwords compare equal.
            stat.setString(2, Convert.concatObj("qserver_", item.getPassword()));

            rs = stat.executeQuery();

            if (rs.next()){
                item.setId(rs.getLong(Field.id.toString()));

                item.setViewUsers(rs.getInt(Field.view_users.toString()));
                item.setEditUsers(rs.getInt(Field.edit_users.toString()));
                item.setWorkDumps(rs.getInt(Field.work_dumps.toString()));
                item.setViewDevices(rs.getInt(Field.view_devices.toString()));
                item.setViewCastsMc(rs.getInt(Field.view_casts_mc.toString()));
                item.setViewCastsHls(rs.getInt(Field.view_casts_hls.toString()));
                item.setEditCastsMc(rs.getInt(Field.edit_casts_mc.toString()));
                item.setEditCastsHls(rs.getInt(Field.edit_casts_hls.toString()));
                item.setViewGroups(rs.getInt(Field.view_groups.toString()));
                item.setEditGroups(rs.getInt(Field.edit_groups.toString()));
                item.setEditCounters(rs.getInt(Field.edit_counters.toString()));
                item.setViewCastsHttp(rs.getInt(Field.view_casts_http.toString()));
                item.setViewCastsRtp(rs.getInt(Field.view_casts_rtp.toString()));
                item.setEditCastsHttp(rs.getInt(Field.edit_casts_http.toString()));
                item.setEditCastsRtp(rs.getInt(Field.edit_casts_rtp.toString()));
                item.setViewApplications(rs.getInt(Field.view_applications.toString()));
                item.setEditApplications(rs.getInt(Field.edit_applications.toString()));

            }
            else {
                retCode = ResponseErrorCode.NO_DATA;
            }
        }
        catch (Exception e) {
            ex = new ServerCyberixException(e, Convert.concatObj("Error in select from ", tableName, ", sql = ", sql), e);
        }finally {
            closeSql(stat,rs);
        }

        if(ex != null){
            throw ex;
        }
        return retCode;
    }

    /**
     * Returns the same User instance, now filled with id and permissions, when the credentials
     * match, or null when they do not. A null username or password is rejected before any
     * connection is taken.
     */
    public User testUser(User user) throws ServerCyberixException {
        if (user.getUsername() == null || user.getPassword() == null) {
            throw new ServerCyberixException(CyberixException.INTERNAL, "Username or password is null\t");
        }
        ServerCyberixException exception = null;
        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            // The return inside try still runs finally, so the connection goes back to the pool
            // before the caller receives the user.
            if (getRoleUser(conn, user) == ResponseErrorCode.NONE) {
                return user;
            }
        } catch (ServerCyberixException ex) {
            exception = ex;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        if (exception != null) {
            throw exception;
        }
        return null;
    }

    /**
     * Overwrites the username and every permission column of the row whose id equals user.getId().
     * The password is changed only when getPassword() is non-null, and otherwise the stored hash
     * is kept.
     */
    @Override
    protected void updateItem(Connection conn, User user) throws ServerCyberixException {
        if(conn == null){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }

        PreparedStatement stat = null;
        ServerCyberixException ex = null;
        // With a password, the SET list gets a trailing password=MD5(?) and the statement has
        // twenty placeholders. Without one, it has nineteen, and id becomes the nineteenth.
        String sql = String.format("UPDATE %s SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?%s WHERE id=?", tableName, Field.username, Field.view_users, Field.edit_users, Field.work_dumps, Field.view_devices,
                Field.view_casts_mc, Field.view_casts_hls, Field.edit_casts_mc, Field.edit_casts_hls, Field.view_groups, Field.edit_groups, Field.edit_counters, Field.view_casts_http, Field.edit_casts_http, Field.view_casts_rtp, Field.edit_casts_rtp, Field.view_applications, Field.edit_applications, (user.getPassword()!=null?", password=MD5(?) " : " " ));
        try {
            stat = conn.prepareStatement(sql);

            stat.setString(1,user.getUsername());
            stat.setInt(2,user.getViewUsers());
            stat.setInt(3,user.getEditUsers());
            stat.setInt(4,user.getWorkDumps());
            stat.setInt(5,user.getViewDevices());
            stat.setInt(6,user.getViewCastsMc());
            stat.setInt(7,user.getViewCastsHls());
            stat.setInt(8,user.getEditCastsMc());
            stat.setInt(9,user.getEditCastsHls());
            stat.setInt(10,user.getViewGroups());
            stat.setInt(11,user.getEditGroups());
            stat.setInt(12,user.getEditCounters());
            stat.setInt(13,user.getViewCastsHttp());
            stat.setInt(14,user.getEditCastsHttp());
            stat.setInt(15,user.getViewCastsRtp());
            stat.setInt(16,user.getEditCastsRtp());
            stat.setInt(17,user.getViewApplications());
            stat.setInt(18,user.getEditApplications());
            // Must mirror the null test used to build the SQL, or the id would bind to the wrong
            // index. For example, a non-null password puts the hash input at 19 and the id at 20.
            if(user.getPassword()!=null) {
                stat.setString(19, Convert.concatObj("qserver_",user.getPassword()));
                stat.setLong(20,user.getId());
            }
            else {
                stat.setLong(19, user.getId());
            }
            // The returned row count is ignored, so an id that matches no row finishes without
            // error.
            stat.executeUpdate();
        }
        catch (Exception e) {
            ex = new ServerCyberixException(e, Convert.concatObj("Failed to update ",tableName,", sql = ", sql), e);
        }finally {
            closeSql(stat,null);
        }
        if(ex != null){
            throw ex;
        }

    }

    /**
     * Inserts a new row and writes the database-generated key back into user.setId, so the
     * caller's object carries its new id afterwards.
     */
    @Override
    protected void insertItem(Connection conn, User user) throws ServerCyberixException {
        PreparedStatement stat = null;
        ServerCyberixException ex = null;
        if(conn == null || user == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        // Nineteen columns, with the password wrapped in MD5 on the database side, the same way
        // getRoleUser and updateItem hash it.
        String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) VALUES (?,MD5(?),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", tableName, Field.username, Field.password, Field.view_users, Field.edit_users, Field.work_dumps, Field.view_devices,
                Field.view_casts_mc, Field.view_casts_hls, Field.edit_casts_mc, Field.edit_casts_hls, Field.view_groups, Field.edit_groups, Field.edit_counters, Field.view_casts_http, Field.edit_casts_http, Field.view_casts_rtp, Field.edit_casts_rtp, Field.view_applications, Field.edit_applications);
        try {
            // RETURN_GENERATED_KEYS is required for getGeneratedKeys below to return the new id.
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS );

            stat.setString(1,user.getUsername());
            stat.setString(2, Convert.concatObj("qserver_",user.getPassword()));
            stat.setInt(3,user.getViewUsers());
            stat.setInt(4,user.getEditUsers());
            stat.setInt(5,user.getWorkDumps());
            stat.setInt(6,user.getViewDevices());
            stat.setInt(7,user.getViewCastsMc());
            stat.setInt(8,user.getViewCastsHls());
            stat.setInt(9,user.getEditCastsMc());
            stat.setInt(10,user.getEditCastsHls());
            stat.setInt(11,user.getViewGroups());
            stat.setInt(12,user.getEditGroups());
            stat.setInt(13,user.getEditCounters());
            stat.setInt(14,user.getViewCastsHttp());
            stat.setInt(15,user.getEditCastsHttp());
            stat.setInt(16,user.getViewCastsRtp());
            stat.setInt(17,user.getEditCastsRtp());
            stat.setInt(18,user.getViewApplications());
            stat.setInt(19,user.getEditApplications());

            // executeUpdate returns a row count of zero or more, so the key lookup runs whenever
            // the insert did not throw.
            if(stat.executeUpdate() >= 0){
                ResultSet resultSet = stat.getGeneratedKeys();
                // The first generated-key column is taken as the id. If no key comes back, a
                // NO_GENERATE_KEY error is raised after the statement is closed.
                if(resultSet.next()){
                    user.setId(resultSet.getLong(1));
                }
                else{
                    ex = new ServerCyberixException(CyberixException.NO_GENERATE_KEY, "Failed to get generate key");
                }
            }
        }
        catch (Exception e){
            ex = new ServerCyberixException(e, Convert.concatObj("Failed to insert ",tableName,", sql = ", sql), e);
        }finally {
            closeSql(stat,null);
        }
        if(ex != null){
            throw ex;
        }
    }
    /**
     * Looks up a row by username alone and stores its id on user, returning DB_NOT_FOUND_USER when
     * no row has that name. With duplicate names, the first row's id is used.
     */
    private ResponseErrorCode getUserByUserName(Connection conn, User user) throws ServerCyberixException {
        if(conn == null || user == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }
        PreparedStatement stat = null;
        ResultSet rs = null;
        ServerCyberixException ex = null;
        String sql = String.format("SELECT id FROM %s WHERE username = ?",tableName);
        try {
            stat = conn.prepareStatement(sql);

            stat.setString(1, user.getUsername());

            rs = stat.executeQuery();

            if (rs.next()) {
                user.setId(rs.getLong(1));
            } else {
                // Returning from inside try still runs finally, so the statement and result set
                // are closed on the not-found path too.
                return ResponseErrorCode.DB_NOT_FOUND_USER;
            }
        }
        catch (Exception e) {
            ex = new ServerCyberixException(e, Convert.concatObj("Failed to insert ",tableName,", sql = ", sql), e);
        }finally {
            closeSql(stat,rs);
        }

        if(ex != null){
            throw ex;
        }
        return ResponseErrorCode.NONE;
    }

    /**
     * The id is formatted into the SQL as a decimal long; for example, id 42 gives DELETE FROM
     * users WHERE id=42. The inherited executeQuery runs the statement, and deleting an id with no
     * row touches nothing.
     */
    @Override
    protected void deleteItem(Connection conn, User user) throws ServerCyberixException {
        if(conn == null || user == null ){
            throw new ServerCyberixException(CyberixException.INTERNAL, "Connection is null\t");
        }

        String sql = String.format("DELETE FROM %s WHERE id=%d",tableName, user.getId());

        executeQuery(conn, sql);
    }
}
