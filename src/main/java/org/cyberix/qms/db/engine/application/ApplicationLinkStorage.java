/*
 * Records which device has used which application and when, and counts those links per application
 * over a time window. putMultipleValues writes a batch of links as a single upsert and reports the
 * outcome as a ResponseObj instead of throwing. aggregateLinksByDate turns the per-application
 * device counts into ApplicationGrowInfo records of the kind ApplicationGrowStorage stores. Both
 * borrow a connection from ConnectionsDB and hand it back in finally.
 */
package org.cyberix.qms.db.engine.application;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.engine.QueueStorage;
import org.cyberix.qms.db.logic.application.ApplicationGrowInfo;
import org.cyberix.qms.db.logic.application.ApplicationLink;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;

public class ApplicationLinkStorage implements QueueStorage<ApplicationLink> {

    /**
     * The constant names are used verbatim as column names of the applicationlinks table.
     */
    public enum Field {
        app_id,
        dev_id,
        last_active_time
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ApplicationLinkStorage ourInstance = new ApplicationLinkStorage();

    public static ApplicationLinkStorage getInstance() {
        return ourInstance;
    }

    @Override
    public ResponseObj putMultipleValues(Collection<ApplicationLink> values) {
        Connection conn = null;
        ResponseObj ret;
        try {
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            // The private worker returns NONE on success; any other code becomes an ERROR response
            // whose message is the code's name.
            ResponseErrorCode code = putMultipleValues(conn, values);
            if (code.equals(ResponseErrorCode.NONE)) {
                ret = new ResponseObj(ResponseCode.OK, code);
            } else {
                ret = new ResponseObj(ResponseCode.ERROR, code);
                ret.setMessage(code.toString());
            }

        } catch (ServerCyberixException ee) {
            // A ServerCyberixException, such as a failure from the pool, maps to INTERNAL.
            LogWriter.db.error(ee, "Failed to get connection from pool");
            ret = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
            ret.setMessage(ee.getMessage());
        } catch (SQLException se) {
            LogWriter.db.error(se, "Failed to execute batch queries");
            ret = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.DB_COMMON);
            ret.setMessage(se.getMessage());
        } catch (Exception e) {
            // Null or empty input and a null connection raise IllegalArgumentException, which ends
            // up here as a generic ERROR response.
            ret = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.ERROR);
            ret.setMessage(e.getMessage());
            LogWriter.l.error(e);
        } finally {
            // This runs even if the pool call threw, in which case conn is still null.
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }

        return ret;
    }

    private ResponseErrorCode putMultipleValues(Connection conn, Collection<ApplicationLink> values) throws SQLException {

        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("Illegal ApplicationLinks objects");
        }

        if (conn == null) {
            throw new IllegalArgumentException("Illegal connection object");
        }

        // Multi-row insert; existing links only get their last active time updated
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String template = "(%d,%d,'%s')";
        StringBuilder builder = new StringBuilder();
        for (ApplicationLink link : values) {
            if (builder.length() > 0) builder.append(",\n");
            // Each link becomes one tuple such as (3,9,'<formatted time>'). Tuples are joined by a
            // comma and a newline, so the whole collection is sent as one statement.
            builder.append(String.format(template, link.getAppId(), link.getDevId(),
                    TimeTools.formatDate(link.getLastActiveTime(), dformat)));
        }

        // LOW_PRIORITY and ON DUPLICATE KEY UPDATE are MySQL syntax. On a key collision, the new
        // last_active_time replaces the stored one.
        String sql = String.format("INSERT LOW_PRIORITY INTO %s (%s,%s,%s) VALUES %s ON DUPLICATE KEY UPDATE %s=VALUES(%s)",
                "applicationlinks", Field.app_id.toString(), Field.dev_id.toString(), Field.last_active_time.toString(),
                builder.toString(),
                Field.last_active_time.toString(), Field.last_active_time.toString()
        );
        return DBUtils.execQuery(conn, sql);
    }

    @Override
    public void putBatchValues(Collection<ApplicationLink> values) {

    }

    public ArrayList<ApplicationGrowInfo> aggregateLinksByDate(Date dateFrom, Date dateTo, ApplicationGrowInfo.Period period)
            throws  ServerCyberixException{
        ServerCyberixException exc = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        ArrayList<ApplicationGrowInfo> growInfoList = new ArrayList<ApplicationGrowInfo>();
        // BETWEEN is inclusive at both ends, so links active exactly at dateFrom or dateTo are
        // counted. Applications with no link in the window produce no record.
        String sql = String.format("SELECT %s, count(%s) FROM %s WHERE %s BETWEEN ? AND ? GROUP BY %s",
                Field.app_id, Field.dev_id, "applicationlinks", Field.last_active_time, Field.app_id);
        Connection conn = ConnectionsDB.getInstance().getConnectionCnt();
        try {
            stat = conn.prepareStatement(sql);
            stat.setTimestamp(1, new java.sql.Timestamp(dateFrom.getTime()));
            stat.setTimestamp(2, new java.sql.Timestamp(dateTo.getTime()));
            rs = stat.executeQuery();
            while (rs.next()) {
                // The count column has no alias, so it is read by position 2. Each record carries
                // the caller's period, and the caller's window as its date range.
                ApplicationGrowInfo growInfo = new ApplicationGrowInfo(rs.getLong(Field.app_id.toString())
                        , rs.getLong(2), period, dateFrom, dateTo);
                growInfoList.add(growInfo);
            }
        }catch (Exception ex){
            exc = new ServerCyberixException(ex
                    , new Object[]{Convert.concatObj("Failed to select from ", "applicationlinks"
                        , ", ex = ", ex.getMessage())});
        }finally {
            // The statement and result set are closed before the connection goes back to the pool.
            DBUtils.closeSql(stat, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        if (exc != null) throw exc;
        return growInfoList;
    }
}
