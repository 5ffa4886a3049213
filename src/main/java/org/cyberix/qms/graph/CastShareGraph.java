/*
 * Draws, as a 1200×500 PNG, the share of listening seconds held by the top casts in a time window,
 * as either a pie or a bar chart. showGraph checks both dates and stores them in fields that
 * getTableName and the SQL builders read, then picks the chart by isPie. The data comes from one
 * aggregation table chosen by window length. getSummarySeconds totals all seconds for the
 * protocol, and getPieDataset turns each top cast's seconds into a percentage of that total and
 * adds a remainder slice. The bar chart reuses those percentages as fractions. A database failure
 * gives an empty chart instead of an exception.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Date;
import java.util.NoSuchElementException;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.TopType;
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
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;

/**
 * The Class CastShareGraph.
 */
public class CastShareGraph implements Graph {

    /** The top type. */
    protected TopType topType;
    
    /** The protocol type. */
    protected ProtocolType protocolType;
    
    /** The is pie. */
    protected boolean isPie;
    
    /** The time start. */
    private Date timeStart;
    
    /** The time end. */
    private Date timeEnd;

    /**
     * Instantiates a new cast share graph impl.
     * 
     * @param topType
     *            the top type
     * @param protocolType
     *            the protocol type
     */
    public CastShareGraph(TopType topType, ProtocolType protocolType) {
        this.topType = topType;
        this.protocolType = protocolType;
    }

    /**
     * Sets the pie.
     * 
     * @param isPie
     *            the new pie
     */
    public void setPie(boolean isPie) {
        // isPie starts false, so a bar chart is drawn unless setPie(true) is called before
        // showGraph.
        this.isPie = isPie;
    }

    /**
     * Sum seconds sql.
     * 
     * @param tableName
     *            the table name
     * @return the string
     */
    private String sumSecondsSql(String tableName) {
        // The total covers every cast of the protocol in the window, not only the top ones, so it
        // is the denominator for each cast's share; BETWEEN includes both ends.
        String sumSQL = "SELECT SUM(sec_count) as seconds FROM %s "
            + "WHERE protocol_type = %d AND count_time BETWEEN '%s' AND '%s'";

        return String.format(sumSQL, tableName, protocolType.getCode(),
                TimeTools.dateToSqlString(timeStart),
                TimeTools.dateToSqlString(timeEnd));
    }

    /**
     * Top popularity sql.
     * 
     * @param tableName
     *            the table name
     * @return the string
     */
    private String topPopularitySql(String tableName) {
        // The filter matches sumSecondsSql, so each cast's seconds are a part of that total; the
        // rows come largest first, at most topType.getSize() of them.
        String top = "SELECT cast_id, SUM(sec_count) as seconds FROM %s "
            + "WHERE protocol_type = %d AND count_time BETWEEN '%s' AND '%s' "
            + "GROUP BY cast_id ORDER BY seconds DESC LIMIT %d";

        return String.format(top, tableName, protocolType.getCode(),
                TimeTools.dateToSqlString(timeStart),
                TimeTools.dateToSqlString(timeEnd), topType.getSize());
    }

    /**
     * Gets the category dataset.
     * 
     * @param pieDataset
     *            the pie dataset
     * @return the category dataset
     */
    private DefaultCategoryDataset getCategoryDataset(
            DefaultPieDataset pieDataset) {
        // Every bar goes into a single series with the empty row key "". Dividing by 100 turns a
        // percentage into the fraction that the y axis percent format expects, e.g. 25.0 becomes
        // 0.25 and shows as 25%.
        DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
        for (Object key: pieDataset.getKeys()) {
            categoryDataset.addValue(pieDataset.getValue((String) key)
                    .doubleValue() / 100,
                    "", (Comparable) key);
        }
        return categoryDataset;
    }

    /**
     * Gets the pie dataset.
     * 
     * @param conn
     *            the conn
     * @param tableName
     *            the table name
     * @param sumCount
     *            the sum count
     * @return the pie dataset
     */
    private DefaultPieDataset getPieDataset(Connection conn, String tableName,
            long sumCount) {
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(topPopularitySql(tableName));
            // sumPer collects the percentages of the listed casts so the remainder slice can be
            // worked out after the loop.
            double sumPer = 0;
            while (rs.next()) {
                Long castSeconds = rs.getLong(2);
                // A NULL sum for a cast drops the whole dataset; callers replace the null with an
                // empty dataset.
                if (rs.wasNull()) {
                    return null;
                }
                Cast cast;
                try {
                    // The in-memory lookup comes first; on a miss the cast is loaded from storage,
                    // and if that fails too the whole dataset is dropped.
                    cast = MemoryDataSelector.getCast(rs.getLong(1));
                } catch (NoSuchElementException e) {
                    cast = new Cast(rs.getLong(1), null, null);
                    ResponseObj ro = CastStorage.getInstance().getCastById(cast);
                    if (!ro.getCode().equals(ResponseCode.OK)) {
                        LogWriter.db.error(ro.getFullMessage());
                        return null;
                    }
                }
                // For example, a total of 1000 seconds and 250 for this cast gives 250 / 1000 ×
                // 100 = 25.0.
                sumPer += ((double) castSeconds) / sumCount * 100.;
                // The slice label is the short name, or the URL when the cast has no short name.
                pieDataset.setValue(cast.getShortName() == null
                        ? cast.getUrl() : cast.getShortName(),
                        ((double) castSeconds) / sumCount * 100.);
            }
            // A remainder slice is added only when at least one cast was found and the listed
            // casts cover less than 99.99%. For example, casts that add up to 85% give a remainder
            // of 15; casts that add up to 99.995% give none.
            if (sumPer < 99.99 && pieDataset.getItemCount() > 0) {
                pieDataset.setValue("Остальные", 100. - sumPer);
            }
        } catch (SQLException e) {
            LogWriter.db.error(e.getMessage(), e);
            // A query failure returns null, which callers turn into an empty dataset.
            return null;
        } finally {
            DBUtils.closeSql(st, rs);
        }

        return pieDataset;
    }

    /**
     * Gets the summary seconds.
     * 
     * @param conn
     *            the conn
     * @param tableName
     *            the table name
     * @return the summary seconds
     */
    private Long getSummarySeconds(Connection conn, String tableName) {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sumSecondsSql(tableName));
            // An aggregate query with no matching rows still returns one row whose SUM is NULL,
            // and getLong turns that into 0. So the result is null only when an SQLException
            // occurs.
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            LogWriter.db.error(e.getMessage(), e);
        } finally {
            DBUtils.closeSql(st, rs);
        }
        return null;
    }

    @Override
    public void showGraph(OutputStream os, Date timeStart, Date timeEnd)
            throws IOException {
        // Both dates must be non-null and not before the date returned by
        // CalendarTools.getYear(2012); the end is checked first. A failing check throws
        // IllegalArgumentException, while errors during drawing are only logged.
        if (timeEnd != null && !timeEnd.before(CalendarTools.getYear(2012))) {
            if (timeStart != null
                    && !timeStart.before(CalendarTools.getYear(2012))) {
                // These fields must be set before a writer is called, because getTableName and the
                // SQL builders read them.
                this.timeEnd = timeEnd;
                this.timeStart = timeStart;
                try {
                    if (isPie) {
                        writePieGraph(os);
                    } else {
                        writeBarGraph(os);
                    }
                } catch (Exception e) {
                    // Any exception from building or encoding the chart is logged here, so the
                    // caller may get a stream with no complete image and no exception.
                    LogWriter.qms.error(e.getMessage(), e);
                }
            } else {
                throw new IllegalArgumentException("Illegal argument timeStart\t");
            }
        } else {
            throw new IllegalArgumentException("Illegal argument timeEnd\t");
        }
    }

    /**
     * Write bar graph.
     * 
     * @param os
     *            the os
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void writeBarGraph(OutputStream os) throws IOException {
        // create chart
        JFreeChart chart = createBarChart();
        // write chart to OutputStream
        ChartUtilities.writeChartAsPNG(os, chart, 1200, 500);
    }

    /**
     * Write pie graph.
     * 
     * @param os
     *            the os
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void writePieGraph(OutputStream os) throws IOException {
        // create chart
        JFreeChart chart = createPieChart();
        // write chart to OutputStream
        ChartUtilities.writeChartAsPNG(os, chart, 1200, 500);
    }

    /**
     * Creates the bar dataset.
     * 
     * @return the default category dataset
     */
    private DefaultCategoryDataset createBarDataset() {
        // A null means a database or lookup failure; an empty dataset still lets the bar chart be
        // drawn, with no bars.
        DefaultPieDataset pieDataset = createPieDataset();
        if (pieDataset == null) {
            pieDataset = new DefaultPieDataset();
        }
        return getCategoryDataset(pieDataset);

    }

    /**
     * Creates the pie dataset.
     * 
     * @return the default pie dataset
     */
    private DefaultPieDataset createPieDataset() {
        Connection conn = null;
        try {
            // One connection serves both queries and goes back to the pool in finally, including
            // on the early null return.
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            String tableName = getTableName();
            Long sumCount = getSummarySeconds(conn, tableName);
            // Null here comes only from an SQL error, because an empty window gives a total of 0.
            if (sumCount == null) {
                return null;
            }
            return getPieDataset(conn, tableName, sumCount);
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e.getMessage(), e);
            return null;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }

    /**
     * Gets the table name.
     * 
     * @return the table name
     */
    private String getTableName() {
        // The aggregation table depends on the window length in hours: up to 1 uses the raw table,
        // up to 4 the hourly one, up to 24 the four-hour one, up to 96 the daily one, up to 192
        // the four-day one, and anything longer the weekly one. For example, a 72-hour window uses
        // cast_day_popularity.
        int timeDiff = TimeTools.getDiffInHours(timeStart, timeEnd);
        if (timeDiff <= 1) {
            return "cast_popularity";
        }
        if (timeDiff <= 4) {
            return "cast_hour_popularity";
        }
        if (timeDiff <= 24) {
            return "cast_4_hours_popularity";
        }
        if (timeDiff <= 4 * 24) {
            return "cast_day_popularity";
        }
        if (timeDiff <= 8 * 24) {
            return "cast_4_days_popularity";
        }
        return "cast_week_popularity";
    }

    /**
     * Creates the bar chart.
     * 
     * @return the j free chart
     */
    private JFreeChart createBarChart() {
        CategoryAxis xAxis = new CategoryAxis("Канал");
        // Cast labels are rotated 45 degrees so that long names fit under the bars.
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        NumberAxis yAxis = new NumberAxis("Рейтинг");
        yAxis.setPositiveArrowVisible(true);
        // The percent format multiplies by 100, which matches the fractions built in
        // getCategoryDataset.
        yAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
        yAxis.setAutoRange(true);

        DefaultCategoryDataset dataset = createBarDataset();

        StackedBarRenderer renderer = new StackedBarRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);

        CategoryPlot plot = new CategoryPlot(dataset, xAxis, yAxis, renderer);
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(10., 10., 10., 10.));
        plot.setOutlinePaint(null);

        String title = topType.toString() + " каналов за период: "
                + TimeTools.dateToRuString(timeStart) + " по "
                + TimeTools.dateToRuString(timeEnd);
        JFreeChart chart = new JFreeChart(title, plot);
        chart.setBackgroundPaint(Color.white);
        // The legend is hidden because the only series has the empty key "".
        chart.getLegend().visible = false;
        return chart;
    }

    /**
     * Creates the pie chart.
     * 
     * @return the j free chart
     */
    private JFreeChart createPieChart()
    {
        DefaultPieDataset dataset = createPieDataset();
        if (dataset == null) {
            dataset = new DefaultPieDataset();
        }
        // The flags turn off the legend, turn on tooltips and turn off URLs.
        JFreeChart chart = ChartFactory.createPieChart(
                "Круговая диаграмма " + topType.toString(),
                dataset, false, true, false);
        chart.setBackgroundPaint(Color.WHITE);
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        plot.setCircular(true);
        plot.setAutoPopulateSectionPaint(true);
        // This message appears when the dataset is empty, for example after a query failure or
        // when no data falls in the window.
        plot.setNoDataMessage("No data available");
        return chart;
    }
}
