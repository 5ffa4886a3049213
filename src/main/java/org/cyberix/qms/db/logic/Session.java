/*
 * Records one registration of a device: the session id, the device id, the registration time, the
 * ip it came from and a device-information text. It is a plain mutable bean whose full constructor
 * sets every field at once, while the setters change fields one at a time.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.common.IDObject;

public class Session implements IDObject, Serializable {

    private long id;
    private long devId;
    private Date regTime;

    private String ip;
    private String devInfo;

    /**
     * Defaults to -1 for both ids and null for the time, ip and device information.
     */
    public Session() {
        this(-1, -1, null, null, null);
    }

    public Session(long id, long devId, Date regTime, String ip, String devInfo) {
        this.id = id;
        this.devId = devId;
        this.regTime = regTime;
        this.ip = ip;
        this.devInfo = devInfo;
    }

    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** ip
     * Устанавливает ip */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setDevId(long devId) {
        this.devId = devId;
    }

    public void setDevInfo(String devInfo) {
        this.devInfo = devInfo;
    }

    public void setRegTime(Date regTime) {
        this.regTime = regTime;
    }

    public long getId() {
        return id;
    }

    public Date getRegTime() {
        return regTime;
    }

    public long getDevId() {
        return devId;
    }

    public String getDevInfo() {
        return devInfo;
    }

    /** ip
     * Получает ip */
    public String getIp() {
        return ip;
    }
}
