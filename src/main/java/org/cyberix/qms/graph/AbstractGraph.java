/*
 * Base for charts rendered as a PNG image: showGraph records the requested window, asks the
 * subclass's createChart for a JFreeChart and writes it to the stream at 1200 by 800 pixels. The
 * protected helpers build the pieces a subclass assembles in createChart: a time axis, a value
 * axis, label markers, line and bar renderers and a shortened legend. getDomainAxis reads the
 * timeStart and timeEnd fields, so it gives the intended range only when called from createChart
 * after showGraph has stored them.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.Utils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;

/**
 * Абстракный класс для всех типов графиков.
 *
 */

public abstract class AbstractGraph implements Graph {
    /**
     * Идентификатор объекта.
     */
    protected long Id;

    /**
     * Имя счетчика.
     */
    protected String counterName;

    /**
     * Время начала выборки.
     */
    protected Date timeStart;

    /**
     * Время окончания выборки.
     */
    protected Date timeEnd;

    /**
     * Фабрика цветов линий графика.
     */
    protected ColorFactory colorFactory;

    /**
     * The window is stored before the null check so createChart and getDomainAxis see it. Every
     * exception, an IOException from writing included, is logged and not passed on, and the stream
     * goes to Utils.close in the finally block on every path, early returns included, so the
     * caller cannot write to it afterwards.
     */
    @Override
    public void showGraph(OutputStream outputStream, Date timeStart, Date timeEnd) throws IOException {
        JFreeChart chart;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        try {
            if ((timeStart == null) || (timeEnd == null)) {
                return;
            }

            if ((chart = createChart()) == null) {
                return;
            }

            ChartUtilities.writeChartAsPNG(outputStream, chart, 1200, 800);
        } catch (Exception ex) {
            LogWriter.qms.error("AbstractGraph.showGraph: ", ex);
        } finally {
            Utils.close(outputStream);
        }
    }

    /**
     * Функция для построения графика.
     * @return JFreeChart построенный график
     */
    protected abstract JFreeChart createChart();

    /**
     * Построение хинта для графика.
     * @param Value Координата Y2, в которой будет нарисован хинт.
     * @param Label Текст хинта.
     * @return Marker Объект визуально изображающий хинт.
     */
    protected Marker createMarker(Double Value, String Label, TextAnchor anchor) {
        // ValueMarker takes a primitive double, so a null Value fails with a NullPointerException
        // on unboxing.
        Marker mrk = new ValueMarker(Value);
        mrk.setLabel(Label);
        mrk.setLabelTextAnchor(anchor);
        mrk.setLabelFont(new Font(null, Font.BOLD, 12));
        mrk.setPaint(Color.black);
        return mrk;
    }

    /**
     * Рендерер для графика, ускоряющий прорисовку графика.
     * @return SamplingXYLineRenderer Рендерер, ускоряющий прорисовку графика
     */
    protected SamplingXYLineRenderer getSampleRenderer() {
        // With auto-population off, series colours are not taken from the plot's drawing supplier,
        // so a series without a paint set on this renderer falls back to the renderer's default
        // paint.
        SamplingXYLineRenderer renderer = new SamplingXYLineRenderer();
        renderer.setAutoPopulateSeriesFillPaint(false);
        renderer.setAutoPopulateSeriesPaint(false);
        return renderer;
    }

    /**
     * Получение оси времени.
     * @return DateAxis Ось времени для графика.
     */
    protected DateAxis getDomainAxis() {
        // The range is set only for a non-null window whose start is strictly earlier than its
        // end; otherwise the axis auto-ranges to the data.
        DateAxis domain = new DateAxis("Date");
        if ((timeStart != null) && (timeEnd != null)) {
            if (timeStart.before(timeEnd)) {
                domain.setRange(timeStart, timeEnd);
            }
        }
        domain.setVerticalTickLabels(true);
        domain.setDateFormatOverride(new SimpleDateFormat("MM-dd HH:mm"));
        domain.setPositiveArrowVisible(true);
        return domain;
    }

    /**
     * Получение оси значений.
     * @return NumberAxis Ось значений графика.
     */
    protected NumberAxis getRangeAxis(ServerCounter counter) {
        NumberAxis range = new NumberAxis(counter.getCounterMeaning());
        range.setPositiveArrowVisible(true);
        range.setAutoRangeIncludesZero(true);
        return range;
    }

    /**
     * Замена легенды графика легендой из первых двенадцати элементов.
     * @param chart График.
     */
    protected void changeLegend(JFreeChart chart) {

        // Exactly the first twelve items, indexes 0 through 11, are copied; the plot must offer at
        // least twelve, since get on a shorter collection throws an index error.
        final LegendItemCollection result = new LegendItemCollection();
        XYPlot plot = (XYPlot) chart.getPlot();
        LegendItemCollection coll = plot.getLegendItems();
        for (int j = 0; j <= 11; j++) {
            result.add(coll.get(j));
        }

        // The source holds its own collection, filled once from result when the source is created.
        LegendItemSource source = new LegendItemSource() {

            LegendItemCollection lic;

            {
                lic = new LegendItemCollection();
                lic.addAll(result);
            }

            @Override
            public LegendItemCollection getLegendItems() {
                return lic;
            }
        };

        // Removing all subtitles first drops the chart's existing legend, which would otherwise
        // appear beside the new one.
        chart.clearSubtitles();
        LegendTitle ltitle = new LegendTitle(source);
        ltitle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        ltitle.setVerticalAlignment(VerticalAlignment.CENTER);
        ltitle.setPosition(RectangleEdge.BOTTOM);
        ltitle.setBorder(1, 1, 1, 1);
        ltitle.setVisible(true);
        chart.addLegend(ltitle);
    }

    /**
     * Получение Renderer для рисования красивых гистограмм.
     * @return XYBarRenderer Renderer для рисования гистограмм.
     */
    protected XYBarRenderer getBarRenderer() {
        // Unlike getSampleRenderer, colours here are auto-populated from the plot's drawing
        // supplier, and bars are drawn flat with no shadow or outline.
        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setAutoPopulateSeriesFillPaint(true);
        renderer.setAutoPopulateSeriesPaint(true);

        return renderer;
    }
}
