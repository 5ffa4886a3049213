/*
 * Holds one sample of seconds counted for an application at a given count time, set by the
 * constructor through the setters and read back by the getters.
 */
package org.cyberix.qms.db.logic.application;

import java.util.Date;

/**
 * Данные о приросте рейтинга для приложения
 * 
 */
public class ApplicationRatingInfo {
    
    /** Идентификатор приложения */
    private long appId;
    
    /** Время ведения подсчета */
    private Date countTime;
    
    /** Количество секунд для приложения */
    private long secCount;
    
    /**
     * Nothing is checked, so a null count time or a negative second count is stored as given.
     */
    public ApplicationRatingInfo(long appId, Date countTime, long secCount) {
        this.setAppId(appId);
        this.setCountTime(countTime);
        this.setSecCount(secCount);
    }

    public void setAppId(long appId) {
        this.appId = appId;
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

    public long getAppId() {
        return appId;
    }

    public long getSecCount() {
        return secCount;
    }

}
