/*
 * Records that an application was switched on or off at a given time. compareTo orders records by
 * time, and at equal times puts the off record before the on record, so a sorted list shows a stop
 * before a start made in the same instant. toString renders the three fields through
 * Convert.concatObj.
 */
package org.cyberix.qms.service;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.tools.Convert;

/**
 * Статус приложения на заданное время.
 * Содержит информацию о приложении,типе (запущено/остановлено)
 * и времени изменения типа.
 */
public class ApplicationStatus implements Serializable, Comparable<ApplicationStatus> {
    /** Приложение*/
    private Application application;
    /** Тип (включено/выключено)*/
    private boolean isOn;
    /** Время*/
    private Date time;

    public ApplicationStatus(Application application, boolean isOn, Date time) {
        setApplication(application);
        setOn(isOn);
        setTime(time);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Application getApplication() {
        return application;
    }

    public Date getTime() {
        return time;
    }

    public boolean isOn() {
        return isOn;
    }

    @Override
    public int compareTo(ApplicationStatus o) {
        if (o == null)
            return 1;
        if (getTime().before(o.getTime()))
            return -1;
        else if (getTime().after(o.getTime()))
            return 1;
        else if (getTime().equals(o.getTime())) {
            // Equal times: off sorts before on. For example, (t, off) against (t, on) gives -1,
            // and the reverse pair gives 1.
            if (isOn() && !o.isOn())
                return 1;
            else if (!isOn() && o.isOn())
                return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Calls application.toString() directly, so a null application throws NullPointerException
        // here.
        return Convert.concatObj("[ application = ", application.toString(), ", isOn = ", isOn, ", time = ", time, "]");
    }
}
