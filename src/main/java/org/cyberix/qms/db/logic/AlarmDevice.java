/*
 * Links one device id to one counter id at a server time, with its own record id, as a plain
 * mutable bean. Both constructors start the id at -1, and only setId, the IDObject override,
 * replaces it afterwards.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.common.IDObject;

public class AlarmDevice implements Serializable, IDObject {

    private long id;
    private long devId;
    private long counterId;
    private Date serverTime;

    /**
     * Passes -1 for both device and counter ids and a null time, so a default-built record links
     * to nothing until its setters are called.
     */
    public AlarmDevice() {
        this(-1, -1, null);
    }

    public AlarmDevice(long devId, long counterId, Date serverTime) {
        this.devId = devId;
        this.counterId = counterId;
        this.serverTime = serverTime;
        this.id = -1;
    }



    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** counterId
     * Получает counterId */
    public long getCounterId() {
        return counterId;
    }

    /** devId
     * Получает devId */
    public long getDevId() {
        return devId;
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    /** counterId
     * Устанавливает counterId */
    public void setCounterId(long counterId) {
        this.counterId = counterId;
    }

    /** devId
     * Устанавливает devId */
    public void setDevId(long devId) {
        this.devId = devId;
    }
    
}
