/*
 * Stores per-application device-count snapshots in the applicationgrowth table and turns two
 * snapshots into a growth figure. Each row holds an application id, a device count, a period name
 * and a date range. Rows are written one at a time or in batches, and pruned per period by age.
 * Growth is read by querying one period's rows on two different date_from days and subtracting the
 * older count from the newer one for each application. Public methods borrow a pooled connection,
 * pass it to a worker method and hand it back in finally; row updates and generic listing are
 * refused.
 */
package org.cyberix.qms.db.engine.application;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.QmsStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.db.logic.application.ApplicationGrowInfo;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;

public class ApplicationGrowStorage extends  QmsStorage<ApplicationGrowInfo>{
    /**
     * The constant names are also the column names: every query is built from their toString, so
     * renaming a constant changes the SQL.
     */
    public enum Field{
        app_id,
        dev_count,
        period,
        date_from,
        date_to
    }

    //one-time variables
    private static volatile ApplicationGrowStorage instance = null;

    /**
     * Double-checked lazy creation: the volatile field is read once into a local on the fast path,
     * then rechecked under the class lock, so only one instance is built even when several threads
     * race here.
     */
    public static ApplicationGrowStorage getInstance() throws ServerCyberixException {
        ApplicationGrowStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (ApplicationGrowStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApplicationGrowStorage();
                }
            }
        }
        return localInstance;
    }

    private ApplicationGrowStorage() throws ServerCyberixException{
        // tableName is assigned first because every SQL string built in this class, and the
        // inherited checkTableOnExists call, come after it.
        tableName = "applicationgrowth";
        checkTableOnExists();
    }

    @Override
    protected void insertItem(Connection conn, ApplicationGrowInfo item) throws ServerCyberixException {
        PreparedStatement stat = null;
        ServerCyberixException exc = null;
        // The item must have non-null period, dateFrom and dateTo; a null there raises
        // NullPointerException inside the try, which is reported as a failed insert.
        String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,?,?,?,?)",
                tableName, Field.app_id, Field.dev_count, Field.period, Field.date_from, Field.date_to);
        try {
            stat = conn.prepareStatement(sql);
            stat.setLong(1, item.getAppId());
            stat.setLong(2, item.getDevCount());
            stat.setString(3, item.getPeriod().toString());
            stat.setDate(4,new Date(item.getDateFrom().getTime()));
            stat.setDate(5,new Date(item.getDateTo().getTime()));
            int count = stat.executeUpdate();
            // A zero or negative update count means no row was stored. It is recorded rather than
            // thrown, so the statement is still closed first.
            if (count <= 0) {
                exc = new ServerCyberixException(CyberixException.ERROR
                        , new Object[]{"Failed to insert in table ", tableName});
            }
        }catch (Exception ex){
            exc = new ServerCyberixException(ex
                    , new Object[]{Convert.concatObj("Failed to insert ", tableName, ", sql = ", sql)
                            , ex});
        }finally {
            closeSql(stat,null);
        }
        // Any failure is rethrown only after closeSql has released the statement.
        if (exc != null) throw exc;
    }

    /**
     * Rows in this table are only inserted and deleted; any update attempt fails with a
     * ServerCyberixException.
     */
    @Override
    protected void updateItem(Connection conn, ApplicationGrowInfo item) throws ServerCyberixException {
        throw new ServerCyberixException("Functional is not supported");
    }

    @Override
    protected void deleteItem(Connection conn, ApplicationGrowInfo item) throws ServerCyberixException {
        PreparedStatement stat = null;
        ServerCyberixException exc = null;
        // Pruning uses only the item's period and dateFrom. It removes rows of that period, for
        // every application, whose date_from is strictly before the item's dateFrom. For example,
        // an item with period WEEK deletes all older WEEK rows and keeps those starting on the
        // same day or later.
        String sql = String.format("DELETE FROM %s WHERE %s=? AND %s<?",
                tableName, Field.period, Field.date_from);
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, item.getPeriod().toString());
            stat.setDate(2,new Date(item.getDateFrom().getTime()));
            stat.executeUpdate();
        }catch (Exception ex){
            exc = new ServerCyberixException(ex
                    , new Object[]{Convert.concatObj("Failed to delete from ", tableName, ", sql = ", sql)
                            , ex});
        }finally {
            closeSql(stat,null);
        }
        if (exc != null) throw exc;
    }

    @Override
    protected void getItems(Connection conn, ArrayList<ApplicationGrowInfo> itemList) throws ServerCyberixException {
        throw new ServerCyberixException("Functional is not supported");
    }

    public void insertBatchItems(Collection<ApplicationGrowInfo> items)throws  ServerCyberixException{
        // Null or empty input is rejected before a pooled connection is borrowed.
        if (items == null || items.isEmpty()) {
            throw new ServerCyberixException(CyberixException.INTERNAL
                    , "Inserting items is null or empty\t");
        }
        LogWriter.db.debug("Start insert items: ", items.size());
        ServerCyberixException exc = null;
        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();

        try {
            if (conn == null) {
                throw new ServerCyberixException(CyberixException.INTERNAL
                        , "Connection is null\t");
            }
            insertBatchItems(conn, items);
            LogWriter.db.debug("Finish insert items");
        }catch (ServerCyberixException ex){
            exc = ex;
        }finally {
            // The connection goes back to the pool whether the insert succeeded, failed, or the
            // pool handed out null.
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        if (exc != null) throw exc;
    }

    protected void insertBatchItems(Connection conn, Collection<ApplicationGrowInfo> items) throws ServerCyberixException {
        PreparedStatement stat = null;
        ServerCyberixException exc = null;
        String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,?,?,?,?)",
                tableName, Field.app_id, Field.dev_count, Field.period, Field.date_from, Field.date_to);
        // Rows are sent in chunks of 1000. With 2500 items, executeBatch runs after the 1000th and
        // 2000th rows, and the closing call sends the last 500.
        int batchSize = 1000;
        int count = 0;
        try {
            stat = conn.prepareStatement(sql);
            for(ApplicationGrowInfo growInfo : items) {
                stat.setLong(1, growInfo.getAppId());
                stat.setLong(2, growInfo.getDevCount());
                stat.setString(3, growInfo.getPeriod().toString());
                stat.setDate(4, new Date(growInfo.getDateFrom().getTime()));
                stat.setDate(5, new Date(growInfo.getDateTo().getTime()));
                stat.addBatch();
                count+=1;
                if ((count % batchSize) == 0) {
                    stat.executeBatch();
                }
            }
            stat.executeBatch();
        }catch (Exception ex){
            exc = new ServerCyberixException(ex
                    , new Object[]{Convert.concatObj("Failed to insert into ", tableName, ", ex = ", ex)});
        }finally {
            closeSql(stat,null);
        }
        if (exc != null) throw exc;
    }

    public Map<Long, Long> getGrowthByApplications(Collection<Application> applications, ApplicationGrowInfo.Period period)
            throws  ServerCyberixException{
        if (applications == null || applications.isEmpty()) {
            throw new ServerCyberixException(CyberixException.INTERNAL
                    , "Application list is null or empty\t");
        }
        ServerCyberixException exc = null;
        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            if (conn == null) {
                throw new ServerCyberixException(CyberixException.INTERNAL
                        , "Connection is null\t");
            }
            // Application ids are joined with commas for the SQL IN list, so ids 5 and 7 give
            // "5,7". The input check above guarantees the list is never empty.
            StringBuilder ids = new StringBuilder();
            for (Application application : applications){
                if (ids.length() > 0) ids.append(",");
                ids.append(application.getId());
            }
            java.util.Date currentDay;
            java.util.Date previosCollectDay;
            // Each period compares two days, N and 2N days back: DAY uses 1 and 2, WEEK 7 and 14,
            // MONTH 31 and 62. The newer day becomes currentDay and the older one
            // previosCollectDay.
            switch (period) {
                case DAY:
                    currentDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(1));
                    previosCollectDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(2));
                    break;
                case WEEK:
                    currentDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(7));
                    previosCollectDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(14));
                    break;
                case MONTH:
                    currentDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(31));
                    previosCollectDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(62));
                    break;
                // Any other period value falls back to the DAY offsets.
                default:
                    currentDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(1));
                    previosCollectDay = CalendarTools.getDayFrom(CalendarTools.getDateSeveralDaysAgo(2));
            }
            Map<Long, Long> growths = new HashMap<Long, Long>();
            getGrowthByApplications(conn, ids.toString(), previosCollectDay, currentDay, period, growths);
            return growths;
        }catch (ServerCyberixException ex){
            // Only ServerCyberixException is caught here; it is rethrown after the connection has
            // been returned.
            exc = ex;
        }finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        if (exc != null) throw exc;
        return null;
    }

    private void getGrowthByApplications(Connection conn, String ids
            , java.util.Date previosCollectDay, java.util.Date lastDay
            , ApplicationGrowInfo.Period period, Map<Long, Long> growths) throws ServerCyberixException {
        PreparedStatement stat = null;
        ResultSet rs = null;
        ServerCyberixException exc = null;
        // The id list and period name are written into the SQL text and only date_from is bound,
        // so one prepared statement serves both lookups below.
        String sql = String.format("SELECT %s,%s FROM %s WHERE %s IN (%s) AND %s='%s' AND %s=?",
                Field.app_id, Field.dev_count, tableName
                , Field.app_id, ids, Field.period, period, Field.date_from);
        try {
            stat = conn.prepareStatement(sql);
            // First pass: the newer day's device count for each application fills the map.
            stat.setDate(1,new Date(lastDay.getTime()));
            rs = stat.executeQuery();
            while (rs.next()) {
                growths.put(rs.getLong(Field.app_id.toString()), rs.getLong(Field.dev_count.toString()));
            }
            // The first result set is closed before the statement is run again with the older
            // date.
            rs.close();
            // growth = last collected count minus previously collected count
            stat.setDate(1,new Date(previosCollectDay.getTime()));
            rs = stat.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(Field.app_id.toString());
                Long currentCount = growths.get(id);
                // An application with rows on both days, say 120 newer and 100 older, ends at 20.
                // One with a row only on the older day counts as 0 now, so an older 30 yields -30.
                // One with a row only on the newer day keeps its raw count, and one with neither
                // row is absent from the map.
                if (currentCount == null) currentCount = 0L;
                growths.put(id, currentCount - rs.getLong(Field.dev_count.toString()));
            }
        }catch (Exception ex){
            exc = new ServerCyberixException(ex
                    , new Object[]{Convert.concatObj("Failed to insert into ", tableName, ", ex = ", ex)});
        }finally {
            closeSql(stat, rs);
        }
        if (exc != null) throw exc;
    }
}
