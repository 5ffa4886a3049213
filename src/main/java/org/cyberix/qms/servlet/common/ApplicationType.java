/*
 * Maps application kinds to an int code and a display name, and looks them up by code or by
 * constant name, with UNKNOWN (code 0) as the result when nothing matches.
 */
package org.cyberix.qms.servlet.common;

public enum ApplicationType {
    LINUX_PLUGIN(1, "Linux"),
    ANDROID_APPLICATION(2, "Android"),
    UNKNOWN(0, "UNKNOWN");

    private int code;
    private String name;

    ApplicationType(int code, String name) {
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
     * Unlisted codes fall back to UNKNOWN.
     */
    public static ApplicationType getByCode(int code) {
        for (ApplicationType type : ApplicationType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return ApplicationType.UNKNOWN;
    }

    /**
     * Matches the constant name, as ProtocolType.getProtocolByName does.
     */
    public static ApplicationType getByName(String name) {
        for (ApplicationType type : ApplicationType.values()) {
            // toString here is the constant name, so getByName("LINUX_PLUGIN") finds LINUX_PLUGIN
            // while getByName("Linux") gives UNKNOWN, as does a null name.
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return ApplicationType.UNKNOWN;
    }
}
