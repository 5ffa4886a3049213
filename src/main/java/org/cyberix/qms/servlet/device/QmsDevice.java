/*
 * Builds the single-device page, with a parameter table, a list of viewable counters with alarm
 * marks and links, and an activity graph, for the device whose mac comes from the request.
 * setParamValue stores mac and timeType first. ShowResponse then calls initializeDevice, which
 * fixes the window timeStart..timeEnd from timeType and loads the device by MAC, and dispatches on
 * the request variable. The window and mac are shared state, so getCountersByProduct, the link
 * builders and the graph rely on initializeDevice having run earlier in the same ShowResponse
 * call.
 */
package org.cyberix.qms.servlet.device;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.db.engine.AlarmDeviceStorage;
import org.cyberix.qms.db.engine.CounterStorage;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.logic.AlarmDevice;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.graph.DeviceActivityGraph;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.AggregationType;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Класс обработки статистики по устройству пользователя
 * @see Statistic
 */
public class QmsDevice extends Statistic {
	/** MAC-адрес устройства	*/
	private String mac;
	/** Время отображения статистики */
	private TimeType timeType = TimeType.LAST_2_HOURS;
	/** Время начала отображения статистики */
	private Date timeStart = null;
	/** Время окончания отображения статистики */
	private Date timeEnd = null;
	
	@Override
	protected void setParamValue(String paramName, String paramValue) {
		// An empty or null value leaves the field as it was, so timeType stays LAST_2_HOURS unless
		// the request names another constant.
		if (paramName.equals("mac") && paramValue != null && !paramValue.isEmpty()) {
			mac = QmsUTFCoder.decodeUTF(paramValue);
			LogWriter.qms.debug(Convert.concatObj("mac", '=', mac));
		} else if (paramName.equals("time_type") && paramValue != null
				&& !paramValue.isEmpty()) {
			timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj("time_type", '=', timeType));
		}
	}

	@Override
	protected void TemplateProcess(String tmpl_name, String tmpl,
			PrintWriter out) {
		// The template is written through unchanged.
		out.println(tmpl);

	}

	@Override
	public void ShowResponse(RequestVariable variable,
			HttpServletResponse response) throws IOException, CyberixException {
		// This must run before any branch, because it sets timeStart and timeEnd, which every
		// output below uses.
		Device device = initializeDevice();
		if (device == null) {
			// A device that storage could not return is reported as a NullPointerException, not a
			// CyberixException.
			throw new NullPointerException(String.format("Parameter '%s' is null\t", "device"));
		}
		if (variable.equals(RequestVariable.SEARCH)) {
			PrintWriter out = Utils.getPrintWriter(response);
			out.println(getDeviceParams(device).toJSONString());
			Utils.close(out);
		} else if (variable.equals(RequestVariable.AVAILABLE_COUNTERS)) {
			PrintWriter out = Utils.getPrintWriter(response);
			out.println(getCountersByProduct(device).toJSONString());
			Utils.close(out);
		} else if (variable.equals(RequestVariable.DEVICE_ACTIVITY_GRAPH)) {
			Graph graph = new DeviceActivityGraph(device);
			// The graph is written as raw bytes to the response output stream and covers the same
			// window as the counter queries.
			graph.showGraph(response.getOutputStream(), timeStart, timeEnd);
		}
	}
	/**
	 * Заполнить таблицу с параметрами информации об устройстве
	 * @param device устройство
	 * @return заполненный JSON- объект с параметрами устройства
	 */
	private JSONObject getDeviceParams(Device device) {
		JSONObject object = new JSONObject();
		object.put("page", 1);
		object.put("total", 1);
		// records, the loop bound and the cases in getDeviceParam must agree. Adding a property
		// means raising all three.
		object.put("records", 8);
		JSONArray cellArray = new JSONArray();
		for (int i = 0; i < 8; i++) {
			JSONObject cellObject = new JSONObject();
			JSONObject rowObject = new JSONObject();
			String[] param = getDeviceParam(i, device);
			rowObject.put("param", param[0]);
			rowObject.put("value", param[1]);
			// Every row shares id 0, since the grid only displays these rows.
			cellObject.put("id", 0);
			cellObject.put("cell", rowObject);
			cellArray.add(cellObject);
		}
		object.put("rows", cellArray);
		return object;
	}
	/**
	 * Получить некоторые свойствва устройства
	 * @param i индекс 
	 * @param dev устройство
	 * @return наименование и значение свойства
	 */
	private String[] getDeviceParam(int i, Device dev) {
		String[] param = new String[2];
		switch (i) {
		case 0:
			param[0] = DeviceCons._PRODUCT_TYPE;
			param[1] = dev.getProductType();
			break;
		case 1: param[0] = DeviceCons._LAST_UPDATE;
				param[1] = TimeTools.dateToRuString(dev.getLastSession());
				break;
		case 2: param[0] = DeviceCons._LAST_ALARM;
				// A last-alarm time not after JsonCons.LOWEST_VALID_DATE is shown as "--" instead
				// of a date.
				param[1] = (dev.getLastAlarmSession().after(JsonCons.LOWEST_VALID_DATE) ?
								TimeTools.dateToRuString(dev.getLastAlarmSession()) : "--" );
				break;
		case 3: param[0] = DeviceCons._MAC;
				param[1] = dev.getMac();
				break;
		case 4: param[0] = DeviceCons._SERIAL;
				param[1] = dev.getSerial();
				break;
		case 5: param[0] = DeviceCons._IP;
				param[1] = dev.getIp();
				break;
		case 6: param[0] = DeviceCons._GROUP;
				param[1] = dev.getGroupName();
				break;
		case 7: param[0] = DeviceCons._SOFTWARE;
				param[1] = dev.getSoftwareVersion();
				break;
		}
		return param;
	}
	
	/**
	 * Получить список доступных для просмотра счетчиков устройтва
	 * @param device устройство
	 * @return JSON объект с заполденной таблицей со списком счетчиков 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getCountersByProduct(Device device){
		Product product = new Product(device.getProductId(), device.getProductType()); 
		// The counter definitions are looked up by this deviceType together with each counter's
		// name and protocol.
		DeviceType deviceType = DeviceType.getTypeByProductName(product.getName());
		
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("page", 1);
		object.put("total", 1);
		
		
		ArrayList<Counter> counters;
		try {
			// The in-memory counter list is preferred. NoSuchElementException means the product is
			// not there, and the storage query is used instead.
			counters = MemoryDataSelector.getCounters(product.getId());
		} catch (NoSuchElementException ex) {
			counters = CounterStorage.getInstance().getCountersByProduct(product);
		}
		// One ValueDBL is reused for every counter. Only the counter id changes per iteration, and
		// the device and time window stay fixed.
		ValueDBL value = new ValueDBL(timeStart, timeEnd);
		value.setDevId(device.getId());
		for(Counter counter : counters){
			JSONObject rowObject = new JSONObject();
			JSONObject cell = new JSONObject();
			try{
				ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counter.getName(), deviceType, counter.getProtocolType());
				if(serverCounter.getAggregationType().equals(AggregationType.NO_SAVE)){
					// Counters whose aggregation type is NO_SAVE have no stored history, so they
					// get no row.
					continue;
				}
				value.setCounterId(counter.getId());
				// A non-null result marks the counter as alarmed, which turns its name red and
				// adds alarm=true to both links.
				AlarmDevice alarmDevice = AlarmDeviceStorage.getInstance().getAlarmCountByCounter(value);
				rowObject.put("protocol", serverCounter.getProtocolType().toString());
				rowObject.put("counter", getCounterMeaning(serverCounter, (alarmDevice == null ? false : true)));
				rowObject.put("graph", getGraphLink(serverCounter, (alarmDevice == null ? false : true)));
				rowObject.put("table", getTableLink(serverCounter, (alarmDevice == null ? false : true)));
				// Without alarms the cell holds the number 0. Otherwise it is text made of
				// alarmDevice.getId() and the last alarm's server time.
				rowObject.put("alarm_count", alarmDevice == null ? 0 : (alarmDevice.getId() + " (посл. "
										+ TimeTools.dateToRuString(alarmDevice.getServerTime()) + ")"));
				cell.put("id", counter.getId());
				cell.put("cell", rowObject);
				array.add(cell);
			}catch (Exception ex){
				// A failure on one counter is logged and only that row is dropped, so records
				// below counts the rows actually added.
				LogWriter.qms.error(ex.getMessage(), ex);
			}
		}
		object.put("records", array.size());
		object.put("rows", array);
		return object;
	}

	/** Ссылка на табличное представление счетчика */
	private String getTableLink(ServerCounter serverCounter, boolean isAlarm) {
		// The time bounds go out as Russian-format date strings, URL-encoded.
		return "<a href=./device/table?key=" + QmsUTFCoder.encodeUTF(mac) 
					+ "&timeStart=" + QmsUTFCoder.encodeUTF(TimeTools.dateToRuString(timeStart))
					+ "&timeEnd=" + QmsUTFCoder.encodeUTF(TimeTools.dateToRuString(timeEnd))
					+ "&counterName=" + serverCounter.getCounterName()
					+ (isAlarm ? "&alarm=true" : "")
					+ "&protocol=" + serverCounter.getProtocolType().toString()
					+ ">Таблица</a>";
	}

	/** Ссылка на график счетчика */
	private String getGraphLink(ServerCounter serverCounter, boolean isAlarm) {
		return "<a href=./device/graph?key=" + QmsUTFCoder.encodeUTF(mac)
					+ "&timeStart=" + QmsUTFCoder.encodeUTF(TimeTools.dateToRuString(timeStart)) + (isAlarm ? "&alarm=true" : "")
					+ "&counterName=" + serverCounter.getCounterName()
					+ "&timeEnd=" + QmsUTFCoder.encodeUTF(TimeTools.dateToRuString(timeEnd))
					+ "&protocol=" + serverCounter.getProtocolType().toString()
					+ ">График</a>";
	}

	/**
	 * When isAlarm is true the meaning is wrapped in red with an alarm superscript. When false it
	 * is returned as is.
	 */
	private String getCounterMeaning(ServerCounter counter, boolean isAlarm) {
		if (isAlarm) {
			return String.format("<font color='%s'>%s</font>",
					"red", Convert.concatObj(counter.getCounterMeaning(),
							String.format("<sup>%s</sup>","авар.")));
		}
		return counter.getCounterMeaning();
	}

	@Override
	protected void templateMethod(String readLine, PrintWriter out) {
		// The template option whose value is the current time range is marked selected.
		if (readLine.contains("\"" + timeType.toString() + "\"")) {
			// Unlike DeviceStatistic, every line is written with println, and there are no
			// alarm-specific lines to filter.
			out.println(readLine.replace("value=", "selected value="));
		} else {
			out.println(readLine);
		}
	}

	private Device initializeDevice() throws CyberixException {
		// The window ends now and starts getMaxInterval() milliseconds earlier. For example, an
		// interval of 3,600,000 ms with now at 12:00:00 gives 11:00:00 to 12:00:00. The current
		// date is read twice, so the window can be a few milliseconds wider.
		timeStart = new Date((CalendarTools.getCurrentDate().getTime()
				- timeType.getMaxInterval()));
		timeEnd = CalendarTools.getCurrentDate();
		return getDeviceFromDB();
	}

	/**
	 * Получить устройство из базы данных
	 * @return объект {@link Device}
	 * @throws CyberixException
	 */
	private Device getDeviceFromDB() throws CyberixException {
		// mac is required. Its absence raises CyberixException with code 101 instead of a storage
		// lookup.
		if (mac == null || mac.isEmpty()) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "mac"));
		}

		Device device = new Device();
		device.setMac(mac);
		// A Device carrying only the MAC is handed to the storage lookup, and this same object is
		// what gets returned on success.
		ResponseObj obj = DeviceStorage.getInstance().getDeviceByMac(device);
		
		if (!obj.getCode().equals(ResponseCode.OK)) {
			LogWriter.db.error(obj.getFullMessage());
			// Any non-OK storage response is logged and mapped to null, which ShowResponse
			// rejects.
			return null;
		}
		return device;
	}
}
