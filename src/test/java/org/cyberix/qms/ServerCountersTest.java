/*
 * Checks the server counters endpoints of a running QmsServer: reading the counter list as JSON,
 * changing a counter's aggregation and bounds through /serverCounters/update, and reading and
 * setting the aggregation time. Each test logs in as admin first. Results are checked both in the
 * JSON replies and in counters.xml on disk. Tests that write take a byte snapshot of counters.xml
 * and, in a finally block, send requests that set the values back and then restore the file, so
 * later tests see the starting values.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** The server counters page: the counters of counters.xml, their aggregation and bounds, the aggregation time. */
public class ServerCountersTest {

    /**
     * Read straight from disk to prove that an update is written through to the file, not only
     * kept in memory.
     */
    private static final File XML = new File(QmsServer.WEBAPP, "WEB-INF/conf/counters.xml");
    /**
     * Ends with "aggregation=" so callers append the value, as in BITRATE + "MAX".
     */
    private static final String BITRATE = "/serverCounters/update?counterName=Bitrate&protocol=HTTP&device_type=NV30&aggregation=";
    private static final String BUFFERING = "/serverCounters/update?counterName=Buffering&protocol=HLS&device_type=NV30&aggregation=SUM";

    /**
     * Fetches the whole list on every call, so it shows the latest update. A counter must match
     * name, device type and protocol together. Returns null when none matches, so a caller's get
     * then throws NullPointerException.
     */
    private static JSONObject counter(String name, String deviceType, String protocol) throws Exception {
        for (Object o : (JSONArray) JSONValue.parse(QmsServer.get("/serverCounters/availableServerCounters").text())) {
            JSONObject c = (JSONObject) o;
            if (name.equals(c.get("counter")) && deviceType.equals(c.get("device_type")) && protocol.equals(c.get("protocol")))
                return c;
        }
        return null;
    }

    private static String xml() throws Exception {
        return new String(Files.readAllBytes(XML.toPath()), "UTF-8");
    }

    @Test
    public void listsTheCountersOfCountersXml() throws Exception {
        QmsServer.loginAdmin();
        assertEquals("AVG", counter("Bitrate", "NV31", "UDP").get("aggregation"));
        JSONObject ccErrors = counter("CCErrors", "NV31", "UDP");
        assertEquals("ERROR", ccErrors.get("counter_type"));
        assertEquals(0.1, ccErrors.get("max"));
        assertEquals(0.0, ccErrors.get("min"));
    }

    @Test
    public void anUpdateChangesTheCounterAndCountersXml() throws Exception {
        QmsServer.loginAdmin();
        // Snapshot of the file as it was before any update, written back in the finally block.
        byte[] before = Files.readAllBytes(XML.toPath());
        try {
            assertEquals("Изменения применены", QmsServer.get(BITRATE + "MAX").text().trim());
            assertEquals("MAX", counter("Bitrate", "NV30", "HTTP").get("aggregation"));
            assertTrue(xml().contains("<aggregation>MAX</aggregation>"));

            assertEquals("Изменения применены", QmsServer.get(BUFFERING + "&min=0.5&max=5").text().trim());
            assertEquals(5.0, counter("Buffering", "NV30", "HLS").get("max"));
            assertTrue(xml().contains("<max>5.0</max>") && xml().contains("<min>0.5</min>"));
            // Sending the same bounds again gives a different reply that reports no change.
            assertTrue(QmsServer.get(BUFFERING + "&min=0.5&max=5").text().contains("не изменены"));
        } finally {
            // The requests run before the file is overwritten, because they themselves rewrite
            // counters.xml and would otherwise replace the restored snapshot.
            QmsServer.get(BITRATE + "AVG");
            // Puts max back to 1, the value the bounds test expects for this counter.
            QmsServer.get(BUFFERING + "&min=NaN&max=1");
            Files.write(XML.toPath(), before);
        }
        // Checked after the finally block, so it fails if the restore did not take effect.
        assertEquals("AVG", counter("Bitrate", "NV30", "HTTP").get("aggregation"));
    }

    @Test
    public void anUpdateNeedsItsParametersAndShortBounds() throws Exception {
        QmsServer.loginAdmin();
        // Without min the request is refused with 400. The next request lacks counterName and gets
        // 400 as well.
        assertEquals(400, QmsServer.get(BUFFERING + "&max=5").code);
        assertEquals(400, QmsServer.get("/serverCounters/update?protocol=HLS&device_type=NV30&aggregation=SUM&min=0&max=5").code);
        // A max of 9 characters is refused with 417 and a message naming a limit of 8.
        QmsServer.Reply tooLong = QmsServer.get(BUFFERING + "&min=0&max=123456789");
        assertEquals(417, tooLong.code);
        assertTrue(tooLong.text().contains("Максимальное кол-во символов - 8"));
        // Max is still 1.0, so the refused requests changed nothing.
        assertEquals(1.0, counter("Buffering", "NV30", "HLS").get("max"));
    }

    @Test
    public void readsAndSetsTheAggregationTime() throws Exception {
        QmsServer.loginAdmin();
        byte[] before = Files.readAllBytes(XML.toPath());
        // The current time type, sent back in the finally block.
        String time = QmsServer.get("/serverCounters/maxAggregationTime").text().trim();
        try {
            assertEquals("Изменение успешно", QmsServer.get("/serverCounters/maxAggregationTime?time_type=LAST_30_MIN").text().trim());
            assertEquals("LAST_30_MIN", QmsServer.get("/serverCounters/maxAggregationTime").text().trim());
            // LAST_30_MIN is stored in milliseconds: 30 × 60 × 1000 = 1800000.
            assertTrue(xml().contains("<aggregation_max_time>1800000</aggregation_max_time>"));
            // An unsupported type is refused, and the next read shows the value unchanged.
            assertEquals("Некорректное значение", QmsServer.get("/serverCounters/maxAggregationTime?time_type=LAST_DAY").text().trim());
            assertEquals("LAST_30_MIN", QmsServer.get("/serverCounters/maxAggregationTime").text().trim());
        } finally {
            QmsServer.get("/serverCounters/maxAggregationTime?time_type=" + time);
            Files.write(XML.toPath(), before);
        }
    }
}
