/*
 * Describes one switch of a device to a cast on a numbered channel, over a span from a start time
 * to an end time. It has no id field and does not implement IDObject, so it is set only through
 * its constructors or setters and read back through its getters.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.tools.Convert;

public class CastSwitch implements Serializable {
    private long devId;
    private long castId;
    private int channel;
    private Date timeStart;
    private Date timeEnd;

    /**
     * The defaults are -1 for device and cast ids, channel 0 and null times.
     */
    public CastSwitch() {
        this(-1,-1, 0, null,null);
    }

    public CastSwitch(long devId, long castId, int channel, Date timeStart, Date timeEnd) {
        this.devId = devId;
        this.castId = castId;
        this.channel = channel;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    /**
     * Sets the device id to 0, not to the -1 that the no-argument constructor uses.
     */
    public  CastSwitch(long castId, int channel, Date timeStart, Date timeEnd) {
        this(0, castId, channel, timeStart, timeEnd);
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public int getChannel() {
        return channel;
    }

    public long getCastId() {
        return castId;
    }

    public long getDevId() {
        return devId;
    }

    public void setCastId(long castId) {
        this.castId = castId;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setDevId(long devId) {
        this.devId = devId;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    @Override
    public String toString() {
        // Passes label and value pieces for the device id, cast id and both times, in that order,
        // to Convert.concatObj. The channel is not among them.
        return Convert.concatObj(
                "[ devId = ", devId,
                ", castId = ", castId,
                ", timeStart = ", timeStart,
                ", timeEnd = ", timeEnd,
                "]");
    }
    
}
