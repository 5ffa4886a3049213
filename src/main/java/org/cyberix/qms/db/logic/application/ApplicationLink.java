package org.cyberix.qms.db.logic.application;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.tools.Convert;

/**
 * Объект, описывающий связь приложение-устройство.
 * 
 */
public class ApplicationLink implements Serializable {
    
    /** Идентификатор приложения */
    private long appId;
    
    /** Идентификатор устройства */
    private long devId;
    
    /** Дата последней активности устройства */
    private Date lastActiveTime;
    
    /**
     * Конструктор класса.
     */
    public ApplicationLink(long appId, long devId, Date lastActiveTime) {
        // Values are stored as given through the setters. Null lastActiveTime is accepted.
        this.setAppId(appId);
        this.setDevId(devId);
        // lastActiveTime is kept by reference, not copied, so changing the caller's Date
        // afterwards changes this link.
        this.setLastActiveTime(lastActiveTime);
    }
    
    /**
     * Метод задает идентификатор приложения.
     * @param appId идентификатор приложения
     */
    public void setAppId(long appId) {
        this.appId = appId;
    }

    /**
     * Метод задает идентификатор устройства.
     * @param devId идентификатор устройства
     */
    public void setDevId(long devId) {
        this.devId = devId;
    }

    /**
     * Метод задает время последней активности устройства.
     * @param lastActiveTime время последней активности
     */
    public void setLastActiveTime(Date lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * Метод возвращает время последней активности.
     * @return время последней активности
     */
    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * Метод возвращает идентификатор приложения.
     * @return идентификатор приложения
     */
    public long getAppId() {
        return appId;
    }

    /**
     * Метод возвращает идентификатор устройства.
     * @return идентификатор устройства
     */
    public long getDevId() {
        return devId;
    }

    
    @Override
    public String toString() {
        return Convert.concatObj("[ app_id = ", appId, ", dev_id = ", devId,
                                 ", lastActiveTime = ", lastActiveTime, "]");
    }
}
