/*
 * Renders a PNG bar chart of one named counter for a set-top box, with one series per cast URL,
 * limited to records of the requested protocol. showGraph stores the range and calls
 * createTimeSeriesChart, which builds the data first with getTimeSeriesCollection. That pass fills
 * the first and last server and cast times, which getDomainAxis and the shading markers read
 * later. The axis label and the max and min guide lines come from the QmsCounters entry for the
 * counter name, the device type derived from the box's product name, and the protocol type. Errors
 * are logged rather than thrown, and the output stream is closed in every case.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CPECastData;
import org.cyberix.qms.service.CPEData;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;

/**
 * This class contain functionality for working with memory of QMS service.
 * 
 * Create a graph of one counter of a device (CPE). It contain time on x axis and
 * the counter value for each stream of the CPE on y axis.
 */
public class MemoryDeviceGraph implements Graph {
	
	/** MAC-adress of set-top box. */
	private String mac;
	/**
	 * The requested range. getDomainAxis may widen it before the shading markers read it.
	 */
	private Date timeStart, timeEnd;
	/**
	 * Selects both the counter definition in QmsCounters and the per-interval value read through
	 * CPECastData.getCounterData.
	 */
	private String counterName;
	/**
	 * Sentinel values that leave both widening tests in getDomainAxis false when no interval is
	 * accepted.
	 */
	private long firstCastTime = Long.MAX_VALUE, lastCastTime = 0;
	
	/** first {@link CPEData#getServerTime()} */
	private long firstServerTime = Long.MAX_VALUE;
	/** last {@link CPEData#getServerTime()} */
	private long lastServerTime = 0;

	/**
	 * Only cast records whose protocol code equals this type's code are charted. The same type
	 * also selects the counter definition.
	 */
	private ProtocolType protocolType;
	
	/**
	 * Constructor
	 * @param mac - mac of cpe.
	 * @param counterName
	 * @param protocolType
	 */
	public MemoryDeviceGraph(String mac, String counterName, ProtocolType protocolType) {
		this.mac = mac;
		this.counterName = counterName;
		this.protocolType = protocolType;
	}
	/**
	 * There are no argument checks here. A null date fails inside the try, is logged, and the
	 * stream is still closed by the finally block.
	 */
	@Override
	public void showGraph(OutputStream outputStream, Date timeStart, Date timeEnd) throws IOException {
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		try {
			JFreeChart chart;
			
			if ((chart = createTimeSeriesChart()) == null) {
				// A null chart is turned into an exception so that the shared catch logs it.
				throw new NullPointerException(	String.format( "Parameter '%s' is null\t", "Chart" ) );
			}
			
			ChartUtilities.writeChartAsPNG(outputStream, chart, 1200, 500);
		} catch (Exception ex) {
			LogWriter.qms.error(ex);
		} finally {
			Utils.close(outputStream);
		}
	}

	protected JFreeChart createTimeSeriesChart() {

		TimeSeriesCollection collection = getTimeSeriesCollection();
		
		// if the series is absent, add an empty series
		if (collection.getSeriesCount() == 0) {
			collection.addSeries(new TimeSeries("Нет данных"));
		}

		// Finding the counter needs a device type, taken from the product name of the CPE item
		// held for this MAC. A failure here reaches the catch in showGraph.
		Product product = MemoryDataSelector.getCPEItem(mac).getProduct();
		DeviceType deviceType = DeviceType.getTypeByProductName(product.getName());
		ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counterName, deviceType, protocolType);
		
		NumberAxis numberAxis = getRangeAxis(serverCounter);
		
		XYPlot plot = new XYPlot(collection, getDomainAxis(), numberAxis, getBarRenderer());
		
		Double maxBound = serverCounter.getMax();
		Double minBound = serverCounter.getMin();
		// Double.equals counts NaN as equal to NaN, so this test is true only when the bound is a
		// real number and a "max" line should be drawn. The min test below works the same way.
		if (!maxBound.equals(Double.NaN)) {
			plot.addRangeMarker(createMarker(maxBound, "max", TextAnchor.BASELINE_LEFT));
		}
		if (!minBound.equals(Double.NaN)) {
			plot.addRangeMarker(createMarker(minBound, "min", TextAnchor.BASELINE_LEFT));
		}
		
		// Shades the stretches without server reports: from the axis start to the first server
		// time, and from the last server time to the axis end. These bounds are already adjusted,
		// because getDomainAxis ran inside the XYPlot constructor above.
		plot.addDomainMarker(
				createIntervalMarker(timeStart.getTime(), firstServerTime));
		plot.addDomainMarker(
				createIntervalMarker(lastServerTime, timeEnd.getTime()));
	 
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
		plot.setOutlinePaint(null);

		// The title reuses the axis label, which is the counter meaning from QmsCounters rather
		// than the raw counter name.
		JFreeChart chart = new JFreeChart(String.format("График для счетчика '%s' устройства '%s'", numberAxis.getLabel(), mac), plot);
		chart.setBackgroundPaint(Color.white);

		//If series is bigger than 12 - LegendTitle show badly, then change it.
		if (collection.getSeriesCount() > 12) {
			changeLegend(chart);
		}	
		return chart;
	}
	
	protected Marker createIntervalMarker(double startValue, double endValue) {
		Marker marker = new IntervalMarker(startValue, endValue, Color.DARK_GRAY);
		marker.setAlpha(0.2f);
		return marker;
	}
	
	/**
	 * Removes every subtitle, including the default legend, and adds a bordered bottom legend with
	 * only the first twelve items (indices 0 to 11). It needs at least twelve legend items, and
	 * the caller ensures this by calling it only when there are more than twelve series.
	 */
	@SuppressWarnings("unchecked")
	protected void changeLegend(JFreeChart chart) {
		final LegendItemCollection result = new LegendItemCollection();
		XYPlot plot = (XYPlot) chart.getPlot();
		LegendItemCollection collection = plot.getLegendItems();
		//add Legend on range (0,11)
		for(int j = 0; j <= 11; j++ ){
			result.add(collection.get(j));
		}
		// The anonymous source copies the trimmed items once, when it is built. Later changes to
		// the plot's legend items do not reach this legend.
		LegendItemSource source = new LegendItemSource() {
			LegendItemCollection lic = new LegendItemCollection();
		   
			{
				lic.addAll(result);
			}
			
		    @Override
			public LegendItemCollection getLegendItems() {
		        return lic;
		    }
		};
		
		chart.clearSubtitles();
		LegendTitle legend = new LegendTitle(source);
		legend.setHorizontalAlignment(HorizontalAlignment.CENTER);
		legend.setVerticalAlignment(VerticalAlignment.CENTER);
		legend.setPosition(RectangleEdge.BOTTOM);
		legend.setBorder(1.0, 1.0, 1.0, 1.0);
		legend.setVisible(true);
		chart.addLegend(legend);
	}
	
	protected XYBarRenderer getBarRenderer() {
		XYBarRenderer renderer = new XYBarRenderer();
		
        renderer.setBarPainter(new StandardXYBarPainter());
        
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setAutoPopulateSeriesFillPaint(true);
        renderer.setAutoPopulateSeriesPaint(true);
        
        return renderer;
	}
	
	/**
	 * Widens the requested range to the cast data. The start moves back to the first cast time
	 * when that cast began earlier and lies after getDateSeveralDaysAgo(2), and the end moves
	 * forward under the matching test against getDateSeveralDaysAgo(-2). An empty or inverted
	 * range leaves the axis on automatic range.
	 */
	protected DateAxis getDomainAxis() {

		DateAxis domainAxis = new DateAxis("Time");
		// if was channel selected
		if (timeStart.getTime() > firstCastTime && 
				new Date(firstCastTime).after(CalendarTools.getDateSeveralDaysAgo(2))) {
			timeStart = new Date(firstCastTime);
		}
		if (timeEnd.getTime() < lastCastTime && 
				new Date(lastCastTime).before(CalendarTools.getDateSeveralDaysAgo(-2))) {
			timeEnd = new Date(lastCastTime);
		}
		
		if (timeStart != null && timeEnd != null && timeStart.before(timeEnd)) {
			domainAxis.setRange(timeStart, timeEnd);
		}
		domainAxis.setVerticalTickLabels(true);
		
		domainAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		domainAxis.setPositiveArrowVisible(true);
	
		return domainAxis;
	}
	
	protected Marker createMarker(Double value, String label, TextAnchor anchor) {
		Marker marker = new ValueMarker(value);
		marker.setLabel(label);
		marker.setLabelTextAnchor(anchor);
		marker.setLabelFont(new Font(null, Font.BOLD, 12));
		marker.setPaint(Color.black);
		return marker;
	}
	
	/**
	 * Auto-ranging with zero included keeps the zero baseline in view, even when every value is
	 * large.
	 */
	protected NumberAxis getRangeAxis(ServerCounter serverCounter) {
		NumberAxis rangeAxis = new NumberAxis(serverCounter.getCounterMeaning());

		rangeAxis.setPositiveArrowVisible(true);
		rangeAxis.setAutoRangeIncludesZero(true);
		
		return rangeAxis;
	}
	
	/**
	 * Method extracts data and put it in the TimeSeriesCollection collection.
	 * For each stream is a separate TimeSeries object and it exists in the TimeSeriesCollection.
	 */
	protected TimeSeriesCollection getTimeSeriesCollection() {
		TimeSeriesCollection collection = new TimeSeriesCollection();
		
		try {
			// receive data from memory.
			ArrayList<CPEData> cpeDatas = MemoryDataSelector.getDeviceData(mac);
			for (CPEData cpeData : cpeDatas) {
				// time of first CPEData info from server
				if (cpeData.getServerTime() < firstServerTime) {
					firstServerTime = cpeData.getServerTime();
				}
				
				if (cpeData.getServerTime() > lastServerTime) {
					lastServerTime = cpeData.getServerTime();
				}
				
				// Sorts in place by CPECastData's natural order. That order decides which record
				// wins when two records write the same minute below.
				Collections.sort(cpeData.getCastData());
				
				//For data for a day.
				for (CPECastData castData : cpeData.getCastData()) {
					// ignore protocols which was not passed in client 
					if(castData.getProtocolCode() != this.protocolType.getCode()) {
						continue;
					}
					
					// prevent malicious or broken data
					try {
						// Intervals longer than JsonCons.MAX_MINUTES, and ones that TimeTools
						// rejects, are skipped silently before they touch the cast times or any
						// series.
						int diff = TimeTools.getDiffInMinutes(
								new Date(castData.getTimeStart()), new Date(castData.getTimeEnd()));
						if (diff > JsonCons.MAX_MINUTES) {
							continue;
						}
					} catch (IllegalArgumentException ex) {
						continue;
					}
					
					if (castData.getTimeStart() < firstCastTime) {
						firstCastTime = castData.getTimeStart();
					}
					
					if (castData.getTimeEnd() > lastCastTime) {
						lastCastTime = castData.getTimeEnd();
					}
					
					// key for current TimeSeries
					String seriesName = castData.getCastUrl();
					
					// Series keys are cast URLs during this pass. Short names replace them only in
					// the loop after it.
					TimeSeries currentCastSeries = 
							collection.getSeries(seriesName);
					if (currentCastSeries == null) {
						currentCastSeries = new TimeSeries(seriesName);
						collection.addSeries(currentCastSeries);
					}
					
					/**
					 * Here implicit cut time range to minutes, because {@link Minute} can't work with miliseconds.
					 */
					Date[] mins = TimeTools.getMinutesBetweenDates(
							new Date(castData.getTimeStart()), new Date(castData.getTimeEnd()));
					// spread the counter value evenly over the minutes of the interval
					for (Date min : mins) {
						// A value of 100 over an interval covering 5 minutes puts 20 in each
						// minute. addOrUpdate replaces rather than adds, so a later record of the
						// same URL for the same minute overwrites the earlier value.
						currentCastSeries.addOrUpdate(
								new Minute(min, TimeZone.getDefault(), Locale.getDefault()), 
								castData.getCounterData(counterName)/mins.length);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure ends the data pass early but keeps the series built so far, and those
			// series are still renamed and charted.
			LogWriter.l.error(ex.getMessage());
		}
		
		// This loop is outside the try, so renaming also runs after a failed data pass. A failed
		// lookup leaves that series under its URL.
		for (Object object : collection.getSeries()) {
			TimeSeries series = (TimeSeries) object;
		
			// replace with short name
			try {
				String urlName = MemoryDataSelector.getCast((String) series.getKey()).getShortName();
				if (urlName != null) {
					series.setKey(urlName);
				}
			} catch (Exception ex) {
				LogWriter.qms.error(ex);
			}
		}
		return collection;
	}
}
