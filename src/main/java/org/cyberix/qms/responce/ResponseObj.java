/*
 * A serializable response holding an outcome code, an error reason, a message, a status text and a
 * request id. Every constructor chains to the two-argument one, which sets the message and status
 * to empty strings and the id to 0. getFullMessage joins the code, the error reason and the
 * message into one readable line.
 */
package org.cyberix.qms.responce;

import java.io.Serializable;

public class ResponseObj implements Serializable {
    private ResponseCode Code;
    private ResponseErrorCode ErrorCode;
    private String Message;
    private String Status;
    private long RequestId;

    /**
     * UNKNOWN with NONE adds no prefixes, so getFullMessage then returns only the message.
     */
    public ResponseObj() {
        this(ResponseCode.UNKNOWN, ResponseErrorCode.NONE);
    }

    public ResponseObj(ResponseCode Code) {
        this(Code, ResponseErrorCode.NONE);
    }

    public ResponseObj(ResponseCode Code, ResponseErrorCode ErrorCode) {
        Message = "";
        Status = "";
        RequestId = 0;
        this.Code = Code;
        this.ErrorCode = ErrorCode;
    }

    /**
     * The two-argument call sets the defaults first, and these assignments then replace them.
     */
    public ResponseObj(ResponseCode Code, ResponseErrorCode ErrorCode, String Message, String Status, long RequestId) {
        this(Code, ErrorCode);
        this.Message = Message;
        this.Status = Status;
        this.RequestId = RequestId;
    }

    /**
     * Each prefix is skipped when it holds its neutral value. For example, ERROR with
     * DB_NOT_FOUND_USER and message "id 5" gives "ERROR: User not found. id 5", and OK with NONE
     * gives "OK: id 5".
     */
    public String getFullMessage() {
        String res = "";
        if (Code != ResponseCode.UNKNOWN)
            res += Code.toString()+": ";
        if (ErrorCode != ResponseErrorCode.NONE)
            res += ErrorCode.toString()+". ";
        res += Message;
        return res;
    }


    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public ResponseCode getCode() {
        return Code;
    }

    public void setCode(ResponseCode code) {
        Code = code;
    }

    public ResponseErrorCode getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(ResponseErrorCode errorCode) {
        ErrorCode = errorCode;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public long getRequestId() {
        return RequestId;
    }

    public void setRequestId(long requestId) {
        RequestId = requestId;
    }

}
