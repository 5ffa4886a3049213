/*
 * Carries a device count for one application over one interval, tagged with the interval's
 * granularity, as a plain mutable holder. The constructor sets every field through its setter, and
 * toString renders all five fields. The two Date arguments are kept as the same objects, not
 * copies, so a caller that later changes them also changes this record.
 */
package org.cyberix.qms.db.logic.application;

import java.util.Date;

import org.cyberix.qms.tools.Convert;

/**
 * Данные о приросте устройств для приложения
 */
public class ApplicationGrowInfo {

    /**
     * Granularity of the interval between dateFrom and dateTo; toString prints the constant's
     * name.
     */
    public static enum Period {DAY, WEEK, MONTH}

    private long appId;
    private long devCount;
    private Period period;
    private Date dateFrom;
    private Date dateTo;

    /**
     * No argument is checked, so period and either date may be null and are stored as given.
     */
    public ApplicationGrowInfo(long appId,
                               long devCount,
                               Period period,
                               Date dateFrom,
                               Date dateTo) {
        this.setAppId(appId);
        this.setDevCount(devCount);
        this.setPeriod(period);
        this.setDateFrom(dateFrom);
        this.setDateTo(dateTo);
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public void setDevCount(long devCount) {
        this.devCount = devCount;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public long getAppId() {
        return appId;
    }


    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public long getDevCount() {
        return devCount;
    }

    public Period getPeriod() {
        return period;
    }

    @Override 
    public String toString() {
        return Convert.concatObj("[ app_id = ", appId, ", dev_count = ", devCount,
                                 ", period = ", period, ", date_from = ", dateFrom,
                                 ", date_to = ", dateTo, "]");
    }

}
