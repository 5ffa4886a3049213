/*
 * Null-tolerant helpers for servlet output: callers get a byte stream for PNG images or a UTF-8
 * writer for HTML, both marked as not cacheable, then release them through flush and close. Flush
 * and close errors are logged at debug level and swallowed, so calling code never sees them. Small
 * request checks read the User-Agent header.
 */
package org.cyberix.qms.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.logger.LogWriter;

public class Utils {

    public static void close(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        // Flushing first pushes buffered bytes out before the stream is released.
        flush(outputStream);
        try {
            outputStream.close();
        } catch (IOException e) {
            LogWriter.l.debug("Close outputStream error", e);
        }
    }

    public static void close(PrintWriter writer) {
        if (writer == null) {
            return;
        }
        flush(writer);
        writer.close();
    }

    public static void flush(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.flush();
        } catch (IOException e) {
            LogWriter.l.debug("Flush outputStream error", e);
        }
    }

    public static void flush(PrintWriter writer) {
        if (writer == null) {
            return;
        }
        writer.flush();
    }

    /**
     * Content type and headers are set before the body stream is taken, since the servlet API
     * ignores them once the response is committed.
     */
    public static OutputStream getOutputStream(HttpServletResponse response) throws IOException {
        response.setContentType("image/png");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "must-revalidate, no-store, no-cache");
        response.setDateHeader("Expires", 0);
        return response.getOutputStream();
    }

    public static PrintWriter getPrintWriter(HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=utf8");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "must-revalidate, no-store, no-cache");
        response.setDateHeader("Expires", 0);
        OutputStream os = response.getOutputStream();
        // Wraps the response byte stream and encodes text as UTF-8 here; autoflush makes each
        // println flush.
        return new PrintWriter(new OutputStreamWriter(os, "utf8"), true);
    }

    /**
     * Разбить строку на подстроки по разделителям ':', ';' и пробельным символам
     *
     * @param dopInfo входная строка
     * @return массив подстрок
     */
    public static String[] split(String dopInfo) {
        // Adjacent delimiters give empty strings between them, and trailing empties are dropped:
        // "a::b;" yields "a", "", "b". Null input throws NullPointerException.
        return dopInfo.split("[:;\\s\n\r]");
    }


    public static boolean isChrome(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        // The lowercase substring test makes any user agent containing "webkit", in any case,
        // return true.
        return userAgent != null && userAgent.toLowerCase().contains("webkit");
    }

    public static boolean isIE(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent != null && userAgent.toLowerCase().contains("msie");
    }
}
