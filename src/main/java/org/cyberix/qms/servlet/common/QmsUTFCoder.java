/*
 * URL-encodes and URL-decodes request strings as UTF-8, either one string or each element of an
 * array, and logs failures instead of throwing them.
 */
package org.cyberix.qms.servlet.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.cyberix.qms.logger.LogWriter;

public class QmsUTFCoder {

    /**
     * Returns a new array of the same length, with each element passed through the single-string
     * encodeUTF, so a null element becomes "". A null array itself throws NullPointerException.
     */
    public static String[] encodeUTF(String... params ) {
        String[] returns = new String[params.length];
        int i = 0;

        for (String param : params) {
            param = encodeUTF(param);
            returns[i] = param;
            i++;
        }
        return returns;
    }

    public static String encodeUTF(String param) {
        try {
            // URLEncoder writes a space as "+", so "a b" becomes "a+b". If the charset were
            // rejected, the input would be returned unchanged.
            param = URLEncoder.encode(param, "UTF8");
        } catch (UnsupportedEncodingException e) {
            LogWriter.qms.error("QmsUTFCoder: error in encode parameter: " + param, e);
        } catch (NullPointerException ex) {
            LogWriter.qms.error("QmsUTFCoder: param is null", ex);
            return "";
        }
        return param;
    }

    public static String[] decodeUTF(String... params) {
        String[] returns = new String[params.length];
        int i = 0;

        for (String param : params) {
            param = decodeUTF(param);
            returns[i] = param;
            i++;
        }
        return returns;
    }

    public static String decodeUTF(String param) {
        try {
            param = URLDecoder.decode(param, "UTF8");
        } catch (UnsupportedEncodingException e) {
            LogWriter.qms.error("QmsUTFCoder: error in decode parameter: " + param, e);
        } catch (NullPointerException ex) {
            LogWriter.qms.error("QmsUTFCoder: param is null", ex);
            return "";
        } catch (Exception ex) {
            LogWriter.qms.error("QmsUTFCoder: ", ex);
        }
        return param;
    }
}
