/*
 * Renders a PNG line chart of device counts for one group over a time window. showGraph checks the
 * window and stores it in fields, then createGroupChart asks getTimeSeriesCollection for data.
 * That method queries a statistics table, chosen by createSql from the window length, for the
 * group and each of its sons, and sums the rows per timestamp. The chart gets a date axis pinned
 * to the window, an integer count axis and a text box with each series' max and min, and is
 * written to the stream, which is then closed. Other helpers build bar plots and per-category
 * series from a Statement that has already run, recording max, min and average into fields.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.RangeType;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;

/**
 * The time window arrives with each showGraph call and is kept in fields that the helpers read, so
 * one instance renders one chart at a time.
 */
public class GroupGraph implements Graph {
  /**
   * Extremes and integer averages per device category, written by the matching create*TimeSeries
   * method while it scans; a scan that finds no rows leaves the previous values in place.
   */
  private long activeMax;
  private long inactiveMax;
  private long alarmMax;
  private long unuseMax;
  private long activeMin;
  private long inactiveMin;
  private long alarmMin;
  private long unuseMin;
  private long activeAvg;
  private long inactiveAvg;
  private long alarmAvg;
  private long unuseAvg;
  private Group group;
  /**
   * Set by showGraph before any chart building; createSql, getDateAxis and createUnuseTimeSeries
   * all read these, so calling them first would hit null.
   */
  private Date timeStart;
  private Date timeEnd;
  /**
   * Parses the first column of rows given to the per-category builders; text not in year-month-day
   * hour:minute form raises ParseException, which ends that scan and is logged.
   */
  private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  public GroupGraph(Group group) {
    // The id must be positive and the name present, because the id goes into every query and the
    // name into the chart title.
    if (group == null || group.getId() < 1 || group.getName() == null) {
      throw new IllegalArgumentException("Illegal argument group" + '	'); //$NON-NLS-1$
    }
    this.group = group;
  }

  /**
   * Picks a coarser statistics table as the window grows, so long ranges return fewer rows: a
   * 30-hour window gives diff 30, fails the first test and selects groups_hour_stat, while a
   * 200-hour window falls through to groups_day_stat.
   */
  private String createSql(Group group) {
    String table;

    int diff = TimeTools.getDiffInHours(timeStart, timeEnd);

    if (diff <= 8)
      table = "groups_10_min_stat";
    else if (diff <= 48)
      table = "groups_hour_stat";
    else if (diff <= 168)
      table = "groups_4_hours_stat";
    else if (diff <= 720)
      table = "groups_day_stat";
    else if (diff <= 4392)
      table = "groups_4_days_stat";
    else
      table = "groups_week_stat";

    // BETWEEN makes both ends inclusive; getTimeSeriesCollection reads the selected columns by
    // position, 1 to 4, so their order here must not change.
    return String.format(
            "SELECT server_time, active, alarm, all_count FROM %s WHERE group_id = %d AND server_time BETWEEN '%s' AND '%s'",
            table, group.getId(), TimeTools.dateToSqlString(timeStart), TimeTools.dateToSqlString(timeEnd));
  }

  private TimeSeriesCollection getTimeSeriesCollection() {
    TimeSeriesCollection TSCollect = new TimeSeriesCollection();
    TimeSeries activeTimeSeries = new TimeSeries("Активные устройства");
    TimeSeries alarmTimeSeries = new TimeSeries("Аварийные устройства");
    TimeSeries allTimeSeries = new TimeSeries("Общее кол-во");

    // Series are added as active, alarm, total, which is the index order getRenderer colours
    // green, red and dark gray; changing either order swaps the colours.
    TSCollect.addSeries(activeTimeSeries);
    TSCollect.addSeries(alarmTimeSeries);
    TSCollect.addSeries(allTimeSeries);

    Connection con = null;
    Statement st = null;
    ResultSet rs = null;

    try {
      con = ConnectionsDB.getInstance().getConnectionCnt();
      Collection<Group> sons = GroupStorage.getSons(con, group);
      // The group is added to its own sons so the single loop below covers it too; the collection
      // getSons returns must therefore accept add.
      sons.add(group);

      // values of the group and all its sons are summed per timestamp
      for (Group g : sons) {
        String sql = createSql(g);
        // Releases the previous pass's statement and result set before a new statement is made; on
        // the first pass both are still null.
        DBUtils.closeSql(st, rs);
        st = con.createStatement();
        rs = st.executeQuery(sql);
        while (rs.next()) {
          // Rows are keyed to the second, so rows of different groups sum only when server_time
          // matches exactly: the parent with 2 active at 10:00:00 and two sons with 3 and 5 give
          // one point of 10, but a son row at 10:00:01 becomes a separate point.
          Second sec = new Second(rs.getTimestamp(1), TimeZone.getDefault(), Locale.getDefault());

          // No value yet means this is the first row for that second, so add creates the item;
          // later groups update it with the running sum.
          Number summed = activeTimeSeries.getValue(sec);
          if (summed == null)
            activeTimeSeries.add(sec, rs.getDouble(2));
          else
            activeTimeSeries.update(sec, rs.getDouble(2) + summed.doubleValue());

          summed = alarmTimeSeries.getValue(sec);
          if (summed == null)
            alarmTimeSeries.add(sec, rs.getDouble(3));
          else
            alarmTimeSeries.update(sec, rs.getDouble(3) + summed.doubleValue());

          summed = allTimeSeries.getValue(sec);
          if (summed == null)
            allTimeSeries.add(sec, rs.getDouble(4));
          else
            allTimeSeries.update(sec, rs.getDouble(4) + summed.doubleValue());
        }
      }
    } catch (ServerCyberixException ee) {
      // A failure is logged and stops the loop, so the chart shows whatever was summed up to that
      // point instead of failing.
      LogWriter.db.error(ee.getMessage(), ee);
    } catch (SQLException e) {
      LogWriter.db.error(e.getMessage(), e);
    } finally {
      // Runs on success and failure alike, and the connection goes back through
      // returnConnectionCnt.
      DBUtils.closeSql(st, rs);
      ConnectionsDB.getInstance().returnConnectionCnt(con);
    }

    return TSCollect;
  }

  /**
   * Reads the result set the caller already produced on st, with column 1 as time text and column
   * 2 as the count, tracking max, min and an integer average: counts 3, 4 and 6 give max 6, min 3
   * and average 13 / 3 = 4. The statement is closed in finally, so the caller must not use it
   * again.
   */
  private TimeSeries createInactiveTimeSeries(Statement st) {
    TimeSeries s = new TimeSeries("Неактивные устройства");
    long avg = 0;

    ResultSet rs = null;

    try {
      rs = st.getResultSet();
      if (rs != null) {
        while (rs.next()) {
          long val = rs.getLong(2);
          // The first row seeds max and min, so values left over from an earlier call cannot win
          // the comparisons.
          if (rs.isFirst()) {
            inactiveMax = val;
            inactiveMin = val;
          }
          if (inactiveMax < val)
            inactiveMax = val;
          if (inactiveMin > val)
            inactiveMin = val;

          avg += val;

          Date d = format.parse(rs.getString(1));
          // Times are cut to the minute; two rows in the same minute make add throw, and that
          // exception is not caught here.
          Minute min = new Minute(d, TimeZone.getDefault(), Locale.getDefault());
          s.add(min, val);
        }
      }

      // Skips the division when no rows came back, leaving inactiveAvg at its old value.
      if (s.getItemCount() > 0)
        inactiveAvg = avg / s.getItemCount();

    } catch (SQLException e) {
      LogWriter.db.error("Error in sql select ", e);
    } catch (ParseException e) {
      LogWriter.qms.error("Error in date parsing", e);
    } finally {
      DBUtils.closeSql(st, rs);
    }

    LogWriter.qms.debug("Count of elements: " + s.getItemCount());
    return s;
  }

  /**
   * Same scan and rules as createInactiveTimeSeries, but writing the active fields.
   */
  private TimeSeries createActiveTimeSeries(Statement st) {
    TimeSeries s = new TimeSeries("Активные устройства");
    long avg = 0;

    ResultSet rs = null;

    try {
      rs = st.getResultSet();
      if (rs != null) {
        while (rs.next()) {
          long val = rs.getLong(2);
          if (rs.isFirst()) {
            activeMax = val;
            activeMin = val;
          }
          if (activeMax < val)
            activeMax = val;
          if (activeMin > val)
            activeMin = val;

          avg += val;

          Date d = format.parse(rs.getString(1));
          Minute min = new Minute(d, TimeZone.getDefault(), Locale.getDefault());
          s.add(min, val);
        }
      }

      if (s.getItemCount() > 0)
        activeAvg = avg / s.getItemCount();
    } catch (SQLException e) {
      LogWriter.db.error("Error in sql select ", e);
    } catch (ParseException e) {
      LogWriter.qms.error("Error in date parsing", e);
    } finally {
      DBUtils.closeSql(st, rs);
    }

    LogWriter.qms.debug("Count of elements: " + s.getItemCount());
    return s;
  }

  /**
   * Walks every minute from timeStart to timeEnd and counts the devices that are neither active
   * nor inactive. A minute missing from a source series counts as 0, so with deviceCount 10,
   * active 6 and no inactive value the point is 10 - 6 - 0 = 4; the result goes negative if the
   * sources add up to more than deviceCount.
   */
  private TimeSeries createUnuseTimeSeries(TimeSeries activeTimeSeries, TimeSeries inactiveTimeSeries,
          long deviceCount) {
    TimeSeries unuseTimeSeries = new TimeSeries("Неиспользуемые устройства");
    long avg = 0;

    try {
      Minute start = new Minute(timeStart, TimeZone.getDefault(), Locale.getDefault());
      Minute end = new Minute(timeEnd, TimeZone.getDefault(), Locale.getDefault());
      boolean first = true;
      long unusedCount = 0;
      // The do-while runs at least once, so even a window with equal start and end yields one
      // point and seeds max and min.
      do {
        Number active = activeTimeSeries.getValue(start);
        if (active == null)
          active = 0;

        Number inactive = inactiveTimeSeries.getValue(start);
        if (inactive == null)
          inactive = 0;

        unusedCount = deviceCount - active.longValue() - inactive.longValue();

        if (first) {
          first = false;
          unuseMax = unusedCount;
          unuseMin = unusedCount;
        }
        if (unuseMax < unusedCount)
          unuseMax = unusedCount;
        if (unuseMin > unusedCount)
          unuseMin = unusedCount;

        avg += unusedCount;

        unuseTimeSeries.add(start, unusedCount);

        // Stepping by next() and looping while compareTo is below 1 includes the end minute
        // itself.
        start = (Minute) start.next();
      } while (start.compareTo(end) < 1);

      if (unuseTimeSeries.getItemCount() > 0)
        unuseAvg = avg / unuseTimeSeries.getItemCount();

    } catch (Exception e) {
      // Any failure is logged and the partly filled series is returned.
      LogWriter.qms.error("Error in creating unuse time series: ", e);
    }

    LogWriter.qms.debug("Count of elements: " + unuseTimeSeries.getItemCount());
    return unuseTimeSeries;
  }

  /**
   * Same scan and rules as createInactiveTimeSeries, but writing the alarm fields.
   */
  private TimeSeries createAlarmTimeSeries(Statement st) {
    TimeSeries s = new TimeSeries("Аварийные устройства");
    long avg = 0;

    ResultSet rs = null;

    try {
      rs = st.getResultSet();
      if (rs != null) {
        while (rs.next()) {
          long val = rs.getLong(2);
          if (rs.isFirst()) {
            alarmMax = val;
            alarmMin = val;
          }
          if (alarmMax < val)
            alarmMax = val;
          if (alarmMin > val)
            alarmMin = val;

          avg += val;

          Date d = format.parse(rs.getString(1));
          Minute min = new Minute(d, TimeZone.getDefault(), Locale.getDefault());
          s.add(min, val);
        }
      }

      if (s.getItemCount() > 0)
        alarmAvg = avg / s.getItemCount();
    } catch (SQLException e) {
      LogWriter.db.error("Error in sql select ", e);
    } catch (ParseException e) {
      LogWriter.qms.error("Error in date parsing", e);
    } finally {
      DBUtils.closeSql(st, rs);
    }

    LogWriter.qms.debug("Count of elements: " + s.getItemCount());
    return s;
  }

  private XYItemRenderer getRenderer() {
    XYLineAndShapeRenderer renderer;

    renderer = new XYLineAndShapeRenderer();
    // With auto-population off, the fixed per-index colours below are used instead of the default
    // palette.
    renderer.setAutoPopulateSeriesFillPaint(false);
    renderer.setAutoPopulateSeriesPaint(false);

    renderer.setSeriesPaint(0, Color.GREEN);
    renderer.setSeriesPaint(1, Color.RED);
    renderer.setSeriesPaint(2, Color.DARK_GRAY);

    return renderer;
  }

  private DateAxis getDateAxis() {
    DateAxis da = new DateAxis("Время");
    da.setVerticalTickLabels(true);
    da.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    // The axis is pinned to the requested window, so gaps at either end stay visible instead of
    // being auto-trimmed. An empty window, start equal to end, leaves the axis auto-ranged.
    if (timeStart.before(timeEnd))
      da.setRange(timeStart, timeEnd);
    // Labels show month, day, hour and minute but no year.
    da.setDateFormatOverride(new SimpleDateFormat("MM.dd HH:mm"));

    da.setPositiveArrowVisible(true);

    return da;
  }

  private NumberAxis getNumberAxis() {
    NumberAxis na = new NumberAxis("Кол-во устройств");
    na.setPositiveArrowVisible(true);
    // Integer labels suit whole device counts; the POSITIVE range type and the zero inclusion
    // below keep the axis starting at 0 and never going below it.
    na.setNumberFormatOverride(NumberFormat.getIntegerInstance());
    na.setRangeType(RangeType.POSITIVE);
    na.setAutoRangeIncludesZero(true);
    return na;
  }

  private JFreeChart createGroupChart() {
    TimeSeriesCollection TSCollect = getTimeSeriesCollection();

    XYItemRenderer rendererAll = getRenderer();
    NumberAxis naAll = getNumberAxis();
    DateAxis dateAxis = getDateAxis();

    XYPlot plotAll = new XYPlot(TSCollect, dateAxis, naAll, rendererAll);
    plotAll.setBackgroundPaint(Color.lightGray);
    plotAll.setDomainGridlinePaint(Color.white);
    plotAll.setRangeGridlinePaint(Color.white);
    plotAll.setAxisOffset(new RectangleInsets(10, 10, 10, 10));
    plotAll.setOutlinePaint(null);

    StringBuilder all = new StringBuilder();
    // Each series adds a block of name, Max and Min, with blocks separated by a blank line; the
    // values are cut to long.
    for (Object o : TSCollect.getSeries()) {

      TimeSeries t = (TimeSeries) o;

      if (all.length() > 0)
        all.append("\n\n");

      all.append(t.getKey()).append(": Max = ").append((long)t.getMaxY()).append("	\n").append("Min = ")
              .append((long)t.getMinY());
    }

    TextTitle allText = new TextTitle(all.toString());
    allText.setBackgroundPaint(new Color(200, 200, 255, 100));
    allText.setFrame(new BlockBorder(Color.white));
    allText.setFont(new Font("Dialog", Font.PLAIN, 9));
    // The box is anchored at its top-left corner, 2% in from the left and 98% up, and capped at
    // 48% of the plot width so it covers little of the data.
    XYTitleAnnotation allAnnotation = new XYTitleAnnotation(0.02, 0.98, allText, RectangleAnchor.TOP_LEFT);
    allAnnotation.setMaxWidth(0.48);
    plotAll.addAnnotation(allAnnotation);

    JFreeChart chart;

    chart = new JFreeChart("График группы " + group.getName(), plotAll);
    chart.setBackgroundPaint(Color.white);

    return chart;
  }

  /**
   * Builds a single-series bar plot with the same text box styling as createGroupChart; the
   * caller's TextTitle is restyled in place.
   */
  private XYPlot createPlot(TimeSeries timeSeries, DateAxis dateAxis, NumberAxis naAll, Color color, TextTitle text) {
    TimeSeriesCollection TSCollect = new TimeSeriesCollection(timeSeries);

    XYBarRenderer rendererAll = new XYBarRenderer();
    rendererAll.setBarPainter(new StandardXYBarPainter());
    rendererAll.setShadowVisible(false);
    rendererAll.setDrawBarOutline(false);
    rendererAll.setAutoPopulateSeriesFillPaint(false);
    rendererAll.setAutoPopulateSeriesPaint(false);

    // With auto-population off, setBasePaint gives every bar the colour passed in.
    rendererAll.setBasePaint(color);

    XYPlot plotAll = new XYPlot(TSCollect, dateAxis, naAll, rendererAll);
    plotAll.setBackgroundPaint(Color.lightGray);
    plotAll.setDomainGridlinePaint(Color.white);
    plotAll.setRangeGridlinePaint(Color.white);
    plotAll.setAxisOffset(new RectangleInsets(10, 10, 10, 10));
    plotAll.setOutlinePaint(null);

    text.setBackgroundPaint(new Color(200, 200, 255, 100));
    text.setFrame(new BlockBorder(Color.white));
    text.setFont(new Font("Dialog", Font.PLAIN, 9));
    XYTitleAnnotation allAnnotation = new XYTitleAnnotation(0.02, 0.98, text, RectangleAnchor.TOP_LEFT);
    allAnnotation.setMaxWidth(0.48);
    plotAll.addAnnotation(allAnnotation);

    return plotAll;
  }

  @Override
  public void showGraph(OutputStream out, Date timeStart, Date timeEnd) throws IOException {
    // An end equal to the start passes; only an end before the start is rejected.
    if (timeStart == null)
      throw new IllegalArgumentException("Illegal argument timeStart" + '	'); //$NON-NLS-1$
    if (timeEnd == null)
      throw new IllegalArgumentException("Illegal argument timeEnd" + '	'); //$NON-NLS-1$
    if (timeEnd.before(timeStart))
      throw new IllegalArgumentException("Illegal order of Dates" + '	'); //$NON-NLS-1$

    // Stored before chart building because the helpers read these fields, not parameters.
    this.timeStart = timeStart;
    this.timeEnd = timeEnd;

    JFreeChart chart;

    try {
      chart = createGroupChart();
      // The image size is fixed at 1200 by 400 pixels.
      ChartUtilities.writeChartAsPNG(out, chart, 1200, 400);
    } catch (Exception e) {
      // Errors while building or writing are only logged, so the caller gets no exception and may
      // find the stream empty or cut short.
      LogWriter.qms.error(e.getMessage(), e);
    } finally {
      // The stream is closed in every case, so callers cannot write to it after this call.
      Utils.close(out);
    }

  }
}
