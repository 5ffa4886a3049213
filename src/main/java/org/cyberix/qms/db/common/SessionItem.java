package org.cyberix.qms.db.common;

/**
 * Чтобы представлять данные из разных таблиц (sessions, devices, casts) во view 'Sessions'
 */
public class SessionItem {
    /**
     * Combines values from sessions, devices and casts. Ids and counts start at 0, and the date
     * and links start at null, until a setter runs.
     */
    private long ses_id = 0;
    private long cast_id = 0;
    private long dev_id = 0;
    private String date = null;
    private long count_of_devices = 0;
    private long count_of_casts = 0;
    private long count_of_sessions = 0;
    private String graphlink = null;
    private String tablelink = null;

    public void setSesId(long id) {
        this.ses_id = id;
    }

    public long getSesId() {
        return this.ses_id;
    }

    public void setCastId(long id) {
        this.cast_id = id;
    }

    public long getCastId() {
        return this.cast_id;
    }

    public void setDevId(long id) {
        this.dev_id = id;
    }

    public long getDevId() {
        return this.dev_id;
    }

    /**
     * The date is kept as a string and is not parsed or checked.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Counts are stored as given, with no check for negative values.
     */
    public void setSesCount(long count) {
        this.count_of_sessions = count;
    }

    public long getSesCount() {
        return this.count_of_sessions;
    }

    public void setDevCount(long count) {
        this.count_of_devices = count;
    }

    public long getDevCount() {
        return this.count_of_devices;
    }

    public void setCastCount(long count) {
        this.count_of_casts = count;
    }

    public long getCastCount() {
        return this.count_of_casts;
    }

    public void setTableLink(long ses_id, String search_date) {
        this.tablelink = "NULL";
    }

    public String getTableLink() {
        return this.tablelink;
    }

    public void setGraphLink(long dev_id, String search_date) {
        this.graphlink = "NULL";
    }

    public String getGraphLink() {
        return this.graphlink;
    }
}
