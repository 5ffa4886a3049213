package org.cyberix.qms.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.graph.CastGraph;
import org.cyberix.qms.graph.DeviceGraph;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.cyberix.qms.tools.Utils;

/**
 * Класс для создания изображения графика
 *
 */
public class QmsGraph extends Statistic {

    /**
     * Holds the counterName request parameter after UTF decoding. It stays null until that
     * parameter arrives, and ShowResponse rejects a null or empty value.
     */
    private String counterName; //название cчетчика

    private String key; //мак-адрес устройства или адрес канала

    /**
     * 0 selects DeviceGraph and any positive value selects CastGraph. With a negative value no
     * graph is built and nothing is written to the stream.
     */
    private int type; //тип графика (0 - устройство, положительный - канал)

    /**
     * Both dates start as null. ShowResponse requires them to be set and not earlier than
     * JsonCons.LOWEST_VALID_DATE.
     */
    private Date dateFrom, dateTo; //период, за который надо отобразить гистограмму

    private ProtocolType protocolType; //протокол многоадресного вещания

    /**
     * Конструктор для создания графика
     *
     * @param type тип графика. 0 - устройство, положительный - канал
     */
    public QmsGraph(int type) {
        this.type = type;
        this.counterName = null;
        this.dateFrom = null;
        this.dateTo = null;
        this.protocolType = null;
    }

    /**
     * Метод, позволяющий взять все параметры из запроса пользоваетля, которые необходимы для
     * получения подходящего измежания
     *
     * @param paramName  имя параметра
     * @param paramValue значение параметра
     */
    @Override
    protected void setParamValue(String paramName, String paramValue) {
        if (paramName.equals("counterName") && paramValue != null) {
            counterName = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("counterName", '=', counterName));
        } else if (paramName.equals("timeStart") && paramValue != null) {
            // If parsing fails, the error is logged and dateFrom keeps its previous value. On a
            // fresh instance that is null, so ShowResponse rejects the request with code 101.
            try {
                dateFrom = TimeTools.getDateFromString(QmsUTFCoder.decodeUTF(paramValue));
            } catch (ParseException e) {
                LogWriter.qms.error("Incorrect data value: " + paramValue);
            }
            LogWriter.qms.debug(Convert.concatObj("timeStart", '=', dateFrom));
        } else if (paramName.equals("timeEnd") && paramValue != null && !paramValue.isEmpty()) {
            try {
                dateTo = TimeTools.getDateFromString(QmsUTFCoder.decodeUTF(paramValue));
            } catch (ParseException e) {
                LogWriter.qms.error("Incorrect data value: " + paramValue);
            }
            LogWriter.qms.debug(Convert.concatObj("timeEnd", '=', dateTo));
        } else if (paramName.equals("protocol") && paramValue != null) {
            // Enum.valueOf needs an exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException out of this method.
            protocolType = ProtocolType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("protocol", '=', protocolType));
        } else if (paramName.equals("key") && paramValue != null && !paramValue.isEmpty()) {
            key = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("key", '=', key));
        }
    }

    /**
     * Вставка в шаблон данных. Метод выдает шаблон без изменений.
     *
     * @param tmpl_name название шаблона
     * @param tmpl      код шаблона
     * @param out       поток вывода
     */
    @Override
    protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
        out.println(tmpl);
    }

    /**
     * Точка входа - отобразить пользователю запрашиваемую графическую сводку
     *
     * @param variable перечисляемая переменная, указывающая на тип запрашиваемых данных
     * @param response интерфейс для строения ответа
     * @throws IOException
     * @throws CyberixException
     */
    @Override
    public void ShowResponse(RequestVariable variable, HttpServletResponse response)
            throws IOException, CyberixException {
        // Parameters are checked before the request variable, so even a non-graph request fails
        // with code 101 when they are missing.
        if (dateFrom == null || dateFrom.before(JsonCons.LOWEST_VALID_DATE)) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "timeStart"));
        } else if (dateTo == null || dateTo.before(JsonCons.LOWEST_VALID_DATE)) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "timeEnd"));
        } else if (counterName == null || counterName.isEmpty()) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "counterName"));
        } else if (key == null || key.isEmpty()) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "key"));
        } else if (protocolType == null) {
            throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "protocol"));
        }

        // Only GET_GRAPH produces output. For any other variable nothing is written after
        // validation passes.
        if (variable.equals(RequestVariable.GET_GRAPH)) {
            OutputStream outputStream = response.getOutputStream();
            createGraph(outputStream);
        }
    }

    /**
     * Точка входа для создания графика
     *
     * @param outputStream поток вывода изображения
     * @throws IOException
     */
    private void createGraph(OutputStream outputStream) throws IOException {
        Graph graph = null;
        // IO and server errors are logged and not rethrown, so the client may get an empty or
        // partial image.
        try {
            if (type == 0) {
                graph = new DeviceGraph(key, counterName, this.protocolType);
            } else if (type > 0) {
                graph = new CastGraph(key, counterName);
            }
            printGraph(graph, outputStream);
        } catch (IOException ex) {
            LogWriter.qms.error(ex);
        } catch (ServerCyberixException e) {
            LogWriter.qms.error(e);
        } finally {
            // The stream is closed in every case, including when no graph was chosen or an error
            // occurred.
            Utils.close(outputStream);
        }
    }

    /**
     * вывод гистограммы
     *
     * @param graph        Объект гистограммы
     * @param outputStream поток вывода её изображения
     * @throws IOException
     * @throws ServerCyberixException
     */
    protected void printGraph(Graph graph, OutputStream outputStream) throws IOException, ServerCyberixException {
        // A null graph means the type was negative. Returning here leaves the response body empty.
        if (graph == null) {
            return;
        }
        graph.showGraph(outputStream, this.dateFrom, this.dateTo);
    }

    /**
     * Специфическая вставка данных из кода программного вкода.
     *
     * @param line код шаблона
     * @param out  поток вывода
     */
    @Override
    protected void templateMethod(String line, PrintWriter out) {
        // When timeStart was not given, the start defaults to two hours before now.
        if (line.contains("%date_from")) {
            if (dateFrom == null) {
                dateFrom = CalendarTools.getDateSeveralHoursAgo(2);
            }
            line = line.replace("%date_from", TimeTools.dateToRuString(dateFrom));
            out.println(line);
        } else if (line.contains("%date_To")) {
            if (dateTo == null) {
                dateTo = CalendarTools.getCurrentDate();
            }
            //если боле суток отображать нельзя
            if (TimeTools.getDiffInHours(dateFrom, dateTo) > 24) {
                // 86400000 ms is 24 h. For example, a start of 10:00 with an end two days later
                // becomes 10:00 the next day.
                dateTo = new Date(dateFrom.getTime() + 86400000);
            }
            line = line.replace("%date_To", TimeTools.dateToRuString(dateTo));
            out.println(line);
        } else {
            out.println(line);
        }
    }
}
