/*
 * Holds one server counter's name and meaning, its device, counter, protocol, value and
 * aggregation types, and its minimum, average and maximum readings. The constructor requires a
 * name and a meaning, sets every type to UNKNOWN and every reading to NaN, so a new object reads
 * as unset until the setters fill it in. toString prints all fields as a bracketed, tab-indented
 * block for logs.
 */
package org.cyberix.qms.servlet.common;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;

public class ServerCounter {

    protected String counterName;
    protected String counterMeaning;

    protected ValueType valueType;
    protected DeviceType deviceType;
    protected CounterType counterType;
    protected ProtocolType protocolType;
    protected AggregationType aggregationType;

    /**
     * Boxed so the setters can accept null. A reading that was never set stays NaN, and NaN never
     * equals itself as a primitive, so test it with Double.isNaN rather than ==.
     */
    protected Double min, avg, max;

    /**
     * A null or empty name or meaning throws IllegalArgumentException before any field is set, so
     * every instance has both.
     */
    public ServerCounter(String counterName, String counterMeaning) {
        if (counterName == null || counterName.isEmpty()) {
            throw new IllegalArgumentException("Illegal counter name\t");
        }

        if (counterMeaning == null || counterMeaning.isEmpty()) {
            throw new IllegalArgumentException("Illegal counter meaning\t");
        }

        this.counterName = counterName;
        this.counterMeaning = counterMeaning;

        this.valueType = ValueType.UNKNOWN;

        this.min = this.max = this.avg = Double.NaN;

        this.deviceType = DeviceType.UNKNOWN;
        this.counterType = CounterType.UNKNOWN;
        this.protocolType = ProtocolType.UNKNOWN;
        this.aggregationType = AggregationType.UNKNOWN;
    }

    /**
     * The type setters store their argument as given, null included, so a caller can replace an
     * UNKNOWN default with null.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setAggregationType(AggregationType agrType) {
        this.aggregationType = agrType;
    }

    public AggregationType getAggregationType() {
        return aggregationType;
    }

    public void setCounterType(CounterType counterType) {
        this.counterType = counterType;
    }

    public CounterType getCounterType() {
        return counterType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * A null value is ignored and the previous reading is kept, which starts as NaN. For example,
     * setAvg(2.5) followed by setAvg(null) leaves 2.5.
     */
    public void setAvg(Double val) {
        if (val != null) {
            avg = val;
        }
    }

    public Double getAvg() {
        return avg;
    }

    public void setMax(Double val) {
        if (val != null) {
            max = val;
        }
    }

    public Double getMax() {
        return max;
    }

    public void setMin(Double val) {
        if (val != null) {
            min = val;
        }
    }

    public Double getMin() {
        return min;
    }

    public String getCounterName() {
        return counterName;
    }

    public String getCounterMeaning() {
        return counterMeaning;
    }

    @Override
    public String toString() {
        // Starts with a newline so the block begins on its own line when appended to a log
        // message.
        StringBuilder builder = new StringBuilder("\n");

        builder.append("[").append("\n");
            builder.append("\tName: ").append(counterName).append("\n");
            builder.append("\tMeaning: ").append(counterMeaning).append("\n");
            builder.append("\tCounter type: ").append(counterType).append("\n");
            builder.append("\tDevice type: ").append(deviceType).append("\n");
            builder.append("\tProtocol type: ").append(protocolType).append("\n");
            builder.append("\tValue type: ").append(valueType).append("\n");
            builder.append("\tAggregation type: ").append(aggregationType).append("\n");
            builder.append("\tMinimum: ").append(min).append("\n");
            builder.append("\tAverage: ").append(avg).append("\n");
            builder.append("\tMaximum: ").append(max).append("\n");
        builder.append("]\n");

        return builder.toString();
    }
}
