/*
 * Serves one device's in-memory statistics for a single counter and protocol, either as JSON table
 * rows or as a graph image covering the memory retention window, and fills the data header in the
 * page template. setParamValue collects the device key, counter name, sort order and protocol from
 * the request. ShowResponse refuses to answer unless key, counter name and protocol are all set,
 * then dispatches on the request variable. Table rows come from MemoryDataSelector's records for
 * the device, walked forward or backward, with each record expanded into one row per entry of the
 * requested protocol.
 */
package org.cyberix.qms.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.graph.MemoryDeviceGraph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CPECastData;
import org.cyberix.qms.service.CPEData;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Формирование данных для динамически формируемой таблицы
 *
 */
public class QmsMemoryCounter extends Statistic {
    /**
     * Used both as the MemoryDataSelector lookup key and, after HTML escaping, in the page header.
     */
    private String key; //мак-адрес устройства
    private String counterName; //название счетчика
    /**
     * Defaults to ascending; any value other than ASC makes getTableData walk the records in
     * reverse.
     */
    private OrderType sord = OrderType.ASC;
    private ProtocolType protocolType; //протокол многоадресного вещания

    /**
     * Empty or null values are ignored, so a field keeps its default or earlier value; an
     * unrecognised sord or protocol name makes Enum.valueOf throw IllegalArgumentException.
     */
    @Override
    protected void setParamValue(String paramName, String paramValue) {
        if (paramName.equals("mac") && paramValue != null && !paramValue.isEmpty()) {
            key = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("mac", '=', key));
        } else if(paramName.equals("counterName") && paramValue != null && !paramValue.isEmpty()){
            counterName = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("counterName", '=', counterName));
        } else if (paramName.equals("sord") && paramValue != null && !paramValue.isEmpty()) {
            // Upper-casing lets "desc" from the request map to DESC.
            sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
            LogWriter.qms.debug(Convert.concatObj("sord", '=', sord));
        } else if (paramName.equals("protocol") && paramValue != null && !paramValue.isEmpty()) {
            protocolType = ProtocolType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
            LogWriter.qms.debug(Convert.concatObj("protocol", '=', protocolType));
        }
    }

    /**
     * Вставка в шаблон данных. Метод выдает шаблон без изменений.
     * @param tmpl_name название шаблона
     * @param tmpl      код шаблона
     * @param out       поток вывода
     */
    @Override
    protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
        out.println(tmpl);
    }

    /**
     * Точка входа - отобразить пользователю запрашиваемые данные из оперативки
     *
     * @param variable перечисляемая переменная, указывающая на тип запрашиваемых данных
     * @param response интерфейс для строения ответа
     * @throws IOException
     */
    @Override
    public void ShowResponse(RequestVariable variable, HttpServletResponse response)
            throws IOException, CyberixException {
        // Checked before any output is opened, so a missing parameter ends in a CyberixException
        // instead of a partial response.
        if(key == null){
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "mac"));
        }
        if(counterName == null){
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "counterName"));
        }
        if(protocolType == null){
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "protocol"));
        }
        // Request variables other than these two produce no body.
        if(variable.equals(RequestVariable.GET_TABLE_DATA)){
            PrintWriter out = Utils.getPrintWriter(response);
            out.println(getTableData().toJSONString());
            Utils.close(out);
        } else if (variable.equals(RequestVariable.GET_GRAPH)){
            OutputStream out = Utils.getOutputStream(response);
            Graph graph = new MemoryDeviceGraph(key, counterName, protocolType);
            // The window runs from now minus Par.MEMORY_SAVE_TIME milliseconds to now; for example
            // a value of 3600000 shows the last hour. The two getCurrentDate calls are separate,
            // so the end can be slightly later than the start's base.
            graph.showGraph(out, new Date(CalendarTools.getCurrentDate().getTime() - Par.MEMORY_SAVE_TIME),
                    CalendarTools.getCurrentDate());
            Utils.close(out);
        }
    }


    /**
     * Конструирование тела таблицы по оперативным данным
     *
     * @return объект данных таблицы
     */
    private JSONArray getTableData() {
        // Any exception below is caught and logged, so the caller receives the rows built so far,
        // possibly none.
        final JSONArray jsonArray = new JSONArray();
        try {
            ArrayList<CPEData> deviceData = MemoryDataSelector.getDeviceData(key);
            if (sord.equals(OrderType.ASC)) {
                for (CPEData cpeData : deviceData) {
                    // Formatted once per record and shared by all rows that record yields.
                    String serverTime = TimeTools.dateToRuString(new Date(cpeData.getServerTime()));
                    JSONArray currentArray = getDataFromCpeData(cpeData, serverTime);
                    jsonArray.addAll(currentArray);
                }
            } else {
                // Walks the list from its last index down to 0 for descending order.
                for (int i = deviceData.size() - 1; i > -1; i--) {
                    CPEData cpeData = deviceData.get(i);
                    String serverTime = TimeTools.dateToRuString(new Date(cpeData.getServerTime()));
                    JSONArray currentArray = getDataFromCpeData(cpeData, serverTime);
                    jsonArray.addAll(currentArray);
                }
            }
        } catch (Exception ex) {
            LogWriter.l.error(ex.getMessage());
        }
        return jsonArray;
    }

    /**
     * Получение данных из счетчика
     * @param cpeData инвормация о статистических данных
     * @param serverTime время сервера для строк таблицы
     * @return строки таблицы по выбранному протоколу
     */
    private JSONArray getDataFromCpeData(CPEData cpeData, String serverTime){
        JSONArray jsonArray = new JSONArray();
        // Each cast entry whose protocol code equals the requested protocol yields one row;
        // entries of other protocols are skipped.
        for (int i = 0; i < cpeData.getDataSize(); ++i) {
            CPECastData dataCurrent = cpeData.get(i);
            if (dataCurrent.getProtocolCode() == protocolType.getCode()) {
                JSONObject object = new JSONObject();
                object.put("server_time", serverTime);
                Date timeStart = new Date(dataCurrent.getTimeStart());
                Date timeEnd = new Date(dataCurrent.getTimeEnd());
                //период
                String period = Convert.concatObj(TimeTools.dateToRuString(timeStart), ' ', '-', ' ',
                        TimeTools.dateToRuString(timeEnd));
                // The period is coloured red when either bound is before LOWEST_VALID_DATE or the
                // span exceeds JsonCons.MAX_MINUTES.
                period = (timeStart.before(JsonCons.LOWEST_VALID_DATE) || timeEnd.before(JsonCons.LOWEST_VALID_DATE) ||
                        (TimeTools.getDiffInMinutes(timeStart, timeEnd) > JsonCons.MAX_MINUTES)) ?
                        String.format("<font color='%s'>%s</font>", "red", period) : period;
                object.put("period", period);
                // Any failure in the cast lookup falls back to the raw URL, including a null from
                // getCast, which makes getShortName throw.
                try {//канал
                    Cast cast = MemoryDataSelector.getCast(dataCurrent.getCastUrl());
                    // The short name is preferred; the URL is used when the cast has no short
                    // name.
                    String castName = cast.getShortName() == null ? dataCurrent.getCastUrl() : cast.getShortName();
                    object.put("cast", Convert.concatObj(castName, ',', ' ', "channel", ':', ' ', dataCurrent.getChannel()));
                } catch (Exception ex){
                    object.put("cast", Convert.concatObj(dataCurrent.getCastUrl(), ',', ' ', "channel", ':', ' ',
                            dataCurrent.getChannel()));
                }
                String value = String.valueOf(dataCurrent.getCounterData(counterName));
                // Alarmed readings are shown in red with a superscript marker after the value.
                value = dataCurrent.isAlarm(counterName) ?
                        String.format("<font color='%s'>%s</font>", "red",
                                Convert.concatObj(value, String.format("<sup>%s</sup>", "авар."))) : value;
                object.put("value", value);
                jsonArray.add(object);
            }
        }
        return jsonArray;
    }

    /**
     * Специфическая вставка данных из кода программного вкода.
     * @param line код шаблона
     * @param out  поток вывода
     */
    @Override
    protected void templateMethod(String line, PrintWriter out) {
        // getCPEItem and getCounter must both find a match, or a NullPointerException escapes this
        // method. The key comes from the request and is escaped, while the counter meaning is
        // inserted unescaped.
        if(line.contains("%dataHeader")){
            Product product = MemoryDataSelector.getCPEItem(key).getProduct();
            DeviceType deviceType = DeviceType.getTypeByProductName(product.getName());
            String headerValue = String.format("Оперативные данные для устройства %s по счетчику '%s'", escapeHtml(key),
                    QmsCounters.getInstance().getCounter(counterName, deviceType, protocolType).getCounterMeaning());
            out.println(line.replace("%dataHeader", headerValue));
        } else {
            out.println(line);
        }
    }

    /**
     * Экранирование специальных символов HTML в тексте
     * @param text исходный текст
     * @return текст для вставки в HTML
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
