package org.cyberix.qms.graph;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.RangeType;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Draws each cast's share of total seconds over time for the ten casts with the most seconds in
 * the window, for one protocol type, as a 1200x400 PNG.
 */
public class CastPopularityGraph implements Graph
{

    private Date timeStart;
    private Date timeEnd;
    private ProtocolType protocolType;

    /**
     * Instantiates a new cast rating graph.
     * 
     */
    public CastPopularityGraph(ProtocolType protocolType)
    {
        super();
        this.protocolType = protocolType;
        this.timeStart = null;
        this.timeEnd = null;
    }

    /**
     * Show graph.
     * 
     * @param os
     *            the os
     * @param timeStart
     *            the time start
     * @param timeEnd
     *            the time end
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public void showGraph(OutputStream os, Date timeStart, Date timeEnd) throws IOException
    {
        // Both bounds must be non-null and not earlier than CalendarTools.getYear(2012). timeEnd
        // is checked first, so when both are bad its message is the one thrown. The order of start
        // and end is not checked.
        if (timeEnd != null && !timeEnd.before(CalendarTools.getYear(2012)))
        {
            if (timeStart != null && !timeStart.before(CalendarTools.getYear(2012)))
            {
                // Stored before the chart is built because the SQL builders, table choice and date
                // axis read these fields. That makes each instance stateful across calls.
                this.timeEnd = timeEnd;
                this.timeStart = timeStart;
                try
                {
                    // create chart
                    JFreeChart chart = createRatingChart();
                    if (chart == null)
                    {
                        // A null chart means no connection was obtained; nothing is written to os.
                        return;
                    }
                    // write chart to OutputStream
                    ChartUtilities.writeChartAsPNG(os, chart, 1200, 400);
                }
                catch (Exception e)
                {
                    // Any exception from building or writing, including IOException and runtime
                    // errors from the series, is logged here and not rethrown.
                    LogWriter.qms.error(e.getMessage(), e);
                }
            }
            else
            {
                throw new IllegalArgumentException("Illegal argument timeStart\t");
            }
        }
        else
        {
            throw new IllegalArgumentException("Illegal argument timeEnd\t");
        }
    }

    /**
     * Creates the chart.
     * 
     * @return the j free chart
     */
    private JFreeChart createRatingChart()
    {
        Connection conn = null;
        try
        {
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            String tableName = getTableName();
            // Null when the top query returns no rows or fails. Either way the placeholder series
            // below is used.
            String topCastIds = getTopCastIds(conn, tableName);
            TimeSeriesCollection timeCollection = null;
            Cast cast;
            if (topCastIds != null)
            {
                // Null on a query failure, which gives the placeholder series below.
                HashMap<Date, Long> sumPoints = getRatingSumByPoint(conn, tableName);
                if (sumPoints != null)
                {
                    timeCollection = getRatingCollection(conn, tableName, sumPoints, topCastIds);
                    if (timeCollection != null)
                    {
                        for (Object object : timeCollection.getSeries())
                        {
                            TimeSeries series = (TimeSeries) object;
                            // Series keys are still the cast ids written as strings by
                            // getRatingCollection; here they are replaced by display labels.
                            long castId = Long.parseLong(String.valueOf(series.getKey()));
                            try
                            {
                                cast = MemoryDataSelector.getCast(castId);
                            }
                            catch (NoSuchElementException e)
                            {
                                // Fallback when the in-memory lookup misses. A non-OK response is
                                // logged, and the series keeps the cast id as its label.
                                cast = new Cast(castId, null, null);
                                ResponseObj ro = CastStorage.getInstance().getCastById(cast);
                                if (!ro.getCode().equals(ResponseCode.OK))
                                {
                                    LogWriter.db.error(ro.getFullMessage());
                                    continue;
                                }
                            }
                            // The label prefers the short name and falls back to the URL.
                            series.setKey(cast.getShortName() == null ? cast.getUrl() : cast.getShortName());
                        }
                    }
                }
            }
            // Placeholder with one empty series so a chart is still produced when any step above
            // found nothing.
            if (timeCollection == null)
            {
                timeCollection = new TimeSeriesCollection();
                timeCollection.addSeries(new TimeSeries("Ошибка данных"));
            }

            XYPlot plot = new XYPlot(timeCollection, getDateAxis(), getNumberAxis(), getRenderer());
            plot.setBackgroundPaint(Color.lightGray);
            plot.setDomainGridlinePaint(Color.white);
            plot.setRangeGridlinePaint(Color.white);
            plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
            plot.setOutlinePaint(null);

            // The title's ten matches the LIMIT 10 in topPopularitySql.
            JFreeChart chart = new JFreeChart("Изменение рейтингов ТОП-10 каналов во времени", plot);
            chart.setBackgroundPaint(Color.white);
            return chart;
        }
        catch (ServerCyberixException e)
        {
            LogWriter.db.error(e.getMessage(), e);
            // Reached when the pool throws. showGraph then writes nothing.
            return null;
        }
        finally
        {
            // Always returns the connection, including when acquisition failed and conn is still
            // null.
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }

    }

    /**
     * Gets the renderer.
     * 
     * @return the renderer
     */
    private XYItemRenderer getRenderer()
    {
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setAutoPopulateSeriesFillPaint(true);
        renderer.setAutoPopulateSeriesPaint(true);
        return renderer;
    }

    /**
     * Gets the date axis.
     * 
     * @return the date axis
     */
    private DateAxis getDateAxis()
    {
        DateAxis dateAxis = new DateAxis("Время");
        dateAxis.setVerticalTickLabels(true);
        dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);

        // The axis spans the requested window, not the data, so gaps at either end stay visible.
        // An empty window, start not before end, leaves the axis auto-ranged.
        if (timeStart.before(timeEnd))
        {
            dateAxis.setRange(timeStart, timeEnd);
        }
        dateAxis.setDateFormatOverride(new SimpleDateFormat("MM.dd HH:mm"));

        dateAxis.setPositiveArrowVisible(true);
        return dateAxis;
    }

    /**
     * Gets the number axis.
     * 
     * @return the number axis
     */
    private NumberAxis getNumberAxis()
    {
        NumberAxis numberAxis = new NumberAxis("Рейтинг");
        numberAxis.setPositiveArrowVisible(true);
        // Values are fractions, so 0.25 is shown as 25%.
        numberAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
        numberAxis.setRangeType(RangeType.POSITIVE);
        numberAxis.setAutoRangeIncludesZero(true);
        return numberAxis;
    }

    /**
     * Gets the table name.
     * 
     * @return the table name
     */
    private String getTableName()
    {

        // Picks a table by window length in hours. For example, 8 h uses cast_popularity, 30 h
        // uses cast_hour_popularity, 100 h uses cast_4_hours_popularity, 500 h uses
        // cast_day_popularity, 2000 h uses cast_4_days_popularity, and 5000 h uses
        // cast_week_popularity.
        int timeDiff = TimeTools.getDiffInHours(timeStart, timeEnd);
        if (timeDiff <= 8)
        {
            return "cast_popularity";
        }
        if (timeDiff <= 2 * 24)
        {
            return "cast_hour_popularity";
        }
        if (timeDiff <= 7 * 24)
        {
            return "cast_4_hours_popularity";
        }
        if (timeDiff <= 30 * 24)
        {
            return "cast_day_popularity";
        }
        if (timeDiff <= 183 * 24)
        {
            return "cast_4_days_popularity";
        }
        return "cast_week_popularity";
    }

    /**
     * Top rating sql.
     * 
     * @param tableName
     *            the table name
     * @return the string
     */
    private String topPopularitySql(String tableName)
    {
        // BETWEEN includes both bounds. Ranking is by total seconds in the window, highest first.
        String top = "SELECT cast_id, SUM(sec_count) as seconds FROM %s "
                + "WHERE protocol_type = %d AND count_time BETWEEN '%s' AND '%s' "
                + "GROUP BY cast_id ORDER BY seconds DESC LIMIT 10";

        return String.format(top, tableName, protocolType.getCode(), TimeTools.dateToSqlString(timeStart),
                TimeTools.dateToSqlString(timeEnd));
    }

    /**
     * Sum seconds by points sql.
     * 
     * @param tableName
     *            the table name
     * @return the string
     */
    private String sumSecondsByPointsSql(String tableName)
    {
        // Per-timestamp total over all casts of the protocol; it is the denominator for each
        // cast's share at that point.
        String sumSQL = "SELECT count_time, SUM(sec_count) FROM %s "
                + "WHERE count_time BETWEEN '%s' AND '%s' AND protocol_type = %d GROUP BY count_time";

        return String.format(sumSQL, tableName, TimeTools.dateToSqlString(timeStart),
                TimeTools.dateToSqlString(timeEnd), protocolType.getCode());
    }

    /**
     * Cast points sql.
     * 
     * @param tableName
     *            the table name
     * @param topCastIds
     *            the comma-separated ids of the top casts
     * @return the string
     */
    private String castPointsSql(String tableName, String topCastIds)
    {
        // topCastIds is spliced into IN (...) as is, so it must be a non-empty comma list. That is
        // why getTopCastIds returns null instead of an empty string.
        String sumSQL = "SELECT count_time, cast_id, sec_count FROM %s "
                + "WHERE count_time BETWEEN '%s' AND '%s' AND protocol_type = %d AND cast_id IN (%s)";

        return String.format(sumSQL, tableName, TimeTools.dateToSqlString(timeStart),
                TimeTools.dateToSqlString(timeEnd), protocolType.getCode(), topCastIds);
    }

    /**
     * Gets the comma-separated ids of the top casts.
     * 
     * @param conn
     *            the conn
     * @param tableName
     *            the table name
     * @return the comma-separated ids of the top casts
     */
    private String getTopCastIds(Connection conn, String tableName)
    {
        Statement st = null;
        ResultSet rs = null;

        try
        {
            st = conn.createStatement();
            rs = st.executeQuery(topPopularitySql(tableName));
            StringBuilder topResult = new StringBuilder();
            while (rs.next())
            {
                // Builds a list such as "12,7,33" with no trailing comma.
                if (topResult.length() > 0)
                {
                    topResult.append(",");
                }
                topResult.append(rs.getLong(1));
            }
            if (topResult.length() <= 0)
            {
                return null;
            }
            return topResult.toString();
        }
        catch (SQLException e)
        {
            LogWriter.db.error(e.getMessage(), e);
            return null;
        }
        finally
        {
            DBUtils.closeSql(st, rs);
        }
    }

    /**
     * Gets the rating sum by point.
     * 
     * @param conn
     *            the conn
     * @param tableName
     *            the table name
     * @return the rating sum by point
     */
    private HashMap<Date, Long> getRatingSumByPoint(Connection conn, String tableName)
    {
        Statement st = null;
        ResultSet rs = null;
        HashMap<Date, Long> result = new HashMap<Date, Long>();

        try
        {
            st = conn.createStatement();
            rs = st.executeQuery(sumSecondsByPointsSql(tableName));
            while (rs.next())
            {
                // Keys are the Timestamps returned for count_time. The lookup in
                // getRatingCollection uses equality on Timestamps from the other query, so both
                // queries must return the same count_time values.
                result.put(rs.getTimestamp(1), rs.getLong(2));
            }
            return result;
        }
        catch (SQLException e)
        {
            LogWriter.db.error(e.getMessage(), e);
            result = null;
        }
        finally
        {
            DBUtils.closeSql(st, rs);
        }
        return result;
    }

    /**
     * Gets the rating collection.
     * 
     * @param conn
     *            the conn
     * @param tableName
     *            the table name
     * @param sumPoints
     *            the sum points
     * @param topCastIds
     *            the comma-separated ids of the top casts
     * @return the rating collection
     */
    private TimeSeriesCollection getRatingCollection(
            Connection conn, String tableName, HashMap<Date, Long> sumPoints, String topCastIds)
    {
        Statement st = null;
        ResultSet rs = null;
        TimeSeries series;
        TimeSeriesCollection timeCollection = new TimeSeriesCollection();
        try
        {
            st = conn.createStatement();
            rs = st.executeQuery(castPointsSql(tableName, topCastIds));
            Date point;
            while (rs.next())
            {
                String castKey = String.valueOf(rs.getLong(2));
                // One series per cast id, created on its first row. It is created before the total
                // check, so a cast whose points are all skipped still gets an empty series.
                series = timeCollection.getSeries(castKey);
                if (series == null)
                {
                    series = new TimeSeries(castKey);
                    timeCollection.addSeries(series);
                }
                point = rs.getTimestamp(1);
                Long summaryPoint = sumPoints.get(point);
                if (summaryPoint == null)
                {
                    // Points with no matching total are left out instead of being drawn as zero.
                    continue;
                }
                // Second resolution in the default time zone. If the same cast gets a second point
                // in the same second, TimeSeries.add throws, and showGraph's catch-all handles it.
                Second sec = new Second(point, TimeZone.getDefault(), Locale.getDefault());
                // Share at one point, for example 30 s of a 120 s total gives 0.25. A zero total
                // gives NaN or infinity rather than an exception, because the division is in
                // double.
                series.add(sec, (double) rs.getLong(3) / summaryPoint);
            }
        }
        catch (SQLException e)
        {
            LogWriter.db.error(e.getMessage(), e);
            // A failed query yields null, so createRatingChart falls back to the placeholder
            // series.
            return null;
        }
        finally
        {
            DBUtils.closeSql(st, rs);
        }
        return timeCollection;
    }
}
