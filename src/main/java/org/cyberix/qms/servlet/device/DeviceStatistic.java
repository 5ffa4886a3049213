/*
 * Serves the paged, sortable and filterable JSON device list for a grid, plus the HTML template of
 * the page that hosts it; subclasses only preset timeType and isAlarm. Request parameters arrive
 * one by one through setParamValue and fill the shared fields. ShowResponse then calls getDevices,
 * which reads a count and one page of devices from DeviceStorage over a pooled connection. getRow
 * turns each device into a cell object with two HTML links. The sort fields accumulate in
 * orderFields, and sord is applied to the last of them just before the page query.
 */
package org.cyberix.qms.servlet.device;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.CompareCause;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Класс обработки статистики по всем устройствам
 * @see Statistic
 * @see QmsDevices
 */
public abstract class DeviceStatistic extends Statistic {
	/**	Время отображения статистики */
	protected TimeType timeType;
	/** Номер страницы*/
	protected int page;
	/** Количество строк на странице*/
	protected int rows;
	/** Необходимость поиска по условиям*/
	protected boolean search;
	/** Поля сортировки	*/
	protected ArrayList<OrderField> orderFields;
	/** Тип сортировки записей*/
	protected OrderType sord;
	/** Условие выборки из базы данных */
	protected CompareCause cause;
	/** флаг отображения списка с аварийными пакетами	*/
	protected boolean isAlarm;

	@Override
	protected void setParamValue(String paramName, String paramValue) {
		// Each recognised parameter is URL-decoded before parsing, and empty values leave the
		// field unchanged. Integer.parseInt and Enum.valueOf throw on malformed numbers or unknown
		// names, and this method does not catch that.
		if (paramName.compareTo("_search") == 0 && !paramValue.isEmpty()) {
			search = Boolean.parseBoolean(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', search));
		}
		else if (paramName.compareTo("page") == 0 && !paramValue.isEmpty()) {
			page = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', page));
		}
		else if (paramName.compareTo("sord") == 0 && !paramValue.isEmpty()) {
			sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', sord.toString()));
		}
		else if (paramName.compareTo("sidx") == 0 && !paramValue.isEmpty()) {
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', paramValue));
			if (orderFields == null) {
				orderFields = new ArrayList<OrderField>();
			}

			// sidx may list several fields separated by commas, each optionally followed by a
			// direction. For example, "name asc, mac" splits into "name asc" and " mac". Stripping
			// the space gives OrderField("name", ASC) and OrderField("mac"). Entries with three or
			// more words are skipped, and a repeated sidx parameter appends to the existing list.
			for (String result : QmsUTFCoder.decodeUTF(paramValue).split(",")) {
				while (!result.isEmpty() && result.charAt(0) == ' ') {
					result = result.substring(1);
				}
				if (!result.isEmpty()) {
					String[] params = result.split(" ");
					if (params.length == 1) {
						OrderField orderField = new OrderField(params[0]);
						orderFields.add(orderField);
						LogWriter.qms.debug(Convert.concatObj("orderField", '=', orderField.getOrderField()));
					}
					else if (params.length == 2) {
						OrderType orderType = OrderType.valueOf(params[1].toUpperCase());
						OrderField orderField = new OrderField(params[0], orderType);
						orderFields.add(orderField);
						LogWriter.qms.debug(Convert.concatObj("orderField", '=', orderField.getOrderField()));
					}
				}
			}
		} else if (paramName.compareTo("time_type") == 0 && !paramValue.isEmpty()) {
			timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', timeType.toString()));
		} else if (paramName.compareTo("rows") == 0 && !paramValue.isEmpty()) {
			rows = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', rows));
		}
		else if(paramName.compareTo("filters") == 0 && !paramValue.isEmpty()){
			try {
				// On a JSON syntax error the exception is only logged, so cause keeps whatever it
				// held before, which is null if nothing was set.
				cause = new CompareCause((JSONObject)(new JSONParser()).parse(QmsUTFCoder.decodeUTF(paramValue)));
			} catch (ParseException e) {
				LogWriter.qms.debug(e);
			}
			LogWriter.qms.debug(Convert.concatObj(paramName, '=', cause == null ? null : cause.getCause()));
		}
	}

	@Override
	public void ShowResponse(RequestVariable variable, HttpServletResponse response)
			throws IOException {
		// Only the SEARCH variable produces output, and any other variable leaves the response
		// empty.
		if (variable.equals(RequestVariable.SEARCH)) {
			JSONObject object = getDevices();
			PrintWriter out = Utils.getPrintWriter(response);
			out.println(object.toJSONString());
			Utils.close(out);
		}
	}

	/**
	 * Получить часть страницы со списком устройств
	 * @return заполненный JSON объект
	 */
	protected JSONObject getDevices() {
		Collection<Device> devices = null;
		Long count = null;
		Connection connection = null;
		// This reads as (cause set but empty) or (search off). So filters apply only when _search
		// was true and the parsed cause has content.
		if (cause != null && cause.getCause() == null || !search) {
			cause = null;
		}
		try {
			connection = ConnectionsDB.getInstance().getConnectionCnt();
			count = DeviceStorage.getInstance().getCountDevices(connection, cause, timeType, isAlarm);
			// The page query is skipped when the count is zero, null or failed, so the JSON then
			// carries an empty rows array.
			if (count != null && count > 0) {
				if(orderFields != null && !orderFields.isEmpty()){
					// The single sord direction overrides the direction of the last sort field
					// only, and earlier fields keep the direction given in sidx.
					orderFields.get(orderFields.size()-1).setOrderType(sord);
				}
				devices = DeviceStorage.getInstance().getDevices(
						connection, cause, timeType, isAlarm, orderFields, page, rows);
			}
		} catch (ServerCyberixException e) {
			LogWriter.db.error(e);
		} finally {
			// The connection goes back to the pool in every case, including after an exception.
			ConnectionsDB.getInstance().returnConnectionCnt(connection);
		}

		JSONObject object = new JSONObject();
		object.put("page", page);
		// Page count rounds up. For example, 45 records at 20 rows gives 45/20 = 2 plus 1 for the
		// remainder, so 3. Without rows there are no pages.
		object.put("total", count == null || rows == 0 ? 0 : (count / rows + (count % rows > 0 ? 1 : 0)));
		object.put("records", count == null ? 0 : count);
		if (devices == null) {
			object.put("rows", new JSONArray());
		}
		else {
			JSONArray cellArray = new JSONArray();
			for (Device device : devices) {
				JSONObject cellObject = new JSONObject();
				// The MAC serves as the grid row id.
				cellObject.put("id", device.getMac());
				cellObject.put("cell", getRow(device));
				cellArray.add(cellObject);
			}
			object.put("rows", cellArray);
		}
		return object;
	}
	/**
	 * Заполняем строки в таблице
	 * @param dev объек устройства
	 * @return JSON объект
	 */
	protected JSONObject getRow(Device dev) {
		JSONObject object = new JSONObject();
		// The keys here are the column names the grid reads from each cell object.
		object.put("last_session", TimeTools.dateToRuString(dev.getLastSession()));
		object.put("mac", dev.getMac());
		object.put("serial", dev.getSerial());
		object.put("product_type", dev.getProductType());
		object.put("ip", dev.getIp());
		object.put("group_name", dev.getGroupName());
		object.put("software_version", dev.getSoftwareVersion());
		object.put("statistic", getStatisticLink(dev));
		object.put("memory", getMemoryDataLink(dev));
		return object;
	}

	/**
	 * Получить ссылку на оперативную память устройства
	 * @param dev устройство
	 * @return {@link String} сформированная ссылка
	 */
	private String getMemoryDataLink(Device dev) {
		return String.format("<a href='./memoryDeviceData?mac=%s' target='_blank'>Оперативные данные</a>",
				QmsUTFCoder.encodeUTF(dev.getMac()));
	}

	/**
	 * Метод, возвращающий ссылку на статистику устройства
	 * @param device {@link Device} устройство
	 * @return {@link String} ссылка
	 */
	private String getStatisticLink(Device device) {
		// The link carries the current timeType, so the per-device page opens with the same time
		// range as the list.
		return String.format("<a href='./device?mac=%s&time_type=%s' target='_blank'>Статистика</a>",
				QmsUTFCoder.encodeUTF(device.getMac()), QmsUTFCoder.encodeUTF(timeType.toString()));
	}

	@Override
	protected void TemplateProcess(String tmpl_name, String tmpl,
			PrintWriter out) {
		// The template is written through unchanged.
		out.println(tmpl);
	}

	@Override
	protected void templateMethod(String readLine, PrintWriter out) {
		// The option whose value is the current timeType is marked selected.
		if (readLine.contains("\"" + timeType.toString() + "\"")) {
			readLine = readLine.replace("value=", "selected value=");
			out.println(readLine);
		}
		else if (readLine.contains("alarm_session_descr")){
			if(isAlarm){
				out.println(readLine);
			}
		}
		else if (readLine.contains("session_descr")){
			if(!isAlarm){
				out.println(readLine);
			}
		}		
		else {
			// Unmatched lines are written with print, not println, so they are joined without line
			// breaks.
			out.print(readLine);
		}
	}
}
