/*
 * Describes a cast by id, url, short name and integer type, and also keeps a running total of
 * seconds that several threads may add to and drain. No constructor sets the total; it starts at
 * zero and changes only through incrementCounter and resetCounter.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;

public class Cast implements IDObject, Serializable {

    private long id;
    private String url;
    private String shortName;
    private int type;

    volatile private long countOfSeconds;

    /**
     * Adds under the object's lock, because += on a volatile long is a read and a write that two
     * threads could otherwise interleave and lose.
     */
    public void incrementCounter(long seconds) {
        synchronized (this) {
            countOfSeconds+=seconds;
        }
    }

    /**
     * Reads and zeroes the total inside one lock, so no increment can fall between the read and
     * the reset. For example, after adds of 5 and 7 it returns 12, and the next call returns 0
     * unless more is added.
     */
    public long resetCounter() {
        long retValue;
        synchronized(this) {
            retValue = countOfSeconds;
            countOfSeconds = 0;
        }
        return retValue;
    }

    public Cast() {
        this(-1,null,null);
    }

    public Cast(String url) {
        this(-1,url,null);
    }

    public Cast(String url, String shortName) {
        this(-1,url,shortName);
    }

    public Cast(long id, String url, String shortName) {
        this.id = id;
        this.url = url;
        this.shortName = shortName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public long getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getUrl() {
        return url;
    }


}
