/*
 * Renders a PNG bar chart of which casts a device carried on which channel over time, looking back
 * at most seven days. showGraph checks and clamps the interval, stores it in the timeStart and
 * timeEnd fields, and asks createTimeSeriesChart for the chart. That method first loads
 * cast_switch rows into one time series per cast, with one point per minute whose value is the
 * channel number. It then names up to ten series after their casts and builds the axes, renderer
 * and a legend capped at ten entries. Loading must come first, because it can push timeEnd later
 * and it sets maxChannel, and both axes read these fields.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/** Генератор графика активности устройства */
public class DeviceActivityGraph implements Graph {

    /** время начала построения графика. Не больше 7 дней назад */
    private Date timeStart;
    /** время завершения построения графика */
    private Date timeEnd;
    /** Устройство */
    private Device device;
    /** Максимальный вещательный номер видеопотока */
    private int maxChannel = 0;

    /**
     * Конструктор
     * @param device устройство
     */
    public DeviceActivityGraph(Device device) {
        this.device = device;
    }

    @Override
    public void showGraph(OutputStream out, Date from, Date to) throws IOException {
        // Each date must be non-null and not before CalendarTools.getYear(2012); otherwise
        // IllegalArgumentException is thrown before the try block, so out is not closed in that
        // case.
        if (from == null || from.before(CalendarTools.getYear(2012)))
            throw new IllegalArgumentException("Illegal argument timeStart");
        if (to == null || to.before(CalendarTools.getYear(2012)))
            throw new IllegalArgumentException("Illegal argument timeEnd");

        // A span over seven days has its start replaced by CalendarTools.getDateSeveralDaysAgo(7),
        // whatever the value of to.
        if (TimeTools.getDiffInDays(from, to) > 7) from = CalendarTools.getDateSeveralDaysAgo(7);

        // Kept in fields because getDateAxis, getRangeAxis and the query read them instead of
        // taking parameters.
        timeStart = from;
        timeEnd = to;
        try {

            JFreeChart chart;
            if ((chart = createTimeSeriesChart()) == null) {
                LogWriter.qms.error("Error in creating chart");
                return;
            }
            ChartUtilities.writeChartAsPNG(out, chart, 1200, 300);


        } catch (Exception e) {
            // Failures while building or writing the chart are only logged, so the caller may get
            // no image or a partial one.
            LogWriter.qms.error("Error", e);
        } finally {
            // Runs on both success and failure, so once the arguments pass the checks, out is
            // closed.
            Utils.close(out);
        }
    }
    /**
     * Возвращает ось X
     * @return ось X
     */
    protected DateAxis getDateAxis() {
        DateAxis axis = new DateAxis("Time");
        // The range is fixed only when start is strictly before end; otherwise the axis ranges
        // itself.
        if (timeStart.before(timeEnd))
            axis.setRange(timeStart, timeEnd);

        int hours = TimeTools.getDiffInHours(timeStart, timeEnd);
        // The label format follows the span: 12 hours gives "HH:mm", 48 hours gives "dd HH:mm",
        // and 672 hours (28 days) or more gives "MM:dd HH:mm".
        if (hours > 24 && hours < 672)
            axis.setDateFormatOverride(new SimpleDateFormat("dd HH:mm"));
        else if (hours <= 24)
            axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
        else
            axis.setDateFormatOverride(new SimpleDateFormat("MM:dd HH:mm"));
        axis.setVerticalTickLabels(true);
        if (timeStart.before(timeEnd))
            axis.setRange(timeStart, timeEnd);
        axis.setPositiveArrowVisible(true);

        return axis;
    }
    /**
     * Возвращает ось Y
     * @return ось Y
     */
    protected NumberAxis getRangeAxis() {
        final NumberAxis rangeAxis = new NumberAxis("Channels");
        rangeAxis.setPositiveArrowVisible(false);
        rangeAxis.setAutoTickUnitSelection(false);
        rangeAxis.setAutoRange(false);
        rangeAxis.setTickLabelsVisible(true);
        rangeAxis.setTickMarksVisible(false);
        // Half a channel of headroom keeps the highest bar inside the plot; with no data
        // maxChannel stays 0 and the range is 0.01 to 0.5.
        rangeAxis.setRange(0.01, maxChannel + 0.5);
        return rangeAxis;
    }
    /**
     * Генератор чарта
     * @return чарт
     */
    protected JFreeChart createTimeSeriesChart() {
        // Null means no rows were found or the query failed; a single empty placeholder series is
        // plotted instead.
        TimeSeriesCollection dataset = getActiveTimeSeriesCollection();

        if (dataset == null) {
            dataset = new TimeSeriesCollection();
            dataset.addSeries(new TimeSeries("Нет данных по устройству"));
        } else {
            // Only real data is relabelled, because the placeholder key is not a cast id.
            getLabels(dataset);
        }

        // The dataset is built before the axes because the query updates timeEnd and maxChannel,
        // which the axes use.
        final XYPlot plot = new XYPlot(dataset, getDateAxis(), getRangeAxis(), getRenderer());

        LegendItemCollection lic = plot.getLegendItems();
        LegendItemCollection lic2 = new LegendItemCollection();
        // Keeps at most the first ten legend items; for example, 14 items become 10 plus a "..."
        // entry.
        for (int x = 0; x < (lic.getItemCount() > 10 ? 10 : lic.getItemCount()); x++) {
            lic2.add(lic.get(x));
        }

        if (lic.getItemCount() > 10) lic2.add(new LegendItem("..."));

        plot.setFixedLegendItems(lic2);
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
        plot.setOutlinePaint(null);

        final JFreeChart chart = new JFreeChart("График активности устройства " + device.getMac(), plot);
        chart.setBackgroundPaint(Color.white);
        chart.getLegend().visible = true;
        return chart;
    }

    /**
     * Заменяет ключи серий на имена видеопотоков, видимые пользователю
     * @param dataset набор данных
     */
    private void getLabels(TimeSeriesCollection dataset) {
        Cast c;

        // Starts at index 9, or at the last series if there are ten or fewer, and counts down, so
        // only the series shown in the legend get names; the rest keep their numeric keys.
        for (int x = (dataset.getSeriesCount() > 10 ? 9 : dataset.getSeriesCount() - 1); x >= 0; x--) {
            try {
                // The key is the cast id as text; parseLong's NumberFormatException is an
                // IllegalArgumentException, so a bad key is logged and skipped.
                c = MemoryDataSelector.getCast(Long.parseLong((String) dataset.getSeries(x).getKey()));
            } catch (IllegalArgumentException e) {
                LogWriter.qms.error(e);
                continue;
            } catch (NoSuchElementException e) {
                // On a memory-cache miss the cast is loaded from storage by id and then cached; if
                // the load fails, the key stays numeric.
                c = new Cast();
                c.setId(Long.parseLong((String) dataset.getSeries(x).getKey()));
                ResponseObj ro = CastStorage.getInstance().getCastById(c);
                if (!ro.getCode().equals(ResponseCode.OK)) {
                    LogWriter.db.error(ro.getFullMessage());
                    continue;
                }
                MemoryDataUpdater.putCast(c);
            }
            // The short name is preferred, and the URL is used when it is absent.
            dataset.getSeries(x).setKey(c.getShortName() == null ? c.getUrl() : c.getShortName());
        }
    }
    /**
     * Возвращает renderer - объект, рисующий данные на чарте
     * @return renderer
     */
    protected XYItemRenderer getRenderer() {
        final XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setAutoPopulateSeriesFillPaint(true);
        // Auto-populated paints give each series its own colour.
        renderer.setAutoPopulateSeriesPaint(true);
        return renderer;
    }

    /**
     * Возвращает набор данных для отображения на графике
     * @return набор данных
     */
    private TimeSeriesCollection getActiveTimeSeriesCollection() {
        ResultSet rs = null;
        Connection conn = null;
        Statement st = null;


        TimeSeriesCollection collection = new TimeSeriesCollection();
        TimeSeries timeSeries;
        try {
            // Only switches that start inside the interval are selected, so one that began before
            // timeStart is left out. Rows arrive in descending channel order.
            String query = "SELECT cast_id, channel, time_start, time_end FROM cast_switch WHERE dev_id = " + device.getId()+ " AND time_start BETWEEN '" + TimeTools.dateToSqlString(timeStart) + "' AND '" + TimeTools.dateToSqlString(timeEnd) + "' ORDER BY channel DESC";
            LogWriter.db.debug(query);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            st = conn.createStatement();
            rs = st.executeQuery(query);
            while (rs.next()) {

                // каст данного батча
                timeSeries = collection.getSeries(String.valueOf(rs.getLong(1)));
                if (timeSeries == null) {
                    timeSeries = new TimeSeries(String.valueOf(rs.getLong(1)));
                    collection.addSeries(timeSeries);
                }
                // timeEnd moves forward to the latest switch end, so a switch that ends after the
                // interval is still drawn fully and the axis covers it.
                if (timeEnd.before(rs.getTimestamp(4))) {
                    timeEnd = rs.getTimestamp(4);
                }
                // находим все минуты интервала
                Date[] dates = TimeTools.getMinutesBetweenDates(rs.getTimestamp(3), rs.getTimestamp(4));

                // Highest channel seen; getRangeAxis sizes the Y axis from it.
                if (maxChannel < rs.getInt(2))
                    maxChannel = rs.getInt(2);
                Minute min;
                for (Date d : dates) {
                    min = new Minute(d, TimeZone.getDefault(), Locale.getDefault());
                    // The bar height is the channel number. If two rows give the same cast the
                    // same minute, addOrUpdate keeps the later row, which has the lower channel
                    // because of the ORDER BY.
                    timeSeries.addOrUpdate(min , rs.getInt(2));
                }

            }
        } catch (SQLException e) {
            LogWriter.db.error("Error in sql select ", e);
        } catch (ServerCyberixException e) {
            LogWriter.db.error("Error in getting connection ", e);
        } finally {
            // Statement and result set are closed and the connection goes back to ConnectionsDB
            // even when the query fails.
            DBUtils.closeSql(st, rs);
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
        // Null also covers logged SQL and connection errors, which createTimeSeriesChart then
        // draws as no data.
        return collection.getSeriesCount() == 0 ? null : collection;
    }

}
