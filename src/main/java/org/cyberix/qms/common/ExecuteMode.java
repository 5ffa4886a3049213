package org.cyberix.qms.common;

/**
 * Режимы работы приложения
 */

public enum ExecuteMode {
    TEST(0, "Test mode"),
    SERVLET(1, "QMS Servlet"),
    CLEANER(2, "DB cleaner"),
    UNKNOWN(-1, "???");

    private String ModeStr;
    public int ModeInt;

    private ExecuteMode(int code, String str) {
        this.ModeStr = str;
        this.ModeInt = code;
    }

    /**
     * Returns the description, such as "QMS Servlet", not the constant name, so
     * valueOf(toString()) does not round-trip.
     */
    public String toString() {
        return this.ModeStr;
    }

    public int getCode() {
        return this.ModeInt;
    }
}
