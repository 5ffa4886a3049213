/*
 * Represents a named group with a parent id and two lists of device ids, one for active devices
 * and one for alarm devices, each kept free of duplicates. The lists are created lazily on the
 * first add, reset or get. The add and reset methods synchronize on the group, while the getters
 * hand out the live lists unsynchronized.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.ArrayList;

import org.cyberix.qms.db.common.IDObject;

public class Group implements IDObject, Serializable {
    private long id;
    private long pid;
    private String name;

    /**
     * These stay null until first needed. Every method that touches a list creates it first, so
     * callers never receive null.
     */
    private ArrayList<Long> activeDevices;
    private ArrayList<Long> alarmDevices;

    public Group() {
        // Defaults to id 0 and parent 0, not -1, with the name None.
        this(0, 0, "None");
    }

    public Group(String name) {
        this(0, 0, name);
    }

    public synchronized void addActiveDevice(Long deviceId) {
        if(activeDevices == null) {
            activeDevices = new ArrayList<Long>();
        }

        // Skips ids that are already present, so adding device 5 twice leaves one entry; contains
        // is a linear scan.
        if(!activeDevices.contains(deviceId)) {
            activeDevices.add(deviceId);
        }
    }

    public synchronized void addAlarmDevice(Long deviceId) {
        if(alarmDevices == null) {
            alarmDevices = new ArrayList<Long>();
        }

        if(!alarmDevices.contains(deviceId)) {
            alarmDevices.add(deviceId);
        }
    }

    public synchronized void resetActiveDevices() {
        if (activeDevices == null) {
            activeDevices = new ArrayList<Long>();
        }

        // Removes entries from the last index down to 0, so each removal takes the tail and shifts
        // nothing. The same list object remains and ends up empty.
        for(int i = activeDevices.size() - 1; i > -1; i--) {
            activeDevices.remove(i);
        }

    }

    public synchronized void resetAlarmDevices() {
        if (alarmDevices == null) {
            alarmDevices = new ArrayList<Long>();
        }

        for(int i = alarmDevices.size() - 1; i > -1; i--) {
            alarmDevices.remove(i);
        }
    }

    /**
     * Returns the very list that the synchronized methods change. A caller iterating it while
     * another thread adds or resets needs its own locking on this group.
     */
    public ArrayList<Long> getActiveDevices() {
        if(activeDevices == null)
            activeDevices = new ArrayList<Long>();
        return activeDevices;
    }

    public ArrayList<Long> getAlarmDevices() {
        if(alarmDevices == null)
            alarmDevices = new ArrayList<Long>();
        return alarmDevices;
    }

    public Group(long id, long pid, String name) {
        this.id = id;
        this.pid = pid;
        this.name = name;
    }

    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** name
     * Устанавливает name */
    public void setName(String name) {
        this.name = name;
    }

    /** pid
     * Устанавливает pid */
    public void setPid(long pid) {
        this.pid = pid;
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    /** pid
     * Получает pid */
    public long getPid() {
        return pid;
    }

    /** name
     * Получает name */
    public String getName() {
        return name;
    }
}
