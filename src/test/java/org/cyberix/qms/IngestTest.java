/*
 * Posts device reports to /qms and checks where their data lands. The devices, products, casts and
 * counters tables and the in-memory device store fill as the report arrives. The cast switch,
 * value and alarm tables fill only once their queues write. A and B are sample bodies, and tests
 * build variants from them by string replace, including the serial. RUN is added to every serial,
 * and dev finds a device's id from its suffixed serial.
 */
package org.cyberix.qms;

import static org.cyberix.qms.QmsServer.query;
import static org.cyberix.qms.QmsServer.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Device reports at /qms: rows in the tables, the queues, memory. */
public class IngestTest {

    /**
     * One UDP multicast block with two counters. The CCErrors value is sent as a string, and the
     * database later holds it as 3.0.
     */
    static final String A = "{\"Serial\":\"T3:IN:01\",\"SoftwareVersion\":\"3.2.1\",\"FactoryNumber\":\"SN-T3IN1\","
            + "\"ProductClass\":\"NV-310\",\"OUI\":\"001A79\",\"HardwareVersion\":\"1.0\","
            + "\"Stats\":[{\"Subsystem\":\"IPTV.UDP\",\"MulticastGroup\":\"udp://239.33.1.10:1234\",\"Channel\":\"10\","
            + "\"TimeStart\":\"17.12.2024 10:00:00\",\"TimeEnd\":\"17.12.2024 10:05:00\","
            + "\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\",\"Value\":4150.5},"
            + "{\"Name\":\"CCErrors\",\"Type\":\"long\",\"Value\":\"3\"}]}]}";
    /**
     * An HLS block and an HTTP block, so one device reports two different casts in one body.
     */
    static final String B = "{\"Serial\":\"T3:IN:02\",\"SoftwareVersion\":\"3.2.1\",\"FactoryNumber\":\"SN-T3IN2\","
            + "\"ProductClass\":\"NV-300\",\"OUI\":\"001A79\",\"HardwareVersion\":\"2.0\",\"Stats\":["
            + "{\"Subsystem\":\"IPTV.HLS\",\"Playlist\":\"http://t3in.example/ch5/index.m3u8\",\"Channel\":\"5\","
            + "\"TimeStart\":\"17.12.2024 11:00:00\",\"TimeEnd\":\"17.12.2024 11:10:00\","
            + "\"Counters\":[{\"Name\":\"Buffering\",\"Type\":\"long\",\"Value\":2}]},"
            + "{\"Subsystem\":\"IPTV.HTTP\",\"URL\":\"http://t3in.example/movie42.ts\",\"Channel\":\"0\","
            + "\"TimeStart\":\"17.12.2024 11:10:00\",\"TimeEnd\":\"17.12.2024 11:20:00\","
            + "\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\",\"Value\":2500}]}]}";

    /** Serials of this run, so that reruns on one database do not meet old rows. */
    static final String RUN = ":" + System.currentTimeMillis() % 1000000;

    @BeforeClass
    public static void start() throws Exception {
        QmsServer.loginAdmin();
    }

    /**
     * Returns null when no device has that serial, which the dropped-body test relies on.
     */
    static String dev(String mac) throws Exception {
        return query("SELECT id FROM devices WHERE mac='" + mac + RUN + "'");
    }

    @Test
    public void reportsFillTablesQueuesAndMemory() throws Exception {
        assertEquals(200, report(A.replace("T3:IN:01", "T3:IN:01" + RUN), "10.133.1.5").code);
        assertEquals(200, report(B.replace("T3:IN:02", "T3:IN:02" + RUN), "10.133.1.6").code);
        // dates before JsonCons.LOWEST_VALID_DATE (2013): kept, but alarmed, and no cast switch
        report(A.replace("T3:IN:01", "T3:IN:05" + RUN).replace("17.12.2024 10:05", "17.12.2012 10:10")
                .replace("17.12.2024", "17.12.2012").replace(",{\"Name\":\"CCErrors\",\"Type\":\"long\",\"Value\":\"3\"}", ""), "10.133.1.9");
        String a = dev("T3:IN:01"), b = dev("T3:IN:02"), old = dev("T3:IN:05");
        assertEquals("10.133.1.5|SN-T3IN1|NV-310", query("SELECT CONCAT_WS('|',ip,serial,product_type) FROM devices WHERE id=" + a));
        assertEquals(query("SELECT id FROM products WHERE name='NV-300'"), query("SELECT product_id FROM devices WHERE id=" + b));
        // The cast type follows the block's subsystem: 1 for UDP, 2 for HLS, 3 for HTTP.
        assertEquals("1", query("SELECT type FROM casts WHERE url='udp://239.33.1.10:1234'"));
        assertEquals("2", query("SELECT type FROM casts WHERE url='http://t3in.example/ch5/index.m3u8'"));
        assertEquals("3", query("SELECT type FROM casts WHERE url='http://t3in.example/movie42.ts'"));
        // A's two counters are registered for its product under protocol type 1.
        assertEquals("2", query("SELECT COUNT(*) FROM counters c JOIN products p ON p.id=c.product_id"
                + " WHERE p.name='NV-310' AND c.protocol_type=1 AND c.name IN ('Bitrate','CCErrors')"));
        assertTrue(QmsServer.get("/memoryDeviceData/search?mac=" + QmsServer.enc("T3:IN:01" + RUN)).text().contains("SN-T3IN1"));
        // the switch, value and alarm queues each write at most once a minute
        String written = "SELECT (SELECT COUNT(*) FROM cast_switch WHERE dev_id=" + b + ")=2 AND (SELECT COUNT(*) FROM value_dbl WHERE dev_id IN ("
                + a + "," + b + "))=3 AND (SELECT COUNT(*) FROM alarm_devices WHERE dev_id IN (" + a + "," + old + "))=2";
        // The queues write at most once a minute, so the loop polls every second for up to 80
        // seconds until the combined check is true. Device a brings one value row and b two,
        // making the 3 awaited, and b's two blocks give two switches. The asserts after the loop
        // then name the part that failed.
        long end = System.currentTimeMillis() + 80000;
        while (System.currentTimeMillis() < end && !"1".equals(query(written)))
            Thread.sleep(1000);
        assertEquals("2", query("SELECT COUNT(*) FROM cast_switch WHERE dev_id=" + b));
        assertEquals(3.0, Double.parseDouble(query("SELECT value FROM value_dbl WHERE dev_id=" + a)), 0);
        assertEquals("2", query("SELECT COUNT(*) FROM value_dbl WHERE dev_id=" + b));
        assertEquals("1", query("SELECT COUNT(*) FROM alarm_devices WHERE dev_id=" + a));
        assertEquals("1", query("SELECT COUNT(*) FROM alarm_devices WHERE dev_id=" + old));
        assertEquals("0", query("SELECT COUNT(*) FROM cast_switch WHERE dev_id=" + old));
    }

    @Test
    public void blockWithEqualStartAndEndIsRatedAsOneMinute() throws Exception {
        // Buffering of NV-300 over HLS alarms above 1 a minute
        report(B.replace("T3:IN:02", "T3:IN:06" + RUN).replace("11:10:00\",\"Counters\":[{\"Name\":\"Buffering", "11:00:00\",\"Counters\":[{\"Name\":\"Buffering")
                .replace("\"Value\":2}", "\"Value\":1}"), "10.133.1.10");
        assertEquals("0", query("SELECT COUNT(*) FROM devices WHERE last_alarm_session IS NOT NULL AND id=" + dev("T3:IN:06")));
    }

    @Test
    public void secondReportUpdatesTheSameRowAndKeepsUnsentFields() throws Exception {
        report("{\"Serial\":\"T3:IN:03" + RUN + "\",\"SoftwareVersion\":\"3.0\",\"FactoryNumber\":\"SN-T3IN3\",\"ProductClass\":\"NV-310\","
                + "\"OUI\":\"001A79\",\"HardwareVersion\":\"1.0\",\"Stats\":[]}", "10.133.1.7");
        String id = dev("T3:IN:03");
        // The second report sends only the serial, a new software version and Stats.
        report("{\"Serial\":\"T3:IN:03" + RUN + "\",\"SoftwareVersion\":\"4.0\",\"Stats\":[]}", "10.133.1.7");
        assertEquals("1", query("SELECT COUNT(*) FROM devices WHERE mac='T3:IN:03" + RUN + "'"));
        // The row keeps its id, takes the new version, and keeps the serial and hardware version
        // that the second report left out.
        assertEquals(id + "|4.0|10.133.1.7|SN-T3IN3|1.0",
                query("SELECT CONCAT_WS('|',id,software_version,ip,serial,hardware_version) FROM devices WHERE mac='T3:IN:03" + RUN + "'"));
    }

    @Test
    public void bodyWithMissingFieldIsDroppedAndServerGoesOn() throws Exception {
        // A body without the other device fields still gets 200 but creates no row. The full
        // report that follows is stored, so reporting goes on after the dropped body.
        assertEquals(200, report("{\"Serial\":\"T3:IN:04" + RUN + "\",\"SoftwareVersion\":\"1\",\"Stats\":[]}", "10.133.1.8").code);
        assertNull(dev("T3:IN:04"));
        report("{\"Serial\":\"T3:IN:04" + RUN + "\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN-4\",\"ProductClass\":\"TC-1\","
                + "\"OUI\":\"001A79\",\"HardwareVersion\":\"1\",\"Stats\":[]}", "10.133.1.8");
        assertEquals("TC-1", query("SELECT product_type FROM devices WHERE mac='T3:IN:04" + RUN + "'"));
    }
}
