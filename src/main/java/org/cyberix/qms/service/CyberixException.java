package org.cyberix.qms.service;

import org.cyberix.qms.tools.Convert;

/**
 * A checked exception that carries an integer code along with its message and cause. The public
 * constants are the code values callers pass in. Every constructor that takes no code leaves it at
 * 0.
 */
public class CyberixException extends Exception {

    /**
     * 0 means that no code was given.
     */
    private int code;
    /**
     * Could not read counter(-s) for the switch
     */
    public static final int SNMP_TIMEOUT = 1000;
    /**
     * ERROR
     */
    public static final int ERROR = 300;
    /**
     * WARNING
     */
    public static final int WARN = 301;
    /**
     * SYSTEM ERROR
     */
    public static final int SYSTEM_ERROR = 999;
    /**
     * BAD_PARAMETER
     */
    public static final int BAD_PARAMETER = 101;
    /**
     * INTERNAL ERROR
     */
    public static final int INTERNAL = 1;
    /**
     * PRIVATE KEY GENERATE ERROR
     */
    public static final int NO_GENERATE_KEY = 2;
    /**
     * Duplicate entry for key 'PRIMARY'
     */
    public static final int DUPLICATE_ITEM = 3;
    /**
     * MESSAGE_ERROR_EXC
     */
    public static final int MESSAGE_ERROR_EXC = 4;

    public CyberixException(int code, String mess) {
        super(mess);
        this.code = code;
    }

    public CyberixException(String mess) {
        super(mess);
        this.code = 0;
    }

    public CyberixException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public CyberixException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public CyberixException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    /**
     * The code is not assigned here, so it keeps the int default of 0. The message is the varargs
     * joined by Convert.concatObj.
     */
    public CyberixException(Throwable cause, Object... mess) {
        super(Convert.concatObj(mess), cause);
    }

    /**
     * The new message is mess followed directly by e's message. For example, "Save failed: " and
     * "timeout" give "Save failed: timeout". e becomes the cause, but its code is not copied.
     */
    public CyberixException(CyberixException e, String mess) {
        super(mess + e.getMessage(), e);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
