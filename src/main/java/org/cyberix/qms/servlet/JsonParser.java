/*
 * Reads the whole body of an HTTP request and parses it as one JSON object. It then passes that
 * object to MemoryDataCollector together with the client's IP address. In TEST mode a Remote_Addr
 * header may give that address; otherwise the connection's remote address is used. Read and parse
 * errors are logged rather than thrown, and the reader is closed in every case.
 */
package org.cyberix.qms.servlet;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.qms.common.ExecuteMode;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.MemoryDataCollector;
import org.cyberix.qms.service.Par;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonParser {


///////////////////////////////////////////////////////////////////////////////
// Parser
///////////////////////////////////////////////////////////////////////////////

    public static void jsonParse (HttpServletRequest req) throws IOException {
///////////////////////////////////////////////////////////////////////////////
// Variables
///////////////////////////////////////////////////////////////////////////////


    StringBuilder sb = new StringBuilder();
    BufferedReader reader = req.getReader();

    try {
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line is rejoined with '\n', so the text ends with a newline even when the body
            // did not.
            sb.append(line).append('\n');
        }
        // The header is consulted only in TEST mode; a missing or empty header falls back to
        // getRemoteAddr().
        String clientIP = Par.mode.equals(ExecuteMode.TEST) ? req.getHeader("Remote_Addr"): null;
        if (clientIP == null || clientIP.isEmpty()) {
            clientIP = req.getRemoteAddr();
        }

        parseInMemory(sb.toString(), clientIP);

    } catch (Exception e) {
        // Only read errors reach here, because parseInMemory logs its own failures; the caller
        // sees no exception either way.
        LogWriter.qms.error(" Error ", e);
    } finally {
        reader.close();
    }
    }

private static void parseInMemory(String data, String ip) {
    JSONParser parser = new JSONParser();
    try {
        LogWriter.json.debug(data);
        // A body whose top level is a JSON array fails this cast; the error is logged, and nothing
        // is collected.
        JSONObject json = (JSONObject)parser.parse(data);

        new MemoryDataCollector(json, ip).collect();
    } catch (Exception e) {
        LogWriter.json.error(e);
    }
}


}
