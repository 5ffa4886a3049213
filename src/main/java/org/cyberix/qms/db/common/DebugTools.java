package org.cyberix.qms.db.common;

import java.util.List;

import org.cyberix.qms.responce.ResponseObj;

public class DebugTools {
    /**
     * Null-safe, multi-line dump of the response fields.
     */
    public static String printResponce(ResponseObj msg) {
        StringBuilder str = new StringBuilder();
        if (msg == null) {
            return "msg is null.";
        }
        str.append("---ResponceMsg---");
        str.append("\nCode=");
        str.append(msg.getCode());
        str.append("\nErrorCode=");
        str.append(msg.getErrorCode());
        str.append("\nmessage = ");
        str.append(msg.getMessage());
        str.append("\nstatus=");
        str.append(msg.getStatus());
        str.append("\nRequestID=");
        str.append(msg.getRequestId());
        str.append("\n");
        str.append("---End of ResponceMsg---\n");
        return str.toString();
    }

    /**
     * Null or empty input gives an empty string with no header. %x prints a byte unsigned, so -1
     * shows as 0xff.
     */
    public static  String getBufferStringHex(byte[] array) {
        StringBuilder res = new StringBuilder();
        if (array == null || array.length == 0) return res.toString();
        res.append(String.format(" Array size = %d [", array.length));
        for (int i = 0; i < array.length; i++) {
            res.append(String.format("0x%x,", array[i]));
        }
        res.append("]\n");
        return res.toString();
    }

    /**
     * Unlike the hex variant, bytes are printed signed, so 0xff shows as -1.
     */
    public static String getBufferStringDec(byte[] array) {
        StringBuilder res = new StringBuilder();
        if (array == null || array.length == 0) return res.toString();
        res.append(String.format(" Array size = %d [", array.length));
        for (int i = 0; i < array.length; i++) {
            res.append(String.format("%d ", array[i]));
        }
        res.append("]\n");
        return res.toString();
    }

    /*
    для отладки
     */
    public static String printList(List<?> list){
        if(list == null) return "list is null";
        String result = String.format("list len=%d\n",list.size());
        int n=0;
        // Null elements are skipped but still counted, so the printed indexes match list
        // positions.
        for(Object obj : list){
            if(obj != null)
                result += String.format("[%d] : '%s'\n",n,obj.toString());
            n++;
        }
        return result;
    }
}
