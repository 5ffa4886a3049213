/*
 * Draws how the rating of the ten top applications changes over a time window, optionally limited
 * to one application type, and writes the chart as a 1200 by 400 PNG. showGraph validates the
 * window, then createRatingChart picks an aggregate table from the window length, asks
 * ApplicationStorage for the top application ids and ApplicationRatingStorage for per-time sums
 * and the series collection, renames each series after its application, and assembles the plot
 * from the private axis and renderer builders. Unlike AbstractGraph, the output stream is left
 * open for the caller to close.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.db.engine.application.ApplicationRatingStorage;
import org.cyberix.qms.db.engine.application.ApplicationStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.service.memory.ApplicationCache;
import org.cyberix.qms.servlet.common.ApplicationType;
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
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Класс представляет отдельный тип графиков: график
 * изменения рейтинга ТОП-10 каналов во времени.
 *
 */
public class ApplicationRatingGraph implements Graph {

    /**
     * Тип каналов, для которых выводится рейтинг.
     */
    private ApplicationType applicationType;

    /**
     * A null type means no filter: null is passed as the type code to the top-ten query.
     */
    public ApplicationRatingGraph(ApplicationType appType) {
        applicationType = appType;
    }

    /**
     * Both dates must be non-null and not earlier than JsonCons.LOWEST_VALID_DATE, otherwise an
     * IllegalArgumentException is thrown, timeEnd being checked first. A start after the end is
     * not rejected here; it only leaves the time axis auto-ranged.
     */
    @Override
    public void showGraph(OutputStream outputStream,
                          Date timeStart, Date timeEnd)
                          throws IOException, ServerCyberixException {

        if (timeEnd == null || timeEnd.before(JsonCons.LOWEST_VALID_DATE)) {
            throw new IllegalArgumentException("Illegal argument timeEnd\t");
        }

        if (timeStart == null || timeStart.before(JsonCons.LOWEST_VALID_DATE)) {
            throw new IllegalArgumentException("Illegal argument timeStart\t");
        }

        JFreeChart chart;

        chart = createRatingChart(timeStart, timeEnd);
        if (chart == null) {
            return;
        }

        ChartUtilities.writeChartAsPNG(outputStream, chart, 1200, 400);
    }

    /**
     * Создает график.
     * @param timeStart дата начала
     * @param timeEnd дата окончания
     */
    private JFreeChart createRatingChart(Date timeStart, Date timeEnd)
            throws ServerCyberixException {
        JFreeChart chart;
        // The table is chosen once, so the top-ten, sum and rating queries all read the same
        // granularity.
        String dbTable = getTableName(timeStart, timeEnd);

        // A ServerCyberixException from the storages passes through unchanged; any other exception
        // is wrapped with its message as the single argument.
        try {
            // Берем идентификаторы ТОП-10 приложений
            List<Long> topAppIds = ApplicationStorage.getInstance().getTop10Applications(
                    dbTable, timeStart, timeEnd,
                    applicationType == null ? null : applicationType.getCode());

            TimeSeriesCollection tsColl;
            // With no top applications, or no sums for the window, the chart is still drawn with
            // one empty series whose name states that there is no data, so the legend carries the
            // message.
            if (!topAppIds.isEmpty()) {
                Map<Date, Long> sumPointsMap =
                        ApplicationRatingStorage.getInstance().getSumPointsValues(
                        dbTable, timeStart, timeEnd);
                if (!sumPointsMap.isEmpty()) {
                    tsColl = ApplicationRatingStorage.getInstance().getRatingCollection(
                            dbTable, timeStart, timeEnd, topAppIds, sumPointsMap);

                    // Устанавливаем названия приложений в качестве ключа
                    Iterator it = tsColl.getSeries().iterator();
                    while (it.hasNext()) {
                        TimeSeries ts = (TimeSeries) it.next();
                        // Series keys arrive as application ids in text form. A non-numeric key
                        // throws NumberFormatException, which is wrapped into ServerCyberixException
                        // below.
                        long appId = Long.parseLong(String.valueOf(ts.getKey()));
                        // An id missing from ApplicationCache keeps its numeric key; otherwise the
                        // short name is used when non-null, and the full name when it is null.
                        Application app = ApplicationCache.getInstance().getApplication(appId);
                        if (app != null) {
                            ts.setKey(app.getShortName() == null ? app.getName() : app.getShortName());
                        }
                    }
                } else {
                    tsColl = new TimeSeriesCollection();
                    tsColl.addSeries(new TimeSeries("Нет данных по рейтингу приложений"));
                }
            } else {
                tsColl = new TimeSeriesCollection();
                tsColl.addSeries(new TimeSeries("Нет данных"));
            }

            XYPlot plot = new XYPlot(tsColl, getDateAxis(timeStart, timeEnd),
                    getNumberAxis(), getRenderer());
            plot.setBackgroundPaint(Color.lightGray); //цвет окна
            plot.setDomainGridlinePaint(Color.white); //цвет оси
            plot.setRangeGridlinePaint(Color.white); //цвет оси
            // Leaves a gap of 10 units on every side between the data area and the axes.
            plot.setAxisOffset(new RectangleInsets(10D, 10D, 10D, 10D));
            plot.setOutlinePaint(null);

            chart = new JFreeChart("Изменение рейтингов ТОП-10 каналов во времени", plot);
            chart.setBackgroundPaint(Color.white);


        } catch(ServerCyberixException se) {
            throw se;
        } catch (Exception e) {
            throw new ServerCyberixException(e, new Object[]{e.getMessage()});
        }

        return chart;

    }

    private String getTableName(Date timeStart, Date timeEnd) {
        // Boundaries are inclusive hours: up to 24 uses the hourly table, up to 168 (seven days)
        // the six-hour table, up to 5208 (217 days) the daily table, and anything longer the
        // fifteen-day table. A 30-day window, 720 hours, reads the daily table; exactly 24 hours
        // still reads the hourly one.
        int period = TimeTools.getDiffInHours(timeStart, timeEnd);

        if (period <= 24) {
            return "applications_hour_rating";
        } else if (period <= 168) {
            return "applications_6hours_rating";
        } else if (period <= 5208) {
            return "applications_day_rating";
        } else {
            return "applications_15days_rating";
        }

    }

    /**
     * Построение оси времени.
     * @param startTime дата начала
     * @param endTime дата окончания
     * @return ось графика
     */
    private DateAxis getDateAxis(Date startTime, Date endTime) {
        DateAxis xAxis = new DateAxis("Время");
        xAxis.setVerticalTickLabels(true);
        // Tick marks sit in the middle of each period instead of at its start.
        xAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        // As in AbstractGraph.getDomainAxis, the range is set only when start is before end,
        // since JFreeChart rejects a lower bound that is not below the upper one.
        if (startTime.before(endTime)) {
            xAxis.setRange(startTime, endTime);
        }
        xAxis.setDateFormatOverride(new SimpleDateFormat("MM.dd HH:mm"));
        xAxis.setPositiveArrowVisible(true);

        return xAxis;
    }

    /**
     * Покстроение оси рейтинга.
     * @return ось рейтинга
     */
    private NumberAxis getNumberAxis() {
        NumberAxis yAxis = new NumberAxis("Рейтинг");
        
        yAxis.setPositiveArrowVisible(true);

        // The percent formatter multiplies by 100, so a rating of 0.25 is labelled 25%.
        yAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());

        // Together with the zero inclusion below, the axis never extends below zero.
        yAxis.setRangeType(RangeType.POSITIVE);
        yAxis.setAutoRangeIncludesZero(true);

        return yAxis;
    }

    /**
     * Построение рисовальщика графика.
     * @return XYItemRenderer
     */
    private XYItemRenderer getRenderer() {
        // Draws each series as a line with a shape at every point, colours coming from the plot's
        // drawing supplier.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setAutoPopulateSeriesFillPaint(true);
        renderer.setAutoPopulateSeriesPaint(true);

        return renderer;
    }
}
