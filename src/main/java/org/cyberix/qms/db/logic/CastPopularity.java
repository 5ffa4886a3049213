/*
 * Records how many seconds were counted for one cast and protocol type at a given count time, as a
 * mutable bean with an id. toString renders it as a bracketed, tab-indented block with one field
 * per line.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.tools.TimeTools;

public class CastPopularity implements IDObject, Serializable {

    private long id;
    private Date countTime;
    private long castId;
    private long secCount;
    private int protocolType;

    /**
     * The defaults are a null time and -1 for cast id, seconds and protocol type.
     */
    public CastPopularity() {
        this(null, -1, -1, -1);
    }

    /**
     * Fills the fields through the setters and always sets the id to -1, so the id never comes
     * from the caller here and must be assigned later through setId.
     */
    public CastPopularity(Date countTime, long castId, long secCount, int protocolType) {
        setSecCount(secCount);
        setCountTime(countTime);
        setCastId(castId);
        setId(-1);
        setProtocolType(protocolType);
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getProtocolType() {
        return protocolType;
    }
    
    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setCastId(long castId) {
        this.castId = castId;
    }

    public void setCountTime(Date countTime) {
        this.countTime = countTime;
    }

    public void setSecCount(long secCount) {
        this.secCount = secCount;
    }

    public Date getCountTime() {
        return countTime;
    }

    public long getCastId() {
        return castId;
    }

    public long getId() {
        return id;
    }

    public long getSecCount() {
        return secCount;
    }

    @Override
    public String toString(){
        StringBuilder str = new StringBuilder("\n");
        str.append("[");
        // A null count time prints as the text null instead of being passed to
        // TimeTools.dateToRuString.
        str.append("\tCountTime: "  ).append(countTime == null ? "null" : TimeTools.dateToRuString(countTime)).append("\n");
        str.append("\tCastId: "     ).append(castId).append("\n");
        str.append("\tProtocol: "     ).append(protocolType).append("\n");
        str.append("\tSecondsCount: ").append(secCount).append("\n");
        str.append("]\n");
        return str.toString();
    }
}
