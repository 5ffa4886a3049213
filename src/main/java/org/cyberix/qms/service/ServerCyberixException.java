package org.cyberix.qms.service;

import org.cyberix.qms.tools.Convert;

/**
 * All constructors delegate to CyberixException. The varargs forms combine their parts with
 * Convert.concatObj into one message. The copy constructor keeps the message, code and cause of
 * the given exception.
 */
public class ServerCyberixException extends CyberixException {

    public ServerCyberixException(int code, String mess) {
        super(code, mess);
    }

    public ServerCyberixException(String mess) {
        super(mess);
    }


    public ServerCyberixException(String...mess) {
        super(Convert.concatObj(mess));
    }    
    
    public ServerCyberixException(int code, Object ...mess) {
        super(code, Convert.concatObj(mess));
    }

    public ServerCyberixException(Throwable cause, Object...mess) {
        super(Convert.concatObj(mess), cause);
    }

    public ServerCyberixException(String message, int code, Throwable cause) {
        super(message, code, cause);
    }

    public ServerCyberixException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerCyberixException(CyberixException ee) {
        super(ee.getMessage(), ee.getCode(), ee.getCause());
    }
    
}
