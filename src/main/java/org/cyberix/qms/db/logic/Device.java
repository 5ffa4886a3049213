/*
 * Holds a device's identifying and inventory data, its group and product links, and the times of
 * its last session and last alarm session. Devices are ordered by id alone through compareTo.
 * Sorting a list of them puts lower ids first, and two devices with equal ids compare as equal
 * whatever their other fields hold.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.qms.db.common.IDObject;

/**
 * Implements the raw Comparable, so compareTo takes an Object and casts it.
 */
public class Device implements IDObject,
        Serializable,
        Comparable {

    private long id;
    private String mac;
    private String serial;
    private String productType;
    private String ip;
    private Date lastSession;
    private Date lastAlarmSession;

    private String softwareVersion;
    private String oui;
    private String hardwareVersion;
    private String groupName;

    /**
     * The group and product ids keep -1 along every constructor path, since neither constructor
     * assigns them.
     */
    private long groupId = -1;
    private long productId = -1;

    public Device() {
        this(null,null);
    }

    /**
     * Only the mac and serial come from the caller. The id is set to -1 and every other reference
     * field to null, the same value Java already gives them by default.
     */
    public Device(String mac, String serial) {
        id = -1;
        softwareVersion = null;
        oui = null;
        hardwareVersion = null;
        groupName = null;
        productType = null;
        ip = null;
        lastSession = null;
        lastAlarmSession = null;
        this.mac = mac;
        this.serial = serial;
    }


    public void setLastAlarmSession(Date lastAlarmSession) {
        this.lastAlarmSession = lastAlarmSession;
    }

    public Date getLastAlarmSession() {
        return this.lastAlarmSession;
    }


    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

  
    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLastSession(Date lastSession) {
        this.lastSession = lastSession;
    }

    /** mac
     * Устанавливает mac */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOui(String oui) {
        this.oui = oui;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public long getGroupId() {
        return groupId;
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    public Date getLastSession() {
        return lastSession;
    }

    public long getProductId() {
        return productId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }


    /** ip
     * Получает ip */
    public String getIp() {
        return ip;
    }

    /** mac
     * Получает mac */
    public String getMac() {
        return mac;
    }

    public String getOui() {
        return oui;
    }

    public String getProductType() {
        return productType;
    }

    public String getSerial() {
        return serial;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Compares the ids with == and > rather than subtracting them, so large or negative ids cannot
     * overflow into a wrong sign. For example, ids 3 and 7 give -1, ids 7 and 3 give 1, and equal
     * ids give 0.
     */
    @Override
    public int compareTo(Object o) {
        // An argument that is not a Device throws ClassCastException. A null argument passes the
        // cast and then throws NullPointerException when getId is called on it.
        Device dev = (Device)o;
        if(getId() == dev.getId())
            return 0;
        else if(getId() > dev.getId())
            return 1;
        else
            return -1;
    }
}
