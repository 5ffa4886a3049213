/*
 * Enumerates response outcomes, each pairing a numeric code, returned by getCode, with the text
 * that toString returns.
 */
package org.cyberix.qms.responce;

public enum ResponseCode {
    UNKNOWN(0, "UNKNOWN"),
    OK(1, "OK"),
    ACCEPT(2, "ACCEPT"),
    ERROR(3, "ERROR");

    private String CodeStr;
    private int CodeInt;

    ResponseCode(int code, String str) {
        this.CodeStr = str;
        this.CodeInt = code;
    }

    @Override
    public String toString() {
        return CodeStr;
    }

    public int getCode() {
        return CodeInt;
    }

}
