/*
 * Lists the known subsystems, each with a display name, a transport protocol, the JSON field that
 * holds its cast address and whether it reports counters or applications. getSubsystem maps a
 * display name back to its constant and falls back to UNKNOWN.
 */
package org.cyberix.qms.service;

import org.cyberix.qms.common.JsonCons;
import org.cyberix.qms.common.ProtocolType;

public enum SubsystemType {

    /*Subsystems grouped by transport protocol*/
    IPTV_BROADCAST("IPTV.Broadcast", ProtocolType.UDP, JsonCons.MULTICAST_GROUP, BlockType.COUNTERS),
    IPTV_BROADCAST_HLS("IPTV.Broadcast.HLS", ProtocolType.HLS, JsonCons.PLAY_LIST, BlockType.COUNTERS),
    IPTV_UDP("IPTV.UDP", ProtocolType.UDP, JsonCons.MULTICAST_GROUP, BlockType.COUNTERS),
    IPTV_HLS("IPTV.HLS", ProtocolType.HLS, JsonCons.PLAY_LIST, BlockType.COUNTERS),
    IPTV_HTTP("IPTV.HTTP", ProtocolType.HTTP, JsonCons.URL, BlockType.COUNTERS),
    /**
     * IPTV_HTTPS shares ProtocolType.HTTP, and so the same code, with IPTV_HTTP; only the display
     * name tells them apart.
     */
    IPTV_HTTPS("IPTV.HTTPS", ProtocolType.HTTP, JsonCons.URL, BlockType.COUNTERS),
    IPTV_RTP("IPTV.RTPNoRTCP", ProtocolType.RTP, JsonCons.URL, BlockType.COUNTERS),
    TC_SUBSYSTEM("Remote session", ProtocolType.UNKNOWN, JsonCons.MULTICAST_GROUP, BlockType.COUNTERS),

    /*Application subsystems*/
    ANDROID_APPLICATIONS("Android.Applications", null, null, BlockType.APPLICATION),
    /**
     * The application subsystems have neither a protocol nor a cast field.
     */
    LINUX_APPLICATIONS("Linux.Applications", null, null, BlockType.APPLICATION),
    
    //Fallback for unrecognized subsystem names
    UNKNOWN("Unknown", ProtocolType.UNKNOWN, null, null);
    
    public enum BlockType{
        APPLICATION, 
        COUNTERS
    }

    private ProtocolType protocolType;
    private String subsystemName;
    private String castField;
    private BlockType blockType;
    
    SubsystemType(String name, ProtocolType protocolType, String castField, BlockType block) {

        subsystemName = name;
        this.protocolType = protocolType;
        this.castField = castField;
        blockType = block;
    }
    
    public BlockType getBlockType(){
        return blockType;
    }
    
    public String getCastField(){
        return castField;
    }

    /**
     * Delegates to the protocol. ANDROID_APPLICATIONS and LINUX_APPLICATIONS have none, so call
     * this only for the other constants.
     */
    public int getCode() {
        return protocolType.getCode();
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    /**
     * Compares param with the display names from toString, case-sensitively. "IPTV.HLS" gives
     * IPTV_HLS, but "IPTV_HLS" gives UNKNOWN, as does any other unmatched name; param must not be
     * null.
     */
    public static SubsystemType getSubsystem(String param) {
        for (SubsystemType subsystemType : SubsystemType.values()) {
            if (param.equals(subsystemType.toString())) {
                return subsystemType;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return subsystemName;
    }
}
