package org.cyberix.qms.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Хранит статистику устройств для передачи в сервер.
 *
 * Содержит в себе массив информации о трансляции, связанной с устройством
 * содержит информацию об одной трансляции одного устройства.
 *
 * Хранит:
 * Время на сервере, когда получено сообщение.
 */
public class CPEData implements Serializable, Comparable<CPEData> {
    /** Информация о трансляции*/
    private ArrayList<CPECastData> castData;
    /** Время сервера */
    private long serverTime;

    /**
     * The default initial capacity is 1; the list grows as casts are added.
     */
    public CPEData() {
        this(1);
    }


    public CPEData(int castNumber) {
        castData = new ArrayList<CPECastData>(castNumber);
    }

    public CPEData(long serverTime, int castNumber) {
        this(castNumber);
        setServerTime(serverTime);
    }

    /**
     * Returns the field itself, so changes to the list change this object.
     */
    public ArrayList<CPECastData> getCastData() {
        return castData;
    }

    public void clear() {
        if(castData != null)
            castData.clear();
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void addCastData(CPECastData data) {
        castData.add(data);
    }

    /*
     * Возвращает количество CastData_N
     */
    public int getDataSize() {
        return castData.size();
    }

    /**
     * An index outside 0 to getDataSize() - 1 throws IndexOutOfBoundsException.
     */
    public CPECastData get(int idx) {
        return castData.get(idx);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        builder.append("\tserverTime    = ").append(serverTime).append("\n");
        if(castData != null)
            builder.append("\tcastData      = ").append(Arrays.toString(castData.toArray())).append("\n");
        builder.append("]\n");
        return builder.toString();
    }

    /**
     * Orders by server time only. Equal times compare as 0, and a null argument throws
     * NullPointerException.
     */
    @Override
    public int compareTo(CPEData o) {
        if(serverTime > o.getServerTime())
            return 1;
        if(serverTime < o.getServerTime())
            return -1;
        return 0;
    }
}
