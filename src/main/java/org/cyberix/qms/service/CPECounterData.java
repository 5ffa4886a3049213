package org.cyberix.qms.service;

import java.io.Serializable;

/**
 * Данные одного счетчика одного устройств, связанного с одной трансляцией.
 *
 * Хранит:
 * Имя счетчика (счетчика, определенный для устройства или задействованный
 * для алармов)
 * Данные счетчика
 * flag детектирования аларма
 */
public class CPECounterData implements Serializable {
    /** Имя счетчика, связанное с данными counterData*/
    private String counterName;
    /** Имя типа значений. */
    private String valueType;
    /** Данные счетчика*/
    private double counterData;
    /** Флаг, указывающей на наличие алармов*/
    private boolean alarm;


    /**
     * A new counter starts without an alarm, and valueType stays null until it is set.
     */
    public CPECounterData(String counterName, double counterData) {
        setCounterName(counterName);
        setCounterData(counterData);
        alarm = false;
    }

    /**
     * Null name and NaN data. A null name makes the name lookups in CPECastData throw
     * NullPointerException once they reach this counter.
     */
    public CPECounterData() {
        this(null, Double.NaN);
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setCounterData(double counterData) {
        this.counterData = counterData;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public double getCounterData() {
        return counterData;
    }

    public String getCounterName() {
        return counterName;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        builder.append("\tcounterName   = ").append(counterName).append("\n");
        // NaN data prints as "NaN", and an unset valueType prints as "null".
        builder.append("\tcounterData   = ").append(counterData).append("\n");
        builder.append("\tvalueType     = ").append(valueType).append("\n");
        builder.append("\talarm         = ").append(alarm).append("\n");
        builder.append("]\n");
        return builder.toString();
    }
}
