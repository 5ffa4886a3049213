/*
 * Holds the in-memory record of one device: its MAC, serial, type, OUI, hardware and software
 * versions, group, numeric IP, session timestamps in milliseconds, a serialized list of cast
 * switches and an application status. getDevice turns the record into a Device for the database
 * layer, and getProduct turns it into a Product built from the device type. The cleanup jobs read
 * these items from Par.DEVICES and hold a lock on an item while they rewrite its data.
 * getLockObject supplies a per-device monitor for that locking.
 */
package org.cyberix.qms.service;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Date;

import org.cyberix.qms.db.logic.Device;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.tools.Convert;

public class CPEItem implements Serializable
{

    private long dbId;
    private String deviceMac;
    private String deviceSerial;
    private String deviceType;
    private String OUI;
    private String hardwareVersion;
    private String softwareVersion;
    private long groupId;
    private long deviceIp;
    /**
     * Stored as a number and turned into text only in getDevice, through Convert.ipToString.
     */
    private long lastSession;
    /**
     * Milliseconds. getDevice treats any value of 0 or below as "no alarm session".
     */
    private long lastAlarmSession;
    private byte[] castSwitchData; // сериализованный список CPECastSwitch
    private ApplicationStatus applicationStatus;

    /**
     * Only the three identifying fields are set here. The numeric fields start at 0 and the other
     * references start as null until their setters are called.
     */
    public CPEItem( final String deviceMac, final String deviceSerial, final String deviceType )
    {
        setDeviceMac( deviceMac );
        setDeviceSerial( deviceSerial );
        setDeviceType( deviceType );
    }

    public void setHardwareVersion( final String hardwareVersion )
    {
        this.hardwareVersion = hardwareVersion;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public void setLastAlarmSession( final long lastAlarmSession )
    {
        this.lastAlarmSession = lastAlarmSession;
    }

    public long getLastAlarmSession()
    {
        return lastAlarmSession;
    }

    /**
     * Delegates with three nulls, so the MAC, serial and type stay unset until their setters are
     * called.
     */
    public CPEItem()
    {
        this( null, null, null );
    }

    /**
     * Callers deserialize this to get a list they can edit. An edit takes effect only after the
     * list is serialized again and passed to setCastSwitchData.
     */
    public byte[] getCastSwitchData()
    {
        return castSwitchData;
    }

    public void setCastSwitchData( final byte[] castSwitchData )
    {
        this.castSwitchData = castSwitchData;
    }

    public void setDbId( final long dbId )
    {
        this.dbId = dbId;
    }

    public long getDbId()
    {
        return dbId;
    }
    
    public void setDeviceIp( final long deviceIp )
    {
        this.deviceIp = deviceIp;
    }

    public void setDeviceMac( final String deviceMac )
    {
        this.deviceMac = deviceMac;
    }

    public void setDeviceSerial( final String deviceSerial )
    {
        this.deviceSerial = deviceSerial;
    }

    public void setDeviceType( final String deviceType )
    {
        this.deviceType = deviceType;
    }

    public void setGroupId( final long groupId )
    {
        this.groupId = groupId;
    }

    public void setLastSession( final long lastSession )
    {
        this.lastSession = lastSession;
    }

    public void setOUI( final String OUI )
    {
        this.OUI = OUI;
    }

    public void setSoftwareVersion( final String softwareVersion )
    {
        this.softwareVersion = softwareVersion;
    }

    public long getDeviceIp()
    {
        return deviceIp;
    }

    public long getLastSession()
    {
        return lastSession;
    }

    public String getDeviceMac()
    {
        return deviceMac;
    }

    public String getDeviceSerial()
    {
        return deviceSerial;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public long getGroupId()
    {
        return groupId;
    }

    public String getOUI()
    {
        return OUI;
    }

    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    /**
     * Copies every field except the cast switch data and the application status into a new Device.
     * It throws UnknownHostException if the IP conversion fails. lastSession is always wrapped in
     * a Date, so 0 becomes the epoch. lastAlarmSession is mapped to null instead when it is not
     * positive: for example, 0 gives null, while 1500 gives a Date 1.5 s after the epoch.
     */
    public Device getDevice() throws UnknownHostException
    {
        final Device device = new Device( getDeviceMac(), getDeviceSerial() );

        device.setId( getDbId() );
        device.setSoftwareVersion( getSoftwareVersion() );
        device.setIp( Convert.ipToString( getDeviceIp() ) );
        device.setGroupId( getGroupId() );
        device.setHardwareVersion( getHardwareVersion() );
        device.setLastSession( new Date( getLastSession() ) );
        device.setOui( getOUI() );
        device.setProductType( getDeviceType() );

        if ( getLastAlarmSession() > 0 ) {
            device.setLastAlarmSession( new Date( getLastAlarmSession() ) );
        } else {
            device.setLastAlarmSession( null );
        }

        return device;
    }

    /**
     * Builds a new Product from the device type string on every call.
     */
    public Product getProduct()
    {
        return new Product( getDeviceType() );
    }

    // Общий объект синхронизации для данных этого устройства
    private final Object lockObject = new Object();

    /**
     * Returns the same monitor for the whole life of the item. CleanMemoryJob synchronizes on it
     * before it rewrites the device's counter data.
     */
    public Object getLockObject()
    {
        return lockObject;
    }

    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        b.append( "[\n" );
        b.append( "\tdbId              = " ).append( dbId ).append( "\n" );
        b.append( "\tdeviceMac         = " ).append( deviceMac ).append( "\n" );
        b.append( "\tdeviceSerial      = " ).append( deviceSerial ).append( "\n" );
        b.append( "\tdeviceType        = " ).append( deviceType ).append( "\n" );
        b.append( "\tOUI               = " ).append( OUI ).append( "\n" );
        b.append( "\thardwareVersion   = " ).append( hardwareVersion ).append( "\n" );
        b.append( "\tsoftwareVersion   = " ).append( softwareVersion ).append( "\n" );
        b.append( "\tgroupId           = " ).append( groupId ).append( "\n" );
        b.append( "\tdeviceIp          = " ).append( deviceIp ).append( "\n" );
        b.append( "\tlastSession       = " ).append( lastSession ).append( "\n" );
        b.append( "\tlastAlarmSession  = " ).append( lastAlarmSession ).append( "\n" );
        b.append( "]\n" );

        return b.toString();
    }

    public void setApplicationStatus( final ApplicationStatus applicationStatus )
    {
        this.applicationStatus = applicationStatus;
    }

    public ApplicationStatus getApplicationStatus()
    {
        return applicationStatus;
    }
}
