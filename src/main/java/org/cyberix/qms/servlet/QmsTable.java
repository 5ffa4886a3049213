/*
 * QmsTable serves a per-device counter value table. Request parameters are parsed into its fields
 * by setParamValue, which the inherited ParseParams calls. The HTML template is rendered through
 * templateMethod, and ShowResponse either writes the values as JSON or builds a CSV file and
 * redirects to it. Both output paths resolve the device by key, then its product id, then the
 * counter by name and protocol, trying in-memory data before storage lookups, and hand the
 * resulting ValueDBL to a ValueReaderToDevice. The fields are shared mutable state, so parameters
 * must be parsed before rendering or responding, and both rendering and ShowResponse may shorten
 * timeEnd.
 */
package org.cyberix.qms.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.engine.CounterStorage;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.ProductStorage;
import org.cyberix.qms.db.engine.ValueReader;
import org.cyberix.qms.db.engine.ValueReaderToDevice;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CPEItem;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;

public class QmsTable extends Statistic 
{
	// variables
	private Date timeStart;
	private Date timeEnd;
	private String counterName;
	private String key;
	private ProtocolType protocol;
	/**
	 * page and rows stay 0 unless the request supplies them; a SEARCH response rejects page below
	 * 1, while rows is passed on unchecked.
	 */
	private int page;
	private int rows;
	/**
	 * Sort order handed to the value reader; it starts as ASC and setParamValue has no parameter
	 * that changes it.
	 */
	private OrderType sord;
	/**
	 * Set by the mere presence of an alarm parameter; it marks the heading in red and is passed to
	 * the value reader.
	 */
	private boolean isAlarm;
	// application mode
	private int applyMode;
	// http servlet request
	private HttpServletRequest request;
	
	// constructors
	public QmsTable (int appMode) 
	{
		super();
		// Mode 0 is the only mode in which a heading, a CSV file name and a value reader are
		// produced.
		applyMode = appMode;
		sord = OrderType.ASC;
		isAlarm = false;
		protocol = null;
	}
	
	public QmsTable(int appMode, HttpServletRequest request)
	{
		this(appMode);
		// The request is used only by the CSV path, for logging the URI and building the redirect
		// target.
		this.request = request;
	}
	
	// methods
	protected void setParamValue(String name, String value) {
		
		// Unknown names are ignored, and a null or empty value leaves its field unchanged; alarm
		// is the one exception.
		if (name.equals("protocol")) {
			if (value != null && !value.isEmpty()) {
				// valueOf accepts only an exact ProtocolType constant name; any other text throws
				// IllegalArgumentException, which is not caught here.
				protocol = ProtocolType.valueOf(value);
				LogWriter.qms.debug("protocol = " + protocol.toString());
			}
		}
		else if (name.equals("page")) {
			if (value != null && !value.isEmpty()) {
				// Non-numeric text throws NumberFormatException straight out of this method.
				page = Integer.parseInt(value);
				LogWriter.qms.debug("page = " + page);
			}
		}
		else if (name.equals("rows")) {
			if (value != null && !value.isEmpty()) {
				rows = Integer.parseInt(value);
				LogWriter.qms.debug("rows = " + rows);
			}
		}
		else if (name.equals("timeStart")) {
			if (value != null && !value.isEmpty()) {
				try {
					// The value is UTF-decoded before parsing; on a ParseException only an error
					// is logged, and timeStart keeps its previous value, which ShowResponse later
					// checks for null.
					timeStart = TimeTools.getDateFromString(QmsUTFCoder.decodeUTF(value));
				} catch (ParseException e) {
					LogWriter.qms.error("incorrect date param: " + value);
				}
				LogWriter.qms.debug("timeStart = " + timeStart);
			}
		}
		else if (name.equals("timeEnd")) {
			if (value != null && !value.isEmpty()) {
				try {
					timeEnd = TimeTools.getDateFromString(QmsUTFCoder.decodeUTF(value));
				} catch (ParseException e) {
					LogWriter.qms.error("incorrect date param: " + value);
				}
				LogWriter.qms.debug("timeEnd = " + timeEnd);
			}
		}
		else if (name.equals("counterName")) {
			if (value != null && !value.isEmpty()) {
				counterName = QmsUTFCoder.decodeUTF(value);
				LogWriter.qms.debug("counterName = " + counterName);
			}
		}
		else if (name.compareTo("alarm") == 0) {
			// Only the parameter's presence matters, so even an empty alarm value switches the
			// flag on.
			isAlarm = true;
			LogWriter.qms.debug("alarm = true");
		}
		else if (name.equals("key")) {
			if (value != null && !value.isEmpty()) {
				// key is used both as the in-memory item identifier and, in the storage fallback
				// of getDevice, as a MAC address.
				key = QmsUTFCoder.decodeUTF(value);
				LogWriter.qms.debug("key = " + key);
			}
		}
	}

	
	protected void templateMethod(String tmpl, PrintWriter out) {			
		// Only the first matching marker in a line is handled: [mark] becomes the heading, %time1
		// and %time2 become formatted times, and any other line is printed unchanged.
		if (tmpl.contains("[mark]")) {
			// The [mark] line needs key, counterName and protocol, so ParseParams must run before
			// the template is shown.
			if (key == null || key.isEmpty()) {
				throw new IllegalArgumentException("Illegal argument key\t");
			}
			if (counterName == null || counterName.isEmpty()) {
				throw new IllegalArgumentException("Illegal argument counterName\t");
			}
			if (protocol == null) {
				throw new NullPointerException(String.format("Parameter '%s' is null\t", "protocol"));
			}
			String counterTitle = null;
			if (applyMode == 0) {
				try {
					// If the counter meaning cannot be resolved for any reason, the HTML-escaped
					// raw counter name is shown instead.
					counterTitle = getCounterMeaning(counterName, isAlarm);
				}
				catch (Exception ex) {
					counterTitle = StringEscapeUtils.escapeHtml4(counterName);
				}
				out.println("<div align='center'><h3>Данные по счетчику '" + counterTitle + "' для устройства '" + StringEscapeUtils.escapeHtml4(key) + "'</h3></div>");
			} 
		}
		else if (tmpl.contains("%time1")) {
			// A null start time replaces the placeholder with an empty string.
			out.println(timeStart == null ? tmpl.replace("%time1", "") : tmpl.replace("%time1", TimeTools.dateToRuString(timeStart)));	
		}
		else if (tmpl.contains("%time2")) {
			// This applies the same one-day cap as ShowResponse, so the page shows the clamped
			// end, and timeEnd stays changed afterwards. Example: a start at 10:00 and an end at
			// 12:00 two days later give a delta of 50 h, which is over 86,400,000 ms, so the end
			// becomes 10:00 on the next day.
			if (timeEnd != null && timeStart != null) {
				long delta = timeEnd.getTime() - timeStart.getTime();
				if (delta > 24 * 60 * 60 * 1000) {
					timeEnd = new Date(timeStart.getTime() + 24 * 60 * 60 * 1000);
				}
			}
			out.println(timeEnd == null ? tmpl.replace("%time2", "") : tmpl.replace("%time2", TimeTools.dateToRuString(timeEnd)));	
		} 
		else {
			out.println(tmpl);
		}
	}
	
	/**
	 * Finds the device type from the device's product name, then asks QmsCounters for the counter
	 * definition for that type and the parsed protocol; an alarm counter gets its meaning wrapped
	 * in red markup.
	 */
	private String getCounterMeaning(String counterName, boolean isAlarm) throws ServerCyberixException
	{
		Device device = getDevice();
		DeviceType deviceType = DeviceType.getTypeByProductName(device.getProductType());
		ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counterName, deviceType, protocol);
		String meaning = serverCounter.getCounterMeaning();
		if(isAlarm){
			meaning = "<font color='red'>" + meaning + "<sup>авар.</sup></font>";
		}
		return meaning;
	}
	
	public void ShowResponse(RequestVariable vtype, HttpServletResponse response) throws IOException, CyberixException 
	{
		// Every required field is checked before any output, and each missing one is reported as
		// BAD_PARAMETER.
		if (key == null) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "key"));
		}
		if (counterName == null) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "counterName"));
		}
		// A missing or unparsable time, or one earlier than the cutoff year from CalendarTools, is
		// rejected.
		if (timeStart == null || timeStart.before(CalendarTools.getYear(2012))) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "timeStart"));
		}
		if (timeEnd == null || timeEnd.before(CalendarTools.getYear(2012))) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "timeEnd"));
		}
		if (protocol == null) {
			throw new CyberixException(CyberixException.BAD_PARAMETER,
					String.format("Illegal parameter '%s'\t", "protocol"));
		}
		//в случае, если временной интервал больше суток, предлагаем 24 часовой интервал от timeStart
		long delta = timeEnd.getTime() - timeStart.getTime();
		// 24*60*60*1000 is 86,400,000, which fits in an int. An end before the start gives a
		// negative delta and is not adjusted.
		if (delta > 24 * 60 * 60 * 1000) {
			timeEnd = new Date(timeStart.getTime() + 24 * 60 * 60 * 1000);
		}
		if (vtype.equals(RequestVariable.GET_CSV)) {
			LogWriter.qms.info("Download csv-file ", request.getRequestURI());
			// The name is built from key and both times. A null name, which happens outside mode
			// 0, ends the download with only a log entry. So does a name that differs from its own
			// last path component, such as a key holding a path separator.
			String fileName = this.getNameToCsv();
			if (fileName == null) {
				LogWriter.qms.error("Error in getting name of file");
				return;
			}
			if (!fileName.equals(new File(fileName).getName())) {
				LogWriter.qms.error("Incorrect name of file: " + fileName);
				return;
			}
			LogWriter.qms.debug("Name of file = " + fileName);
			try {
				// Every .csv file directly under the module home folder is deleted before the new
				// one is written, so earlier exports do not pile up; a failed delete is only
				// logged.
				File folder = new File(Par.MODULE_HOME);
				if (folder.exists() && folder.isDirectory()) {
					File [] files = folder.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file != null && file.isFile() && file.getName().endsWith(".csv")) {
								if (!file.delete()) {
									LogWriter.qms.error("Error on deleting old csv files");
								}
							}
						}
					}					
				}
				ValueReader valueReader = getValueReader();
				if (valueReader == null) {
					LogWriter.qms.error("Unknown parameters");
					return;
				}
				// The file is written under the module home folder, and the client is redirected
				// to the same name under the context path; a false result turns into an exception.
				if (valueReader.createCsvFile(Par.MODULE_HOME + fileName)) {
					LogWriter.qms.debug("filePath = " + request.getContextPath() + File.separator + fileName);
					response.sendRedirect(request.getContextPath() + File.separator + fileName);
				}
				else {
					throw new ServerCyberixException("File is not created");
				}				
			}
			catch (Exception e) {
				// Any failure in this block, including the one thrown just above, is logged and
				// rewrapped as a ServerCyberixException that keeps the original message.
				LogWriter.qms.error(" Error ", e);
				throw new ServerCyberixException(e, e.getMessage());
			}
		}
		else if (vtype.equals(RequestVariable.SEARCH)) {
			if (page < 1) {
				throw new IllegalArgumentException("Illegal argument page\t");
			}
			try {
				PrintWriter out = Utils.getPrintWriter(response);
				ValueReader valueReader = getValueReader();
				out.println(valueReader.getValuesAsJSON());
				Utils.close(out);
			}
			catch(ParseException pe){
				// A ParseException from building the reader is logged and not rethrown.
				LogWriter.qms.error(pe.getMessage(), pe);
			}
		}		
	}

	/**
	 * Produces key_start_end.csv, with whitespace in the formatted times replaced by dashes;
	 * outside mode 0 it returns null.
	 */
	private String getNameToCsv() throws UnsupportedEncodingException {
		if (applyMode == 0) {
			String name = key;
			name = name + "_" + TimeTools.dateToRuString(timeStart).replaceAll("\\s", "-") + "_" + 
					TimeTools.dateToRuString(timeEnd).replaceAll("\\s", "-");
			return name+".csv";
		}
		return null;
	}
	
	private Device getDevice() throws ServerCyberixException 
	{
		Device device;
		try {
			// The in-memory CPE item is tried first; if it is absent, storage is queried with key
			// as the MAC address, and any response other than OK ends in NoSuchElementException.
			CPEItem cpeItem = MemoryDataSelector.getCPEItem(key);
			device = cpeItem.getDevice();
		}
		catch(NoSuchElementException ex)
		{
			device = new Device();
			device.setMac(key);
			// The same Device object that is passed to storage here is the one returned by this
			// method.
			ResponseObj responseObj = DeviceStorage.getInstance().getDeviceByMac(device);
			if(!responseObj.getCode().equals(ResponseCode.OK))
			{
				LogWriter.db.error(responseObj.getFullMessage());
				throw new NoSuchElementException("No such device: " + key);
			}
		}catch(UnknownHostException e){
			// An UnknownHostException from the in-memory lookup is reported as an illegal
			// argument.
			throw new IllegalArgumentException("Illegal argument ip in device");
		}
		return device;
	}
	
	private ValueDBL getValueDBl() throws ServerCyberixException
	{
		// The descriptor carries the interval plus the device and counter objects and their ids,
		// all of which the value reader uses.
		ValueDBL vdbl = new ValueDBL(timeStart, timeEnd);		
		
		Device device = getDevice(); 
		vdbl.setDevice(device);
		vdbl.setDevId(device.getId());
		
		Counter counter;
		try {
			// A product id below 1 means it is unresolved, so it is looked up by product type
			// name, first in memory and then in storage.
			if(device.getProductId() < 1)
			{
				try{
					device.setProductId(MemoryDataSelector.getProductId(device.getProductType()));
				}catch(NoSuchElementException ex)
				{
					Product product = new Product(device.getProductType());
					ResponseObj responseObj = ProductStorage.getProductByName(product);
					// Only an explicit ERROR code fails here, while getDevice fails on any code
					// other than OK.
					if(responseObj.getCode().equals(ResponseCode.ERROR)) {
						LogWriter.db.error(responseObj.getFullMessage());
						throw new NoSuchElementException("No such product: " + device.getProductType());
					}
					device.setProductId(product.getId());
				}
			}
			counter = MemoryDataSelector.getCounter(counterName, device.getProductId(),protocol);
		}catch(NoSuchElementException ex)
		{
			// The product lookup sits inside this try, so its 'No such product' exception is also
			// caught here and leads to a storage counter lookup with the unresolved product id.
			counter = new Counter();
			counter.setName(counterName);
			counter.setProductId(device.getProductId());
			counter.setProtocolType(protocol);
			ResponseObj responseObj = CounterStorage.getInstance().getCounter(counter);
			if(responseObj.getCode().equals(ResponseCode.ERROR)) {
				LogWriter.db.error(responseObj.getFullMessage());
				throw new NoSuchElementException("No such counter: " + counter.getName() + ", productId: " + counter.getProductId());
			}else{
				// A counter loaded from storage is added to memory, so the next request finds it
				// through MemoryDataSelector.
				MemoryDataUpdater.addCounter(counter);
			}
		}
		vdbl.setCounter(counter);
		vdbl.setCounterId(counter.getId());
		return vdbl;
	}
	
	private ValueReader getValueReader() throws ParseException, ServerCyberixException 
	{
		ValueDBL vdbl = getValueDBl();		
		ValueReader valueReader = null;
		// Outside mode 0 null is returned, even though the device and counter have already been
		// resolved.
		if (applyMode == 0) {
			valueReader = new ValueReaderToDevice(vdbl, page, rows, sord, isAlarm);
		}
		return valueReader;
	}
	
	
	protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
		// Block content between qms tags is printed verbatim, with no placeholder substitution.
		out.print(tmpl);		
	}
}
