package org.cyberix.qms.common;

public enum ProtocolType {
    UDP(1,"UDP"),
    HLS(2,"HLS"),
    HTTP(3,"HTTP/HTTPS"),
    RTP(4,"RTP"),
    UNKNOWN(0,"UNKNOWN");

    private int code;
    private String name;

    ProtocolType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matches the constant name through toString(), not the display name. "HTTP" finds HTTP, while
     * "HTTP/HTTPS" gives UNKNOWN. Null throws NullPointerException.
     */
    public static ProtocolType getProtocolByName(String name) {
        for (ProtocolType protocolType : ProtocolType.values()) {
            if(name.equals(protocolType.toString())) {
                return protocolType;
            }
        }
        return ProtocolType.UNKNOWN;
    }

    /**
     * Unlisted codes fall back to UNKNOWN, whose own code is 0.
     */
    public static ProtocolType getProtocolByCode(int code) {
        for (ProtocolType protocol : ProtocolType.values()) {
            if(protocol.getCode() == code) {
                return protocol;
            }
        }
        return ProtocolType.UNKNOWN;
    }
}
