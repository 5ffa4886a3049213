/*
 * Describes one cast on a channel: its cast id, channel, start and end times and the server time
 * when collection began, plus a list of per-counter aggregators. Aggregators are added one at a
 * time, found by counter id, reset in place, or dropped all at once by swapping in a new list.
 * toString formats the three times as dates.
 */
package org.cyberix.qms.service;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Хранит информацию о трансляции:
 * cast_id, channel, timeStart, timeEnd,serverTimeBeginCollection
 */
public class CPECastSwitch implements Serializable {
    private long castId;
    private int channel;
    private long timeStart;
    private long timeEnd;
    private long serverTimeBeginCollection;

    /**
     * Initialized at the field, so both constructors leave a usable empty list.
     */
    private ArrayList<CPEAgrCounter> agrCounters = new ArrayList<CPEAgrCounter>();

    public void addAgrCounter(CPEAgrCounter agrCounter) {
        agrCounters.add(agrCounter);
    }

    /**
     * Keeps each aggregator and its counter id, zeroing its sum and count while keeping its Long
     * or Double type.
     */
    public void resetAgrCounters() {
        for (CPEAgrCounter agrCounter : agrCounters)
            agrCounter.resetData();
    }
    
    /**
     * A list returned earlier by getAgrCounters still holds the old aggregators after this call.
     */
    public void removeAgrCounters() {
        agrCounters = new ArrayList<CPEAgrCounter>();
    }
    

    /**
     * The first aggregator with a matching id is returned. A missing id throws
     * IllegalArgumentException instead of returning null, so callers must add the counter before
     * looking it up.
     */
    public CPEAgrCounter getAgrCounter(int counterId) {
        for (CPEAgrCounter agrCounter : agrCounters)
            if (agrCounter.getCounterId() == counterId)
                return agrCounter;
        throw new IllegalArgumentException("Illegal counterId: " + counterId + ", not exists in agrCounters");
    }

    public CPECastSwitch(long castId, int channel, long timeStart, long timeEnd) {
        this();
        setCastId(castId);
        setChannel(channel);
        setTimeStart(timeStart);
        setTimeEnd(timeEnd);
    }

    public CPECastSwitch() {
    }

    public long getServerTimeBeginCollection() {
        return serverTimeBeginCollection;
    }

    public void setServerTimeBeginCollection(long serverTimeBeginCollection) {
        this.serverTimeBeginCollection = serverTimeBeginCollection;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCastId(long castId) {
        this.castId = castId;
    }

    public long getCastId() {
        return castId;
    }

    public int getChannel() {
        return channel;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public ArrayList<CPEAgrCounter> getAgrCounters() {
        return agrCounters;
    }

    @Override
    public String toString() {
        // The output starts with a newline, and the opening bracket is followed by a tab with no
        // line break.
        StringBuilder builder = new StringBuilder("\n");
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The long values
        // are read as epoch milliseconds in the default time zone, so an unset time prints as the
        // epoch.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
        builder.append("[");
        builder.append("\tServerTime: ").append(simpleDateFormat.format(new Date(serverTimeBeginCollection))).append("\n");
        builder.append("\tCastId: ").append(castId).append("\n");
        builder.append("\tChannel: ").append(channel).append("\n");
        builder.append("\tTimeStart: ").append(simpleDateFormat.format(new Date(timeStart))).append("\n");
        builder.append("\tTimeEnd: ").append(simpleDateFormat.format(new Date(timeEnd))).append("\n");
        builder.append("]\n");
        return builder.toString();
    }
}
