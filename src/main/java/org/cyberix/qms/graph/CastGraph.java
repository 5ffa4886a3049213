/*
 * Builds a time series for one counter from the counter database. Each result row carries a start
 * timestamp, an end timestamp and a value, and that value is spread over the minutes between the
 * two timestamps. The SQL text comes from buildSql and the chart from createChart, and both return
 * null in this class. A database or service error is logged, and the result is then an empty
 * collection.
 */
package org.cyberix.qms.graph;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.QmsDate;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The Class CastGraph.
 */
public class CastGraph extends AbstractGraph
{

    /**
     * Instantiates a new cast graph.
     *
     * @param castURL the cast url
     * @param counterName the counter name
     */
    public CastGraph(String castURL, String counterName)
    {
        // The counter name becomes the series key in getTimeSeriesCollection; castURL is not
        // stored.
        this.counterName = counterName;
        colorFactory = new ColorFactory();
    }

    @Override
    protected JFreeChart createChart()
    {
        return null;
    }

    /**
     * Gets the time series collection.
     *
     * @return the time series collection
     */
    private TimeSeriesCollection getTimeSeriesCollection()
    {
        ResultSet rs = null;
        Connection conn = null;
        Statement st = null;
        TimeSeriesCollection result = new TimeSeriesCollection();
        // The series key is counterName, so the collection holds at most this one series, named
        // after the counter.
        TimeSeries ts = new TimeSeries(counterName);
        try
        {
            String sql = buildSql(counterName);
            LogWriter.db.debug(sql);
            // The pooled connection has to go back to the pool; the finally block returns it on
            // every path, including after an exception.
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next())
            {
                // JDBC getDouble returns 0 for SQL NULL, so a row with no value plots as zero
                // across its whole interval.
                Double value = rs.getDouble(3);
                
                // Columns 1 and 2 bound the interval, and every minute the helper returns gets the
                // same value from column 3.
                Date[] dates = QmsDate.getMinutesBetweenDates(rs.getTimestamp(1), rs.getTimestamp(2));
                for(Date date: dates)
                {
                    Minute min = new Minute(date, TimeZone.getDefault(), Locale.getDefault());
                    // addOrUpdate replaces the value already stored for a minute, so where two
                    // rows' intervals share a minute, the row read later wins.
                    ts.addOrUpdate(min, value);
                }
            }
            // The series is added only after every row has been read, so an exception leaves the
            // returned collection with no series at all.
            result.addSeries(ts);
            
        }
        catch (SQLException e1)
        {
            // The error is logged and not rethrown; the caller still receives the collection,
            // which is empty in that case.
            LogWriter.db.error("CastGraph.getTimeSeriesCollection: ", e1);
        }
        catch (ServerCyberixException e)
        {
            LogWriter.qms.error("CastGraph.getTimeSeriesCollection: ", e);
        }
        finally
        {
            // The statement and result set are closed before the connection goes back to the pool.
            DBUtils.closeSql(st, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        LogWriter.qms.debug(ts.getItemCount());
        return result;
    }

    /**
     * Builds the sql.
     *
     * @param counterName the counter name
     * @return the string
     */
    protected String buildSql(String counterName)
    {
        return null;
    }

}
