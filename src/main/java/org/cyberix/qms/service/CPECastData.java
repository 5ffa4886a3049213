/*
 * Holds the measurements for one cast in a packet: its URL, start and end time, channel, protocol
 * code and a list of per-counter values. Counters are looked up by name with a linear scan, and
 * the first match wins. isAlarm reports whether any counter carries its alarm flag. compareTo
 * orders casts by channel alone.
 */
package org.cyberix.qms.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CPECastData implements Serializable, Comparable<CPECastData> {

    private String castUrl;
    private long timeStart;
    private long timeEnd;
    private int channel;
    private int protocolCode;

    /**
     * getCounterData() returns this list itself, so a caller's changes to the returned list change
     * this object.
     */
    private ArrayList<CPECounterData> counterData;

    /**
     * counterNumber only sets the list's initial capacity and does not limit how many counters can
     * be added; a negative value makes ArrayList throw IllegalArgumentException.
     */
    public CPECastData(int counterNumber) {
        counterData = new ArrayList<CPECounterData>(counterNumber);
    }

    public CPECastData(String castUrl, int counterNumber) {
        this(counterNumber);
        setCastUrl(castUrl);
    }

    public CPECastData() {
        this(7);
    }

    /*
     * Возвращает flag наличия алармов в пакете
     */
    public boolean isAlarm() {
        // An empty list yields false.
        for (CPECounterData currentData : counterData) {
            if(currentData.isAlarm()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the counter list is emptied; URL, times, channel and protocol code are kept.
     */
    public void clear() {
        if(counterData != null) 
            counterData.clear();
    }

    /*
     * Возвращает flag наличия алармов для счетчика counterName в пакете
     */
    public boolean isAlarm(String counterName) {
        // Only the first counter with this name is checked. A missing name also gives false, so
        // the result does not tell "no alarm" from "no such counter". Each name in the list must
        // be non-null, since equals is called on it.
        for (CPECounterData currentData : counterData) {
            if(currentData.getCounterName().equals(counterName)) {
                return currentData.isAlarm();
            }
        }
        return false;
    }

    public void setProtocolCode(int protocolCode) {
        this.protocolCode = protocolCode;
    }

    public int getProtocolCode() {
        return protocolCode;
    }

    public void setCastUrl(String castUrl) {
        this.castUrl = castUrl;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void addCounterData(CPECounterData counterData) {
        this.counterData.add(counterData);
    }

    /**
     * A missing name returns NaN, so callers must test it with Double.isNaN. A comparison like
     * value == Double.NaN is always false.
     */
    public double getCounterData(String counterName) {
        for (CPECounterData currentData : counterData) {
            if(currentData.getCounterName().equals(counterName)) {
                return currentData.getCounterData();
            }
        }
        return Double.NaN;
    }

    public ArrayList<CPECounterData> getCounterData() {
        return counterData;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public String getCastUrl() {
        return castUrl;
    }

    public int getChannel() {
        return channel;
    }


    @Override
    public int compareTo(CPECastData object) {
        if(channel > object.getChannel())
            return 1;
        if(channel < object.getChannel())
            return -1;
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        builder.append("\tcastUrl       = ").append(castUrl).append("\n");
        builder.append("\ttimeStart     = ").append(timeStart).append("\n");
        builder.append("\ttimeEnd       = ").append(timeEnd).append("\n");
        builder.append("\tchannel       = ").append(channel).append("\n");
        builder.append("\tprotocolCode  = ").append(protocolCode).append("\n");
        // Guards against a null list, which can only come from deserialized data.
        if(counterData != null)
            builder.append("\tcounterData   = ").append(Arrays.toString(counterData.toArray())).append("\n");
        builder.append("]\n");
        return builder.toString();
    }

}
