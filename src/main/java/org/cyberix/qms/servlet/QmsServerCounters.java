/*
 * Serves the server-counter screens: it lists counters as JSON, reads or changes the maximum
 * aggregation time, and changes one counter's aggregation and bounds. Request parameters come in
 * one at a time through setParamValue, which decodes each one and keeps it in an instance field.
 * ShowResponse then reads those fields to act on the requested variable, so for each request the
 * parameters must be set before ShowResponse runs. All counter data is read from and written to
 * the QmsCounters singleton, and each reply is sent as plain text.
 */
package org.cyberix.qms.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.servlet.common.AggregationType;
import org.cyberix.qms.servlet.common.CounterType;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.ServerCounter;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Обработчик запросов для просмотра и настройки серверных счетчиков.
 */
public class QmsServerCounters extends Statistic {

    /**
     * When null, SET_TIME only reports the current interval and does not change it.
     */
    private TimeType timeType;
    private String counterName;
    private AggregationType aggregationType;
    private DeviceType deviceType;
    private ProtocolType protocolType;
    /**
     * Both bounds stay null until "max" or "min" arrives, and only ERROR counters use them in
     * UPDATE.
     */
    private Double maxBound;
    private Double minBound;

    /** {@inheritDoc} */
    @Override
    protected void setParamValue(String paramName, String paramValue) throws CyberixException {
        // Each branch needs a non-null value, so a null value or an unmatched name leaves every
        // field as it was.
        if (paramName.equals("time_type") && paramValue != null) {
            timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("time_type", '=', timeType));
        } else if (paramName.equals("counterName") && paramValue != null) {
            counterName = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("counterName", '=', counterName));
        } else if (paramName.equals("aggregation") && paramValue != null) {
            aggregationType = AggregationType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("aggregation", '=', aggregationType));
        } else if (paramName.equals("device_type") && paramValue != null) {
            // A trailing "x" is cut off before decoding, so a value ending in x is matched to the
            // same DeviceType as the same value without it.
            if (paramValue.endsWith("x")) {
                paramValue = paramValue.substring(0, paramValue.length() - 1);
            }
            deviceType = DeviceType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("device_type", '=', deviceType));
        } else if (paramName.equals("protocol") && paramValue != null) {
            protocolType = ProtocolType.getProtocolByName(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("protocol", '=', protocolType));
        } else if (paramName.equals("max") && paramValue != null) {
            // The 8-character limit is checked on the raw parameter before decoding.
            if (paramValue.length() > 8) {
                throw new CyberixException(CyberixException.MESSAGE_ERROR_EXC,
                    "Слишком большое кол-во символов в поле 'Максимальная граница'. "
                    + "Максимальное кол-во символов - 8!");
            }
            // Text that will not parse is stored as NaN, not null, so UPDATE treats the bound as
            // given and passes NaN on to the counter.
            try {
                maxBound = Double.parseDouble(QmsUTFCoder.decodeUTF(paramValue));
            } catch (Exception ex) {
                maxBound = Double.NaN;
            }
            LogWriter.qms.debug(Convert.concatObj("max", '=', maxBound));
        } else if (paramName.equals("min") && paramValue != null) {
            if (paramValue.length() > 8) {
                throw new CyberixException(CyberixException.MESSAGE_ERROR_EXC,
                    "Слишком большое кол-во символов в поле 'Минимальная граница'. "
                    + "Максимальное кол-во символов - 8!");
            }
            try {
                minBound = Double.parseDouble(QmsUTFCoder.decodeUTF(paramValue));
            } catch (Exception ex) {
                minBound = Double.NaN;
            }
            LogWriter.qms.debug(Convert.concatObj("min", '=', minBound));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
        // Prints the template text unchanged, with no placeholder substitution.
        out.println(tmpl);
    }

    /** {@inheritDoc} */
    @Override
    public void ShowResponse(RequestVariable variable, HttpServletResponse response)
        throws IOException, CyberixException {
        String responseString = null;
        // Only AVAILABLE_COUNTERS, SET_TIME and UPDATE set responseString, so any other variable
        // ends in the "unknown request" error below.
        if (variable.equals(RequestVariable.AVAILABLE_COUNTERS)) {
            responseString = getServerCounters().toJSONString();
        } else if (variable.equals(RequestVariable.SET_TIME)) {
            // With no time_type, it replies with the TimeType that matches the currently stored
            // maximum aggregation time.
            if (timeType == null) {
                responseString = TimeType.getByMaxInterval(QmsCounters.getInstance().
                    getMaxAggregationTime()).toString();
            } else {
                // The reply is the message of the ResponseObj from QmsCounters, whether or not the
                // change succeeded.
                ResponseObj result = QmsCounters.getInstance().
                    setMaxAggregationTime(timeType.getMaxInterval());
                responseString = result.getMessage();
            }
        } else if (variable.equals(RequestVariable.UPDATE)) {
            // The checks run in this order, so the first missing or unusable field is the one
            // named in the BAD_PARAMETER error, which QmsServlet turns into status 400.
            if (counterName == null || counterName.isEmpty()) {
                throw new CyberixException(CyberixException.BAD_PARAMETER,
                    String.format("Illegal parameter '%s'\t", "counterName"));
            }
            if (protocolType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER,
                    String.format("Illegal parameter '%s'\t", "protocol"));
            }
            if (deviceType == null || deviceType.equals(DeviceType.UNKNOWN)) {
                throw new CyberixException(CyberixException.BAD_PARAMETER,
                    String.format("Illegal parameter '%s'\t", "device_type"));
            }
            if (aggregationType == null || aggregationType == AggregationType.UNKNOWN) {
                throw new CyberixException(CyberixException.BAD_PARAMETER,
                    String.format("Illegal parameter '%s'\t", "aggregation"));
            }
            // The counter is looked up by name, device and protocol only, because aggregation is
            // the value being changed.
            ServerCounter counter = QmsCounters.getInstance().
                getCounter(counterName, deviceType, protocolType);
            // Only ERROR counters carry bounds, so both min and max must be supplied for them and
            // must match along with the aggregation before the update is skipped.
            if (counter.getCounterType() == CounterType.ERROR) {
                if (minBound == null) {
                    throw new CyberixException(CyberixException.BAD_PARAMETER,
                        String.format("Illegal parameter '%s'\t", "min"));
                }
                if (maxBound == null) {
                    throw new CyberixException(CyberixException.BAD_PARAMETER,
                        String.format("Illegal parameter '%s'\t", "max"));
                }
                // Double.equals counts NaN as equal to NaN, so a stored NaN bound and a submitted
                // unparsable bound are treated as unchanged.
                if (counter.getAggregationType() == aggregationType
                    && counter.getMax().equals(maxBound) && counter.getMin().equals(minBound)) {
                    responseString = String.format("Параметры для счетчика %s не изменены!",
                        counter.getCounterMeaning());
                } else {
                    QmsCounters.getInstance().updateCounter(counter,
                        aggregationType, minBound, maxBound);
                    responseString = "Изменения применены";
                }
            } else {
                if (counter.getAggregationType() == aggregationType) {
                    responseString = String.format("Параметры для счетчика %s не изменены!",
                        counter.getCounterMeaning());
                } else {
                    // Non-error counters are updated with null bounds, so only their aggregation
                    // changes.
                    QmsCounters.getInstance().updateCounter(counter, aggregationType, null, null);
                    responseString = "Изменения применены";
                }
            }
        }
        // MESSAGE_ERROR_EXC is sent back by QmsServlet as status 417 with this text as the body.
        if (responseString == null) {
            throw new CyberixException(CyberixException.MESSAGE_ERROR_EXC,
                "Неизвестный запрос");
        }
        PrintWriter out = Utils.getPrintWriter(response);
        out.print(responseString);
        Utils.close(out);
    }

    /**
     * Queries QmsCounters once for each DeviceType, CounterType and ProtocolType combination. The
     * array therefore follows enum declaration order, with device outermost and protocol
     * innermost.
     */
    private JSONArray getServerCounters() {
        JSONArray array = new JSONArray();
        for (DeviceType deviceType : DeviceType.values()) {
            for (CounterType counterType : CounterType.values()) {
                for (ProtocolType protocolType : ProtocolType.values()) {
                    Collection<ServerCounter> statisticCounters = QmsCounters.getInstance().
                        getCountersOnParams(deviceType, protocolType, counterType);
                    array.addAll(getJSONFromCounters(statisticCounters));
                }
            }
        }
        return array;
    }

    /**
     * Turns each counter into one flat JSON object, and the key names are the ones the client
     * reads.
     */
    private JSONArray getJSONFromCounters(Collection<ServerCounter> counters) {
        JSONArray jsonArray = new JSONArray();
        for (ServerCounter counter : counters) {
            JSONObject object = new JSONObject();

            object.put("device_type", counter.getDeviceType().toString());
            object.put("aggregation", counter.getAggregationType().toString());
            object.put("counter", counter.getCounterName());
            object.put("counter_type", counter.getCounterType().toString());
            object.put("protocol", counter.getProtocolType().toString());
            object.put("meaning", counter.getCounterMeaning());
            object.put("editoptions", getEditOptions(counter.getCounterType()));
            object.put("counter_type_title", counter.getCounterType().getTitle());
            object.put("aggregation_title", counter.getAggregationType().getTitle());

            // Only ERROR counters get max and min, and a NaN bound is sent as the string "NaN".
            if (counter.getCounterType() == CounterType.ERROR) {
                object.put("max", counter.getMax().equals(Double.NaN) ? "NaN"
                    : counter.getMax());
                object.put("min", counter.getMin().equals(Double.NaN) ? "NaN"
                    : counter.getMin());
            }

            jsonArray.add(object);
        }
        return jsonArray;
    }

    /**
     * Builds "CONSTANT:title" pairs joined by ';' with no trailing ';', using each constant's
     * toString and title. ERROR counters offer MAX, SUM, AVG and NONE, STATISTIC counters offer
     * MAX, SUM, AVG and NO_SAVE, and any other type gets an empty string.
     */
    private String getEditOptions(CounterType counterType) {
        StringBuilder builder = new StringBuilder();
        if (counterType == CounterType.ERROR) {
            builder.append(AggregationType.MAX).
                append(':').append(AggregationType.MAX.getTitle()).append(';');
            builder.append(AggregationType.SUM).
                append(':').append(AggregationType.SUM.getTitle()).append(';');
            builder.append(AggregationType.AVG).
                append(':').append(AggregationType.AVG.getTitle()).append(';');
            builder.append(AggregationType.NONE).
                append(':').append(AggregationType.NONE.getTitle());
        } else if (counterType == CounterType.STATISTIC) {
            builder.append(AggregationType.MAX).
                append(':').append(AggregationType.MAX.getTitle()).append(';');
            builder.append(AggregationType.SUM).
                append(':').append(AggregationType.SUM.getTitle()).append(';');
            builder.append(AggregationType.AVG).
                append(':').append(AggregationType.AVG.getTitle()).append(';');
            builder.append(AggregationType.NO_SAVE).
                append(':').append(AggregationType.NO_SAVE.getTitle());
        }
        return builder.toString();
    }

    /** {@inheritDoc} */
    @Override
    protected void templateMethod(String readLine, PrintWriter out) {
        // Copies each template line to the output unchanged.
        out.println(readLine);
    }

    @Override
    public String toString() {
        return "QmsServerCounters{" + "timeType=" + timeType + ", counterName='" + counterName + '\''
            + ", aggregationType=" + aggregationType + ", deviceType=" + deviceType
            + ", protocolType=" + protocolType + ", maxBound=" + maxBound
            + ", minBound=" + minBound + '}';
    }
}
