/*
 * Builds JFreeChart time-series charts of one stored counter for one device over the period in
 * timeStart and timeEnd. The constructor resolves the device and the counter, first from the
 * in-memory selector and then from the storages. createChart then picks a bar chart or a line
 * chart from the counter name's GraphType. Both chart builders run buildSql against value_dbl and
 * turn row intervals into per-minute points. They smooth the series with a moving average when the
 * period is four hours or longer, and add min/max markers or an alarm-bound series taken from the
 * matching ServerCounter.
 */
package org.cyberix.qms.graph;

import java.awt.Color;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.CounterStorage;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.ProductStorage;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CPEItem;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.AvailableTCCounter;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.TimeTools;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.Minute;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class DeviceGraph extends AbstractGraph {
	
	/**
	 * Resolved in the constructor, from the in-memory CPE item or else from DeviceStorage by MAC;
	 * its id filters the SQL and its MAC goes into the chart title.
	 */
	private Device device;
	/**
	 * Counter to chart, resolved for the device's product id and the given protocol; its name
	 * selects the chart kind and its id filters the SQL.
	 */
	private Counter counter;
	
	/**
	 * Throws NoSuchElementException when the device is found neither in memory nor in storage, and
	 * IllegalArgumentException when reading the cached item raises UnknownHostException.
	 */
	public DeviceGraph(String key, String counterName, ProtocolType protocolType) throws ServerCyberixException {
		try {
			CPEItem cpeItem = MemoryDataSelector.getCPEItem(key);
			this.device = cpeItem.getDevice();
		} catch (NoSuchElementException ex) {
			device = new Device();
			device.setMac(key);
			// The storage lookup fills this Device from its MAC; any response code other than OK
			// ends construction.
			ResponseObj ro = DeviceStorage.getInstance().getDeviceByMac(device);
			if (!ro.getCode().equals(ResponseCode.OK)) {
				LogWriter.db.error(ro.getFullMessage());
				throw new NoSuchElementException("No such device: " + key);
			}
		} catch (UnknownHostException ex) {
			throw new IllegalArgumentException("Illegal argument ip in device");
		}
		try {
			// A product id below 1 is treated as unset and looked up from the product type,
			// because the counter lookup below is keyed by product id.
			if (device.getProductId() < 1) {
				try {
					device.setProductId(MemoryDataSelector.getProductId(device.getProductType()));
				} catch (NoSuchElementException ex) {
					Product product = new Product(device.getProductType());
					ResponseObj ro = ProductStorage.getProductByName(product);
					// Only ERROR aborts here, unlike the device lookup, which rejects any code
					// other than OK.
					if (ro.getCode().equals(ResponseCode.ERROR)) {
						LogWriter.db.error(ro.getFullMessage());
						throw new NoSuchElementException("No such product: " + device.getProductType());
					}
					device.setProductId(product.getId());
				}
			}
			// Cache lookup keyed by name, product id and protocol; a miss falls through to
			// CounterStorage below.
			this.counter = MemoryDataSelector.getCounter(counterName, 
					device.getProductId(), protocolType);
		} catch (NoSuchElementException ex) {
			counter = new Counter();
			counter.setName(counterName);
			counter.setProductId(device.getProductId());
			counter.setProtocolType(protocolType);
			// getCounter fills this Counter from storage; as with the product, only an ERROR code
			// raises.
			ResponseObj ro = CounterStorage.getInstance().getCounter(counter);
			if (ro.getCode().equals(ResponseCode.ERROR)) {
				LogWriter.db.error(ro.getFullMessage());
				throw new NoSuchElementException("No such counter: " + counter.getName() 
						+ ", productId: " + counter.getProductId());
			}
		}
	}
	
	/**
	 * Diagram names get the bar chart and line names (rtt, rto, rtt_var) get the line chart; names
	 * missing from GraphType map to unknown and so also get the bar chart.
	 */
	@Override
	protected JFreeChart createChart() {
		if (GraphType.getGraphType(counter.getName()).getType().equals(GraphType.Type.diagram)) {
			return createSTBTimeSeriesChart();
		} else if (GraphType.getGraphType(counter.getName()).getType().equals(GraphType.Type.line)) {
			return createTcTimeSeriesChart();
		} else return null;		
	}

	/**
	 * Builds one series per cast and channel pair from the counter rows, spreading a row's value
	 * across the minutes of its interval. SQL and pool failures are logged, not thrown, so the
	 * caller may get an empty or partly filled collection.
	 */
	@SuppressWarnings("deprecation")
	protected TimeSeriesCollection getStbTimeSeriesCollection() {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		TimeSeriesCollection result = new TimeSeriesCollection();
		try {
			String sql = buildSql(counter);
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			Double value;
			Date[] dates;
			Minute minute;
			TimeSeries timeSeries;
			while (rs.next()) {
				Cast cast;
				try {
					// Column 4 is cast_id; a cache miss loads the cast from CastStorage.
					cast = MemoryDataSelector.getCast(rs.getLong(4));
				} catch (NoSuchElementException ex) {
					cast = new Cast();
					cast.setId(rs.getLong(4));
					ResponseObj ro = CastStorage.getInstance().getCastById(cast);
					if (ro.getCode().equals(ResponseCode.ERROR)) {
						LogWriter.db.error(ro.getFullMessage());
						// A cast that cannot be loaded drops only this row; the remaining rows are
						// still read.
						continue;
					}
				}
				// The series key is the cast's short name, or its URL when that is null, plus the
				// channel, e.g. "News - 2"; getSeries returns null for a new key, so the series is
				// created when the key first appears.
				timeSeries = result.getSeries(cast.getShortName() == null ? 
						cast.getUrl() + " - " + rs.getInt(5) : 
							cast.getShortName() + " - " + rs.getInt(5));
				if (timeSeries == null) {
					timeSeries = new TimeSeries(cast.getShortName() == null ? 
		                    cast.getUrl() + " - " + rs.getInt(5) : 
		                    	cast.getShortName() + " - " + rs.getInt(5));
		            result.addSeries(timeSeries);
				}
				
				value = rs.getDouble(3);
				dates = TimeTools.getMinutesBetweenDates(rs.getTimestamp(1), rs.getTimestamp(2));
				// the value is spread evenly over the minutes of its interval
				for (Date date : dates) {
	        		minute = new Minute(date, TimeZone.getDefault(), Locale.getDefault());
	        		// Example: a value of 30 over a three-minute interval gives each of those
	        		// minutes 10; addOrUpdate replaces, so a later row covering the same minute
	        		// overwrites instead of adding.
	        		timeSeries.addOrUpdate(minute, value / (dates.length > 0 ? dates.length : 1));
	        	}	        	
			}
		} catch (SQLException ex) {
			// An SQL error ends the loop early; series filled before the failure stay in result.
			LogWriter.db.error(ex);
		} catch (ServerCyberixException ex) {
			LogWriter.qms.error("Failed to get connection from pool ", ex);
		} finally {
			// Runs on success and failure alike, so the statement, the result set and the pooled
			// connection are released.
			DBUtils.closeSql(statement, rs);
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}		
		return result;
	}
	
	/**
	 * Builds the line-chart data for the given counter: one series titled with the counter meaning
	 * and, when the ServerCounter has a max, an alarm-bound series. Unlike the bar data, a row's
	 * full value goes to every minute of its interval. Errors are logged and the collection is
	 * returned as filled so far.
	 */
	public TimeSeriesCollection getTCTimeSeriesCollection(Counter counter, ServerCounter serverCounter) {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		TimeSeriesCollection result = new TimeSeriesCollection();		
		
		TimeSeries alarmBound = null, timeSeries;
		double sum = 0, count = 0;
		double max = serverCounter.getMax();
		
		timeSeries = new TimeSeries(serverCounter.getCounterMeaning());
		// A NaN max means no alarm bound; otherwise the bound series is added first, so it sits at
		// index 0 and the value series at index 1.
		if (!Double.isNaN(max)) {
			alarmBound = new TimeSeries("Alarm bound to " + serverCounter.getCounterMeaning());
			result.addSeries(alarmBound);
		}
		result.addSeries(timeSeries);
		
		try {
			String sql = buildSql(counter);
			conn = ConnectionsDB.getInstance().getConnectionCnt();
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			Double value;
			Date[] dates;
			Minute min;
			while (rs.next()) {				
				value = rs.getDouble(3);
				dates = TimeTools.getMinutesBetweenDates(rs.getTimestamp(1), rs.getTimestamp(2));
				if (alarmBound != null) {
					// sum and count cover only rows read so far, so the bound trails the data:
					// with max 5 and row values 10 then 20, the bound is 15 on the first row's
					// minutes and 20 on the second's.
					count++;
					sum += value;
				}
	        	for (Date date : dates) {
	        		min = new Minute(date, TimeZone.getDefault(), Locale.getDefault());
	        		timeSeries.addOrUpdate(min, value);
	        		if (alarmBound != null) {
	        			// alarm bound: running average plus the counter's max deviation
	        			alarmBound.addOrUpdate(min, (sum/count) + max);
	        		}
	        	}
			}
		} catch (SQLException ex) {
			LogWriter.db.error("DeviceGraph.getTCTimeSeriesCollection: ", ex);
		} catch (ServerCyberixException ex) {
			LogWriter.db.error("DeviceGraph.getTCTimeSeriesCollection: ", ex);
		} finally {
			DBUtils.closeSql(statement, rs);
			ConnectionsDB.getInstance().returnConnectionCnt(conn);
		}		
		return result;
	}
	
	/**
	 * Builds the query from the device id, the counter id and the inherited timeStart and timeEnd;
	 * the values are concatenated into the SQL text, not bound as parameters.
	 */
	protected String buildSql(Counter counter) {
		StringBuilder sb = new StringBuilder();
		// Column order here is what the readers use by index: 1 start, 2 end, 3 value, 4 cast id,
		// 5 channel. The period filters on server_time, not on the row's own start and end.
		sb.append(" SELECT time_start, time_end, value, cast_id, channel FROM ")
		.append("value_dbl WHERE dev_id = ").append(device.getId()).append(" AND counter_id = ")
		.append(counter.getId()).append(" AND server_time BETWEEN '")
		.append(TimeTools.dateToSqlString(this.timeStart)).append("' AND '")
		.append(TimeTools.dateToSqlString(this.timeEnd)).append("'");		
		return sb.toString();
	}
			
	/**
	 * Builds the bar chart. Any exception is caught and logged; null is then returned unless the
	 * chart object was already built.
	 */
	protected JFreeChart createSTBTimeSeriesChart() {
		JFreeChart chart = null;
		
		// Period length in hours as an int; it decides whether smoothing happens and sets the
		// averaging window.
		int dateDiff = TimeTools.getDiffInHours(timeStart, timeEnd);
		
		DeviceType deviceType = DeviceType.getTypeByProductName(device.getProductType());
		ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counter.getName(), 
				deviceType, counter.getProtocolType());
		try {
			NumberAxis rangeAxis = getRangeAxis(serverCounter);
			TimeSeriesCollection tsCollection = getStbTimeSeriesCollection();
			// An empty result gets one empty series titled with GraphCons._NO_DATA.
			if (tsCollection.getSeriesCount() == 0) {
				tsCollection.addSeries(new TimeSeries(GraphCons._NO_DATA));
			}
			// for periods of several hours the series are smoothed with a moving average
			if (dateDiff >= 4) {
				TimeSeriesCollection tsColAvg = new TimeSeriesCollection();
				TimeSeries timeSeriesAvg;
			    for (Object object : tsCollection.getSeries()) {
			        TimeSeries timeSeries = (TimeSeries) object;
			        // The window is dateDiff/2 points of the per-minute series, with none skipped:
			        // a 10-hour period averages over 5 minutes, a 4-hour period over 2.
			        timeSeriesAvg = MovingAverage.createMovingAverage(timeSeries, 
			        		timeSeries.getKey() + " avg*", dateDiff / 2, 0);			        
			        tsColAvg.addSeries(timeSeriesAvg);
			    }
			    // The averaged copies replace the raw series as the plotted collection.
			    tsCollection.removeAllSeries();
			    tsCollection = tsColAvg;
			}
			XYBarRenderer barRenderer = getBarRenderer();
			XYPlot plot = new XYPlot(tsCollection, getDomainAxis(), rangeAxis, barRenderer);
			
			Double max = serverCounter.getMax();
			Double min = serverCounter.getMin();
			// Double.equals treats NaN as equal to NaN, so these tests add a marker only when the
			// bound is a real number.
			if (!max.equals(Double.NaN)) {
				plot.addRangeMarker(createMarker(max, "Max", TextAnchor.HALF_ASCENT_LEFT));
			}
			if (!min.equals(Double.NaN)) {
				plot.addRangeMarker(createMarker(min, "Min", TextAnchor.HALF_ASCENT_LEFT));
			}		
			plot.setBackgroundPaint(Color.lightGray);
			plot.setDomainGridlinePaint(Color.white);
			plot.setRangeGridlinePaint(Color.white);
			
			plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
			plot.setOutlinePaint(null);
			chart = new JFreeChart("График для счетчика "
					+ rangeAxis.getLabel() + " устройства " + device.getMac(), plot);
		    chart.setBackgroundPaint(Color.white);
		    
		    // With more than 12 series the legend is reworked by changeLegend.
		    if (tsCollection.getSeriesCount() > 12) {
		    	changeLegend(chart);
		    }
		} catch (Exception ex) {
			LogWriter.qms.error("DeviceGraph.createSTBTimeSeriesChart: ", ex);
		}
		return chart;
	}

	/**
	 * Builds the line chart for the counter, plus an rtt_var dataset when the counter is rtt.
	 * Nothing is caught here, so a missing rtt_var counter reaches the caller as
	 * NoSuchElementException.
	 */
	protected JFreeChart createTcTimeSeriesChart() {
	    
		DateAxis domainAxis = getDomainAxis();
		
		DeviceType deviceType = DeviceType.getTypeByProductName(device.getProductType());
		ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counter.getName(), 
				deviceType, counter.getProtocolType());
		NumberAxis valueAxis = getRangeAxis(serverCounter);
				
		TimeSeriesCollection collection = getTCTimeSeriesCollection(counter, serverCounter);
		
		TimeSeriesCollection tsColAvg = null;
		int dateDiff = TimeTools.getDiffInHours(timeStart, timeEnd);
		// Smoothing needs at least 4 hours; otherwise tsColAvg stays null, and that null later
		// keeps the raw collection.
		if (dateDiff >= 4) {
			tsColAvg = new TimeSeriesCollection();
		}
		SamplingXYLineRenderer lineRenderer = getSampleRenderer();
		
		TimeSeries timeSeriesAvg;
		int j = 0;
		// j counts series in collection order, which is also their order in tsColAvg, so the paint
		// set for index j also applies to the averaged series.
		for (Object object : collection.getSeries()) {
	        TimeSeries timeSeries = (TimeSeries) object;
	        if (timeSeries.getKey().equals("Alarm bound to " 
	    			+ serverCounter.getCounterMeaning())) {
	        	// The colour is chosen by key: red for the alarm bound, black for the values.
	        	lineRenderer.setSeriesPaint(j, Color.RED);
	        } else {
	        	lineRenderer.setSeriesPaint(j, Color.BLACK);
	        }
	        if (dateDiff >= 4) {
	        	timeSeriesAvg = MovingAverage.createMovingAverage(timeSeries, 
	        			timeSeries.getKey() + " avg*", dateDiff / 2, 0);
	        	if (tsColAvg != null) {
	        		tsColAvg.addSeries(timeSeriesAvg);
	        	}
	        }
	        j++;
	    }
	    if (tsColAvg != null) {
	    	collection.removeAllSeries();
	    	collection = tsColAvg;
	    }
		
	    XYPlot plot = new XYPlot(collection, domainAxis, valueAxis, lineRenderer);
	    
	    // the rtt chart also shows rtt_var as a second dataset
    	if (counter.getName().equals(AvailableTCCounter.rtt.toString())) {
    		Counter counterVar;
    		try {
    			// rtt_var is looked up with ProtocolType.UNKNOWN, whatever protocol the rtt
    			// counter has, using the same cache-then-storage fallback as the constructor.
    			counterVar = MemoryDataSelector.getCounter("rtt_var", 
    					device.getProductId(), ProtocolType.UNKNOWN);
			} catch (NoSuchElementException ex) {
				counterVar = new Counter();
    			counterVar.setName("rtt_var");
    			counterVar.setProductId(device.getProductId());
    			counterVar.setProtocolType(ProtocolType.UNKNOWN);
				ResponseObj ro = CounterStorage.getInstance().getCounter(counterVar);
				if (ro.getCode().equals(ResponseCode.ERROR)) {
					LogWriter.db.error(ro.getFullMessage());
					throw new NoSuchElementException("No such counter: " + counterVar.getName() 
							+ ", productId: " + counterVar.getProductId());
				}
			}
			// The rtt_var ServerCounter supplies its own meaning and max, so its alarm bound is
			// computed separately from rtt's.
			serverCounter = QmsCounters.getInstance().getCounter(counterVar.getName(), 
					deviceType, counterVar.getProtocolType());
			TimeSeriesCollection varCollection = getTCTimeSeriesCollection(counterVar, serverCounter);
			
			TimeSeriesCollection tsColVarAvg = null;
			if (dateDiff >= 4) {
				tsColVarAvg = new TimeSeriesCollection();
			}
			SamplingXYLineRenderer varLineRenderer = getSampleRenderer();

			j = 0;
			for (Object object : varCollection.getSeries()) {
		        TimeSeries timeSeries = (TimeSeries) object;
		        if (timeSeries.getKey().equals("Alarm bound to " 
		    			+ serverCounter.getCounterMeaning())) {
		        	varLineRenderer.setSeriesPaint(j, Color.RED);
		        } else {
		        	varLineRenderer.setSeriesPaint(j, Color.green);
		        }
		        if (dateDiff >= 4) {
		        	timeSeriesAvg = MovingAverage.createMovingAverage(timeSeries, 
		        			timeSeries.getKey() + " avg*", dateDiff / 2, 0);
		        	if (tsColVarAvg != null) {
		        		tsColVarAvg.addSeries(timeSeriesAvg);
		        	}
		        }
		        j++;
		    }
		    if (tsColVarAvg != null) {
		    	varCollection.removeAllSeries();
		    	varCollection = tsColVarAvg;
		    }
	    	// Dataset 1 gets its own renderer; no second range axis is set, so it is drawn against
	    	// valueAxis.
	    	plot.setDataset(1, varCollection);
	    	plot.setRenderer(1, varLineRenderer);
    	} 
	    plot.setBackgroundPaint(Color.lightGray);
	    plot.setDomainGridlinePaint(Color.white);
	    plot.setRangeGridlinePaint(Color.white);
	    plot.setAxisOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
	    plot.setOutlinePaint(null);
	    JFreeChart chart = new JFreeChart("График для счетчика "
				+ valueAxis.getLabel() + " устройства " + device.getMac(), plot);
	    chart.setBackgroundPaint(Color.white);
	    LegendTitle legTitle = chart.getLegend();
		// The legend comes from the JFreeChart constructor, which creates one by default; its
		// visible flag is set directly.
		legTitle.visible = true;
		return chart;
	}
	
}
