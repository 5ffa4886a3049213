package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.servlet.QmsCounters;
import org.cyberix.qms.servlet.common.DeviceType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.tools.TimeTools;

/**
 * Содержит информацию о значении для заданного счетчика.
 *
 */

public class ValueDBL implements Serializable, Comparable {

    private long devId;

    private long castId;

    private long counterId;

    private int channel;

    private int subsystem;

    private Date timeStart;

    private Date timeEnd;

    private Date serverTime;

    private Double value;

    private Device device;

    private Cast cast;

    private ProtocolType protocol;

    private Counter counter;

    // Конструктор с заданным протоколом и интервалом времени;
    // остальные поля инициализируются значениями по умолчанию.
    public ValueDBL(ProtocolType type, Date ts, Date te) {

        // The protocol must not be null here: getCode() is called on it without a check, unlike in
        // setProtocolType.
        protocol = type;

        // Установим значение подсистемы
        subsystem = protocol.getCode();

        // Установим значения переданных полей
        timeStart = ts;
        timeEnd = te;

        // Проинициализируем поля значениями по умолчанию
        counterId = -1;
        castId = -1;
        devId = -1;
        channel = 0;
        // A null value is printed as "NaN" by getValueAsTag and getValue.
        value = null;
        device = null;
        cast = null;
        counter = null;
    }

    // Синоним для конструктора выше для случая, когда протокол
    // не задан
    public ValueDBL(Date ts, Date te) {
        this(ProtocolType.UNKNOWN, ts, te);
    }

    // Конструктор без параметров: протокол не задан,
    // интервал времени не задан
    public ValueDBL() {
        this(ProtocolType.UNKNOWN, null, null);
    }

    /**
     * Установка счетчика.
     * @param cntr счетчик
     */
    public void setCounter(Counter cntr) {
        counter = cntr;
    }

    /**
     * Получение счетчика.
     */
    public Counter getCounter() {
        return counter;
    }

    public void setServerTime(Date servTime) {
        serverTime = servTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    /**
     * With a null protocol the subsystem keeps its previous code rather than being cleared.
     */
    public void setProtocolType(ProtocolType type) {
        protocol = type;
        if (protocol != null) {
            subsystem = protocol.getCode();
        }
    }

    public ProtocolType getProtocolType() {
        return protocol;
    }

    public void setCast(Cast cast) {
        this.cast = cast;
    }

    public void setDevice(Device dev) {
        device = dev;
    }

    public Cast getCast() {
        return cast;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Установить новое значение castId.
     * @param castId новое значение поля castId
     */
    public void setCastId(long castId) {
        this.castId = castId;
    }

    /**
     * Установить новое значение channel.
     * @param channel новое значение поля channel
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Установить новое значение counterId.
     * @param counterId новое значение поля counterId
     */
    public void setCounterId(long counterId) {
        this.counterId = counterId;
    }

    /**
     * Установить новое значение devId.
     * @param devId новое значение поля devId
     */
    public void setDevId(long devId) {
        this.devId = devId;
    }

    /**
     * Установить новое значение subsystem.
     * @param subsystem новое значение поля subsystem
     */
    public void setSubsystem(int subsystem) {
        this.subsystem = subsystem;
    }

    /**
     * Установить новое значение поля timeEnd.
     * @param timeEnd новое значение
     */
    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * Установить новое значение поля timeStart.
     * @param timeStart новое значение
     */
    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    /**
     * Установить новое значение поля value.
     * @param value новое значение
     */
    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * Получить значение поля timeEnd.
     * return значение поля timeEnd
     */
    public Date getTimeEnd() {
        return timeEnd;
    }

    /**
     * Получить значение поля timeStart.
     * return значение поля timeStart
     */
    public Date getTimeStart() {
        return timeStart;
    }

    /**
     * Получить значение поля value.
     * return значение поля value
     */
    public Double getValue() {
        return value;
    }

    /**
     * Получить значение поля channel.
     * return значение поля channel
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Получить значение поля castId.
     * return значение поля castId
     */
    public long getCastId() {
        return castId;
    }

    /**
     * Получить значение поля counterId.
     * return значение поля counterId
     */
    public long getCounterId() {
        return counterId;
    }

    /**
     * Получить значение поля devId.
     * return значение поля devId
     */
    public long getDevId() {
        return devId;
    }

    /**
     * Получить значение поля subsystem.
     * return значение поля subsystem
     */
    public int getSubsystem() {
        return subsystem;
    }

    /**
     * Builds a table header cell with the counter meaning, optionally wrapped in a link to the
     * graph page. A null counter yields a placeholder cell, and a value without a device the
     * counter's name in place of its meaning.
     */
    public String getCounterNameAsTag(boolean alarm, boolean href) {

        if (counter == null) {
            return "<th>null</th>";
        }

        StringBuilder tag;

        tag = new StringBuilder("<th");
        // With a link, the red colour goes on the anchor instead of the cell, so it is set in one
        // place only.
        if (alarm && !href) {
            tag.append(" style='color: red'");
        }
        tag.append(">");

        if (href) {
            tag.append("<a ");

            if (alarm) {
                tag.append("style='color: red' ");
            }

            // Нужно ли устройство или канал
            if (devId > 0) {
                tag.append("href=../device/graph?");
                tag.append("counterName=").append(counter.getName());
                tag.append("&key=").append(device.getMac());
                if (alarm) {
                    tag.append("&alarm=true");
                }
            } else if (castId > 0) {
                tag.append("href=../graph?");
                tag.append("Name=").append(counter.getName());
                tag.append("&subsystem=").append(subsystem);
                tag.append("&ID=").append(castId);
                tag.append("&TypeID=cast");
            }

            // Both bounds are converted to the Russian date format and encoded in one call;
            // dates[0] is the start and dates[1] the end.
            String[] dates = QmsUTFCoder.encodeUTF(
                    TimeTools.dateToRuString(timeStart),
                    TimeTools.dateToRuString(timeEnd));
            tag.append("&timeStart=").append(dates[0]);
            tag.append("&timeEnd=").append(dates[1]);

            tag.append(">");
        }
        // The meaning is looked up by counter name, device type and protocol. A channel's value has
        // no device and so no type: its cell shows the counter's name, as the device table does for
        // a counter without a meaning.
        if (device == null) {
            tag.append(counter.getName());
        } else {
            DeviceType deviceType =
                    DeviceType.getTypeByProductName(device.getProductType());
            tag.append(QmsCounters.getInstance().
                    getCounter(counter.getName(),
                    deviceType, counter.getProtocolType()).getCounterMeaning());
        }
        if (href) {
            tag.append("</a>");
        }

        tag.append("</th>");
        return tag.toString();
    }

    /**
     * Formats the value as a table data cell. The counter must be set, since there is no null
     * check here. A LONG counter truncates the value, so 3.9 prints as "3". A DOUBLE counter keeps
     * two decimals in the default locale, so 3.14159 prints as "3.14" or "3,14". Any other type
     * prints "UNKNOWN".
     */
    public String getValueAsTag(boolean alarm) {

        StringBuilder tag;

        tag = new StringBuilder("<td");
        if (alarm) {
            tag.append(" style='color: red'");
        }

        String valueString;
        if (counter.getValueType().equals(ValueType.LONG)) {
            valueString = value != null
                    ? String.valueOf(value.longValue())
                    : "NaN";
        } else if (counter.getValueType().equals(ValueType.DOUBLE)) {
            valueString = value != null
                    ? String.format("%.2f", value)
                    : "NaN";
        } else {
            valueString = "UNKNOWN";
        }

        tag.append(">").append(valueString).append("</td>");
        return tag.toString();
    }

    /**
     * Same formatting rules as getValueAsTag, wrapped in a font tag instead of a table cell.
     */
    public String getValue(boolean alarm) {
        StringBuilder tag = new StringBuilder("<font");
        if (alarm) {
            tag.append(" color='red'");
        }

        String valueString;
        if (counter.getValueType().equals(ValueType.LONG)) {
            valueString = value != null
                    ? String.valueOf(value.longValue())
                    : "NaN";
        } else if (counter.getValueType().equals(ValueType.DOUBLE)) {
            valueString = value != null
                    ? String.format("%.2f", value)
                    : "NaN";
        } else {
            valueString = "UNKNOWN";
        }

        tag.append(">").append(valueString).append("</font>");
        return tag.toString();
    }

    /**
     * Orders by counterId alone. Two values of one counter with different times or devices compare
     * as 0, so a sorted set keeps only one of them. An argument of another class throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        ValueDBL compareWith = (ValueDBL) o;

        // Explicit comparisons avoid the sign flip that subtracting large long ids and narrowing
        // to int could cause.
        if (this.counterId > compareWith.counterId) {
            return 1;
        }
        if (this.counterId < compareWith.counterId) {
            return -1;
        }

        return 0;
    }

}
