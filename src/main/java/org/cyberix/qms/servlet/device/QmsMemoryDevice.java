/*
 * Serves the monitoring view of one device, picked by the "mac" request parameter that
 * setParamValue decodes and stores before ShowResponse runs. ShowResponse answers one of three
 * request kinds: a grid of the device's counters, a grid of eight device properties, or an
 * activity graph image for a recent time window. The counter grid is built in two passes over the
 * data held in memory. The first merges counters by name and protocol. The second swaps each raw
 * counter name for its display meaning, marked in red when it is in alarm. Both grids use the
 * page/total/records/rows JSON layout.
 */
package org.cyberix.qms.servlet.device;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.graph.MemoryActivityGraph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CPECastData;
import org.cyberix.qms.service.CPECounterData;
import org.cyberix.qms.service.CPEData;
import org.cyberix.qms.service.CPEItem;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QmsMemoryDevice extends Statistic {
    /**
     * Stays null while the request has no "mac" parameter or an empty one, and ShowResponse then
     * rejects the request.
     */
    private String mac;

    @Override
    protected void setParamValue(String paramName, String paramValue) {
        // Any other parameter name is ignored, and the value is decoded with QmsUTFCoder before it
        // is stored, so all later lookups use the decoded MAC.
        if (paramName.equals("mac") && (null != paramValue && !paramValue.isEmpty())) {
            mac = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("mac", '=', mac));
        }
    }

    @Override
    protected void TemplateProcess(final String tmpl_name, final String tmpl, final PrintWriter out) {
        // Templates are written through unchanged, with no substitution.
        out.println(tmpl);
    }

    @Override
    public void ShowResponse(final RequestVariable variable, final HttpServletResponse response) throws IOException, CyberixException {
        // This check comes before any dispatch, so none of the three request kinds can run without
        // a device MAC.
        if (null == mac) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "mac"));
        }
        // A request variable that matches none of the three branches writes nothing to the
        // response.
        if (variable.equals(RequestVariable.AVAILABLE_COUNTERS)) {
            final PrintWriter out = Utils.getPrintWriter(response);
            out.println(getMemoryCounters().toJSONString());
            Utils.close(out);
        } else if (variable.equals(RequestVariable.SEARCH)) {
            final CPEItem item = initializeDevice();
            final PrintWriter out = Utils.getPrintWriter(response);
            out.println(getMemoryDeviceInfo(item).toJSONString());
            Utils.close(out);
        } else if (variable.equals(RequestVariable.DEVICE_ACTIVITY_GRAPH)) {
            final Graph graph = new MemoryActivityGraph(mac);
            final OutputStream outputStream = Utils.getOutputStream(response);
            // The graph covers the span from Par.MEMORY_SAVE_TIME milliseconds before the current
            // date up to the current date, read in a second call.
            graph.showGraph(outputStream, new Date(CalendarTools.getCurrentDate().getTime() - Par.MEMORY_SAVE_TIME), CalendarTools.getCurrentDate());
            Utils.close(outputStream);
        }
    }

    /**
     * The grid is always reported as one page, and its record count equals the number of merged
     * counter rows.
     */
    private JSONObject getMemoryCounters() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("page", 1);
        jsonObject.put("total", 1);
        final JSONArray counters = new JSONArray();
        // Any exception, such as a device not found in memory or an unknown protocol, is only
        // logged at debug level. The grid is still returned with the rows built so far, so a
        // failure in the second pass can leave some rows with the raw name and the "alarm" key.
        try {
            final Product product = MemoryDataSelector.getCPEItem(mac).getProduct();
            final ArrayList<CPEData> data = MemoryDataSelector.getDeviceData(mac);
            DeviceType deviceType = DeviceType.getTypeByProductName(product.getName());
            // Counter rows are keyed by counter name plus protocol name, and each key is found by
            // a linear scan of the rows. For example, counter "X" seen under the same protocol in
            // two casts yields one row, while under two protocols it yields two rows.
            for (CPEData cpe : data) {
                for (int i = 0; i < cpe.getDataSize(); i++) {
                    CPECastData castData = cpe.get(i);
                    String subSystem = ProtocolType.getProtocolByCode(castData.getProtocolCode()).toString();
                    for (CPECounterData counterData: castData.getCounterData()) {
                        boolean containsCounter = false;
                        for (Object object : counters) {
                            JSONObject counter = (JSONObject)object;
                            if (counter.get("counter").equals(counterData.getCounterName()) && counter.get("protocol").equals(subSystem)) {
                                // For a repeated key only the alarm flag is merged; the name,
                                // protocol and statistic link stay as first built.
                                reValidateCounterJson(counterData, counter);
                                containsCounter = true;
                                break;
                            }
                        }
                        if (!containsCounter) {
                            counters.add(getCounterJson(counterData, subSystem));
                        }
                    }
                }
            }
            // Renaming runs only after every occurrence has been merged, so the alarm flag used
            // here reflects all casts of all data records.
            for (Object object : counters) {
                JSONObject counter = (JSONObject) object;
                ProtocolType protocolType = ProtocolType.getProtocolByName((String)counter.get("protocol"));
                // The flag is held as the string "true" or "false", so it is compared as a string
                // rather than as a boolean.
                boolean alarm = counter.get("alarm").equals("true");
                String counterMeaning = getCounterMeaning((String) counter.get("counter"), deviceType, protocolType, alarm);
                // The "alarm" key is dropped before output, and "counter" is rewritten to hold the
                // display meaning in place of the raw name.
                counter.remove("alarm");
                counter.remove("counter");
                counter.put("counter", counterMeaning);
            }
        }
        catch (Exception ex) {
            LogWriter.l.debug(ex.getMessage());
        }
        jsonObject.put("records", counters.size());
        jsonObject.put("rows", counters);
        return jsonObject;
    }

    // Once a counter is marked as alarm, it stays so
    private void reValidateCounterJson(CPECounterData counterData, JSONObject counterObject) {
        // Only a row still at "false" is overwritten, with the current flag. For example, the
        // sequence false, true, false ends at "true".
        if (!counterObject.get("alarm").equals("true")) {
            counterObject.remove("alarm");
            counterObject.put("alarm", counterData.isAlarm() ? "true" : "false");
        }
    }

    /**
     * The statistic link is built here from the raw counter name, because the name is replaced by
     * its meaning later in getMemoryCounters.
     */
    private JSONObject getCounterJson(CPECounterData counterData, String protocolName) {
        JSONObject counter = new JSONObject();
        counter.put("counter", counterData.getCounterName());
        counter.put("protocol", protocolName);
        counter.put("alarm", counterData.isAlarm() ? "true" : "false");
        counter.put("statistic", getCounterDataLink(counterData.getCounterName(), protocolName));
        return counter;
    }

    /**
     * The record count is fixed at 8 to match the loop below, and every row gets id 0.
     */
    private JSONObject getMemoryDeviceInfo(final CPEItem device) {
        final JSONObject object = new JSONObject();
        object.put("page", 1);
        object.put("total", 1);
        object.put("records", 8);
        final JSONArray cellArray = new JSONArray();
        // The bound must match cases 0 to 7 of getDeviceParam; any other index would return a pair
        // of nulls.
        for (int i = 0; i < 8; i++) {
            final JSONObject cellObject = new JSONObject();
            final JSONObject rowObject = new JSONObject();
            final String[] param = getDeviceParam(i, device);
            rowObject.put("param", param[0]);
            rowObject.put("value", param[1]);
            cellObject.put("id", 0);
            cellObject.put("cell", rowObject);
            cellArray.add(cellObject);
        }
        object.put("rows", cellArray);
        return object;
    }

    /**
     * Returns a label and value pair for one row index. When the item is null, because
     * initializeDevice found no device, each row shows placeholder text instead of the value.
     */
    private String[] getDeviceParam(final int i, final CPEItem item) {
        String[] param = new String[2];
        switch (i) {
            case 0:
                param[0] = "Тип продукта";
                param[1] = item == null ? "Неизвестен" : item.getDeviceType();
                break;
            case 1:
                param[0] = "Последнее обновление";
                param[1] = item == null ? "Неизвестено" : TimeTools.dateToRuString(new Date(item.getLastSession()));
                break;
            case 2:
                param[0] = "Последний аварийный пакет";
                // The nested conditional checks for a null item first. An alarm time is then
                // formatted only when it is later than JsonCons.LOWEST_VALID_DATE, and "--" is
                // shown otherwise.
                param[1] = item == null ? "Неизвестен" : item.getLastAlarmSession() > JsonCons.LOWEST_VALID_DATE.getTime()
                        ? TimeTools.dateToRuString(new Date(item.getLastAlarmSession())) : "--";
                break;
            case 3:
                param[0] = "MAC - адрес";
                param[1] = item == null ? "Неизвестен" : item.getDeviceMac();
                break;
            case 4:
                param[0] = "Серийный номер";
                param[1] = item == null ? "Неизвестен" : item.getDeviceSerial();
                break;
            case 5:
                param[0] = "IP - адрес";
                // A failed IP conversion is logged, and only this row gets fallback text, so the
                // rest of the response is still produced.
                try {
                    param[1] = item == null ? "Неизвестен" : Convert.ipToString(item.getDeviceIp());
                } catch (UnknownHostException e) {
                    LogWriter.l.error(e.getMessage(), e);
                    param[1] = "Некорректный ip";
                }
                break;
            case 6:
                param[0] = "Группа";
                try {
                    // The group is looked up in memory by the device's group id, and any failure
                    // there is confined to this row.
                    param[1] = item == null ? "Неизвестен" : MemoryDataSelector.getGroup(item.getGroupId()).getName();
                }catch (Exception ex) {
                    LogWriter.l.error(ex.getMessage(), ex);
                    param[1] = "Некорректная группа";
                }
                break;
            case 7:
                param[0] = "Версия ПО";
                param[1] = item == null ? "Неизвестен" : item.getSoftwareVersion();
                break;
        }
        return param;
    }

    private String getCounterDataLink(String counterName, final String protocolName) {
        // Only the MAC is encoded with QmsUTFCoder; the counter name and protocol name are
        // inserted into the query as they are.
        return String.format("<a href=%s>%s</a>",
                Convert.concatObj('.', "/memoryCounterData", '?', "mac", '=', QmsUTFCoder.encodeUTF(mac), '&', "counterName", '=', counterName, '&', "protocol", '=', protocolName)
                , "Данные по счетчику");
    }

    private String getCounterMeaning(final String counterName, final DeviceType deviceType, final ProtocolType protocol, final boolean alarm) {
        // The meaning is looked up by counter name, device type and protocol. An alarm wraps it in
        // red font with a superscript marker added after the text.
        ServerCounter serverCounter = QmsCounters.getInstance().getCounter(counterName, deviceType, protocol);
        String counterMeaning = serverCounter.getCounterMeaning();
        return alarm ? String.format("<font color='%s'>%s</font>", "red", Convert.concatObj(counterMeaning, String.format("<sup>%s</sup>", "авар."))) : counterMeaning;
    }

    @Override
    protected void templateMethod(String readLine, PrintWriter out) {
        // Each template line is echoed without change.
        out.println(readLine);
    }

    /**
     * Returns null when the in-memory lookup throws, which makes getDeviceParam fill every row
     * with placeholder text.
     */
    private CPEItem initializeDevice() {
        CPEItem cpeItem;
        try {
            cpeItem = MemoryDataSelector.getCPEItem(mac);
        } catch (Exception ex) {
            LogWriter.qms.debug(ex.getMessage());
            cpeItem = null;
        }
        return cpeItem;
    }
}
