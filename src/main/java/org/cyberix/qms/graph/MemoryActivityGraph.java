/*
 * Renders a PNG bar chart of which channel a set-top box was showing over time, with one series
 * per cast URL. showGraph checks its arguments and calls createTimeSeriesChart, which builds the
 * data first with getActiveTimeSeriesCollection. That pass records the first and last server
 * times, the first and last cast times and the highest channel, and getDateAxis, getRangeAxis and
 * the shading markers read these fields afterwards, so the collection must be built before the
 * axes. The fields are only widened or overwritten and are not reset, so a second showGraph call
 * on the same instance starts from the first call's values.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CPECastData;
import org.cyberix.qms.service.CPEData;
import org.cyberix.qms.service.MemoryDataSelector;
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
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class MemoryActivityGraph implements Graph {

	/** MAC-adress of set-top box. */
	private String mac;
	
	/**
	 * The requested chart range. getDateAxis may widen it to the cast times, and the widened
	 * values then bound the shaded markers.
	 */
	private Date timeStart, timeEnd;
	
	/** first {@link CPEData#getServerTime()} */
	private long firstServerTime = Long.MAX_VALUE;
	/** last {@link CPEData#getServerTime()} */
	private long lastServerTime = 0;
	
	/**
	 * The earliest start and latest end of the accepted cast intervals. If no interval is
	 * accepted, the sentinel values make both widening tests in getDateAxis false.
	 */
	private long firstCastTime = Long.MAX_VALUE, lastCastTime = 0;
	
	/**
	 * Greatest channelId of data in {@link TimeSeriesCollection} collection.
	 * Needed for {@link NumberAxis#setRange(double, double)} method.
	 */
	private int maxChannel = 0;
	
	/**
	 * Constructor
	 * @param mac - mac of cpe.
	 */
	public MemoryActivityGraph(String mac) {
		this.mac = mac;
	}
	
	@Override
	public void showGraph(OutputStream outputStream, Date timeStart, Date timeEnd) throws IOException {
		if (outputStream == null) {
			throw new java.lang.IllegalArgumentException("Illegal argument outputStream");
		}
		// A null date, or one before the value CalendarTools.getYear(2013) returns, is rejected
		// before any field is set.
		if (timeStart == null || timeStart.before(CalendarTools.getYear(2013))) {
			throw new java.lang.IllegalArgumentException("Illegal argument timeStart");
		}
		if (timeEnd == null || timeEnd.before(CalendarTools.getYear(2013))) {
			throw new java.lang.IllegalArgumentException("Illegal argument timeEnd");
		}

		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		
		// Any failure while building or writing the chart is logged, not thrown. The finally block
		// closes the caller's stream in every case, so the caller cannot write to it afterwards.
		try {
			JFreeChart chart; 
			if ((chart = createTimeSeriesChart()) == null) {
				LogWriter.qms.error("Error in creating chart");
				return;
			}
			
			ChartUtilities.writeChartAsPNG(outputStream, chart, 1200, 300);
		} catch (Exception ex) {
			LogWriter.qms.error("Error", ex);
		} finally {
			Utils.close(outputStream);
		}
	}

	/**
	 * Builds the time axis. If the first cast began before the requested start and lies after
	 * getDateSeveralDaysAgo(2), the start moves back to it. The end moves forward to the last cast
	 * under the matching test against getDateSeveralDaysAgo(-2). For example, a request starting
	 * at 10:00 with a first cast at 08:30 gives an axis starting at 08:30.
	 */
	protected DateAxis getDateAxis() {

        // set up the axes
		DateAxis domainAxis = new DateAxis("Time");
		// if was channel selected
		if (timeStart.getTime() > firstCastTime && 
				new Date(firstCastTime).after(CalendarTools.getDateSeveralDaysAgo(2))) {
			timeStart = new Date(firstCastTime);
		}
		if (timeEnd.getTime() < lastCastTime && 
				new Date(lastCastTime).before(CalendarTools.getDateSeveralDaysAgo(-2))) {
			timeEnd  = new Date(lastCastTime);
		}
		
		// If the range is empty or inverted, setRange is skipped and the axis keeps its automatic
		// range.
		if (timeStart.before(timeEnd)) {
			domainAxis.setRange(timeStart, timeEnd);
		}
		domainAxis.setVerticalTickLabels(true);
		
		domainAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		domainAxis.setPositiveArrowVisible(true);
		
		return domainAxis;
	}
	
	/**
	 * Channels are drawn as bar heights, so the fixed range runs from just above zero to half a
	 * channel past maxChannel. With channel 7 as the highest, the axis spans 0.1 to 7.5.
	 */
	protected NumberAxis getRangeAxis() {
		NumberAxis rangeAxis = new NumberAxis("Channels");

		rangeAxis.setPositiveArrowVisible(false);
		rangeAxis.setAutoTickUnitSelection(false);
		rangeAxis.setAutoRange(false);
		
		rangeAxis.setTickLabelsVisible(true);
		rangeAxis.setTickMarksVisible(false);

		rangeAxis.setRange(0.1, maxChannel + 0.5);
		
		return rangeAxis;
	}
	
	protected JFreeChart createTimeSeriesChart() {
		TimeSeriesCollection collection = getActiveTimeSeriesCollection();

		XYPlot plot = new XYPlot(collection, getDateAxis(), getRangeAxis(), getRenderer());

		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
		plot.setOutlinePaint(null);
		
		// Shades the stretches that have no server reports: from the axis start to the first
		// server time, and from the last server time to the axis end. getDateAxis already ran
		// inside the XYPlot constructor, so these markers use its adjusted bounds.
		plot.addDomainMarker(
				createIntervalMarker(timeStart.getTime(), firstServerTime));
		plot.addDomainMarker(
				createIntervalMarker(lastServerTime, timeEnd.getTime()));
		
		//Legend
		LegendItemCollection legendItems = plot.getLegendItems();
		LegendItemCollection newLegendItems = new LegendItemCollection();
		// The legend keeps at most 10 items, and "..." marks the rest.
		int lengthItems = legendItems.getItemCount() > 10 ? 10 : legendItems.getItemCount();
		for (int i = 0; i < lengthItems; i++) {
			newLegendItems.add(legendItems.get(i));
		}
		// With 14 series, the legend shows the first 10 items followed by a "..." item.
		if (legendItems.getItemCount() > 10) {
			newLegendItems.add(new LegendItem("..."));
		}		
		plot.setFixedLegendItems(newLegendItems);

		JFreeChart chart = new JFreeChart(
				"График активности устройства " + mac, plot);
		chart.setBackgroundPaint(Color.white);
		
		chart.getLegend().visible = true;
		return chart;
	}
	
	protected XYItemRenderer getRenderer() {
		XYBarRenderer renderer = new XYBarRenderer();
		
		renderer.setBarPainter(new StandardXYBarPainter());
		
		// set a few custom plot features
		renderer.setShadowVisible(false);
	 
		renderer.setAutoPopulateSeriesFillPaint(true);
		renderer.setAutoPopulateSeriesPaint(true);
		return renderer;
	}
	
	/**
	 * A dark band at 20% opacity that covers the domain from startValue to endValue.
	 */
	protected Marker createIntervalMarker(double startValue, double endValue) {
		Marker marker = new IntervalMarker(startValue, endValue, Color.DARK_GRAY);
		marker.setAlpha(0.2f);
		return marker;
	}
	
	
	
	/**
	 * Create TimeSeriesCollection from memory data. For each new stream create new TimeSeries and insert it to collection.
	 * If TimeSeries is already exist then add new value to him.
	 */
	private TimeSeriesCollection getActiveTimeSeriesCollection() {
		TimeSeriesCollection collection = new TimeSeriesCollection();
		
		try {
			// receive data from memory.
			ArrayList<CPEData> memoryData = MemoryDataSelector.getDeviceData(mac);

			for (CPEData cpeData : memoryData) {
				// time of first CPEData info from server
				if (cpeData.getServerTime() < firstServerTime) {
					firstServerTime = cpeData.getServerTime();
				}
				if (cpeData.getServerTime() > lastServerTime) {
					lastServerTime = cpeData.getServerTime();
				}
				
				// Sorts the cast list in place by CPECastData's natural order. That order decides
				// which record wins when two records write the same minute below.
				Collections.sort(cpeData.getCastData());

				//For data for a day.
				for (CPECastData castData : cpeData.getCastData()) {
					// prevent malicious or broken data
					try {
						// Intervals longer than JsonCons.MAX_MINUTES, and ones that TimeTools
						// rejects, are skipped before they touch the cast times, maxChannel or any
						// series.
						int diff = TimeTools.getDiffInMinutes(
								new Date(castData.getTimeStart()), new Date(castData.getTimeEnd()));
						if (diff > JsonCons.MAX_MINUTES) {
							continue;
						}
					} catch (IllegalArgumentException ex) {
						LogWriter.qms.error(ex);
						continue;
					}

					if (castData.getTimeStart() < firstCastTime) {
						firstCastTime = castData.getTimeStart();
					}
					
					if (castData.getTimeEnd() > lastCastTime) {
						lastCastTime = castData.getTimeEnd();
					}

					// The channel number becomes the bar height. Ten minutes on channel 5 yield
					// ten one-minute bars of height 5.
					int channel = castData.getChannel();
					if (maxChannel < channel) {
						maxChannel = channel;
					}
					
					// key for current TimeSeries
					String seriesName = castData.getCastUrl();
					
					// Series are looked up by cast URL while the loop runs. Short names are
					// swapped in only after the loop, so every lookup here uses a URL key.
					TimeSeries currentCastSeries = 
							collection.getSeries(seriesName);
					if (currentCastSeries == null) {
						currentCastSeries = new TimeSeries(seriesName);
						collection.addSeries(currentCastSeries);
					}
					
					/**
					 * Here implicit cut time range to minutes, because {@link Minute} can't work with miliseconds
					 */
					Date[] mins = TimeTools.getMinutesBetweenDates(new Date(castData.getTimeStart()), new Date(castData.getTimeEnd()));
					
					for (Date min : mins) {
						// addOrUpdate replaces any value already stored for the same minute, so
						// overlapping intervals of one URL keep the last one processed.
						currentCastSeries.addOrUpdate(new Minute(min, TimeZone.getDefault(), Locale.getDefault()), channel);
					}
				}
			}
			// Each series is renamed separately. If the cast lookup throws, that series keeps its
			// URL key and the error is only logged.
			for (Object object : collection.getSeries()) {
				
				TimeSeries series = (TimeSeries) object;
				// try to replace URL by short name of it from service. 
				try {
					String urlName = MemoryDataSelector.getCast((String) series.getKey()).getShortName();
					if (urlName != null) {
						series.setKey(urlName);
					}
				} catch (Exception ex) {
					LogWriter.qms.error(ex);
				}
			}
		} catch (ServerCyberixException e) {
			// make time interval for next markers
			firstServerTime = lastServerTime = timeEnd.getTime();
			
			// Each failure type adds one labelled placeholder series and sets both server times to
			// the axis end. The first marker then shades the whole range, and the second has zero
			// width.
			collection.addSeries(new TimeSeries("Ошибка данных"));
		} catch (IllegalArgumentException ex) {
			// make time interval for next markers
			firstServerTime = lastServerTime = timeEnd.getTime();
			
			collection.addSeries(new TimeSeries("Ошибка данных"));
		} catch (NoSuchElementException ex) {
			// make time interval for next markers
			firstServerTime = lastServerTime = timeEnd.getTime();
			
			collection.addSeries(new TimeSeries("Нет данных для устройства"));
		}
		// Guarantees at least one series, so the plot and legend always have an entry.
		if (collection.getSeries().isEmpty()) {
			collection.addSeries(new TimeSeries("Нет данных"));
		}
		
		return collection;
	}

}
