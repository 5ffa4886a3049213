/*
 * Captures, for one group at one server time, the total number of devices and how many of them are
 * active and in alarm. The constructor sets only the group id and the time; the three counts and
 * the id start at zero and are filled in through the setters. toString prints the time and then
 * each count on its own tab-indented line.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.tools.TimeTools;

public class GroupStatistic implements Serializable, IDObject {

    /**
     * Neither constructor assigns the id, so it stays 0 until setId is called.
     */
    private long id;

    private long groupId;
    private long alarmCount;
    private long activeCount;
    private long allCount;
    private Date serverTime;

    /**
     * Uses group id 0 and a null server time.
     */
    public GroupStatistic() {
        this(0,null);
    }

    public GroupStatistic(long groupId, Date serverTime) {
        setGroupId(groupId);
        setServerTime(serverTime);
    }

    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** activeCount
     * Устанавливает activeCount */
    public void setActiveCount(long activeCount) {
        this.activeCount = activeCount;
    }

    /** alarmCount
     * Устанавливает alarmCount */
    public void setAlarmCount(long alarmCount) {
        this.alarmCount = alarmCount;
    }

    /** allCount
     * Устанавливает allCount */
    public void setAllCount(long allCount) {
        this.allCount = allCount;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    /** activeCount
     * Получает activeCount */
    public long getActiveCount() {
        return activeCount;
    }

    /** alarmCount
     * Получает alarmCount */
    public long getAlarmCount() {
        return alarmCount;
    }

    /** allCount
     * Получает allCount */
    public long getAllCount() {
        return allCount;
    }

    public long getGroupId() {
        return groupId;
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    @Override
    public String toString(){
        // The result starts with a newline and wraps the fields in brackets. For example, a
        // default-built statistic prints null for the time and 0 for the group id and all three
        // counts.
        StringBuilder str = new StringBuilder("\n");
        str.append("[");
        // A null time prints as the text null rather than reaching TimeTools.dateToRuString.
        str.append("\tServerTime: "   ).append(serverTime == null ? "null" : TimeTools.dateToRuString(serverTime)).append("\n");
        str.append("\tGroupId: "      ).append(groupId    ).append("\n");
        str.append("\tAllCount: "      ).append(allCount   ).append("\n");
        str.append("\tActiveCount: "  ).append(activeCount).append("\n");
        str.append("\tAlarmCount: "   ).append(alarmCount ).append("\n");
        str.append("]\n");
        return str.toString();
    }
    
}
