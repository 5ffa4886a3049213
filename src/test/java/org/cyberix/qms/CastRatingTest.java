package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;

import org.junit.Test;

/** The cast pages of the four protocols: ratings from the popularity tables, and their charts. */
public class CastRatingTest {

    /** Page, subsystem, the report's cast field, protocol code. */
    private static final String[][] FAMILIES = {
            {"castMC", "IPTV.UDP", "MulticastGroup", "1", "udp://239.46.0.1:"},
            {"castHLS", "IPTV.HLS", "Playlist", "2", "http://hls46.example/"},
            {"castHTTP", "IPTV.HTTP", "URL", "3", "http://http46.example/"},
            {"castRTP", "IPTV.RTPNoRTCP", "URL", "4", "rtp://239.46.0.4:"}};

    @Test
    public void searchRatesEachCastByItsShareOfTheProtocolSeconds() throws Exception {
        QmsServer.loginAdmin();
        for (String[] f : FAMILIES) {
            String url = f[4] + System.currentTimeMillis() % 100000;
            QmsServer.report("{\"Serial\":\"00:4C:79:00:00:0" + f[3] + "\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN-46"
                    + f[3] + "\",\"ProductClass\":\"NV-310\",\"OUI\":\"004C79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":\""
                    + f[1] + "\",\"" + f[2] + "\":\"" + url + "\",\"Channel\":\"46\",\"TimeStart\":\"" + JobsTest.ago(10)
                    + "\",\"TimeEnd\":\"" + JobsTest.ago(5) + "\",\"Counters\":[]}]}", "10.46.0." + f[3]);
            String cast = QmsServer.query("SELECT id FROM casts WHERE url = '" + url + "'");
            QmsServer.update("INSERT INTO cast_hour_popularity (count_time, cast_id, protocol_type, sec_count) VALUES"
                    + " (NOW() - INTERVAL 30 MINUTE, " + cast + ", " + f[3] + ", 1000)");
            try {
                String all = QmsServer.query("SELECT SUM(sec_count) FROM cast_hour_popularity WHERE protocol_type = " + f[3]
                        + " AND count_time BETWEEN NOW() - INTERVAL 4 HOUR AND NOW()");
                String rating = new DecimalFormat("#.##").format(100000.0 / Long.parseLong(all));
                String grid = QmsServer.get("/" + f[0] + "/search?time_type=LAST_4_HOURS&page=1&rows=20&_search=true&url="
                        + QmsServer.enc(url)).text();
                assertTrue(f[0] + " " + grid, grid.contains("\"rating\":\"" + rating + "\""));
            } finally {
                QmsServer.update("DELETE FROM cast_hour_popularity WHERE cast_id = " + cast);
            }
        }
    }

    @Test
    public void chartsArePngsAndShareChartsNeedATopType() throws Exception {
        QmsServer.loginAdmin();
        for (String[] f : FAMILIES) {
            for (String chart : new String[]{"sharePieGraph", "shareBarGraph"}) {
                String path = "/" + f[0] + "/" + chart + "?time_type=LAST_DAY";
                assertTrue(path, QmsServer.get(path + "&top_type=TOP_10").isPng());
                assertEquals(path, 400, QmsServer.get(path).code);
            }
            assertTrue(f[0], QmsServer.get("/" + f[0] + "/graphic?time_type=LAST_DAY").isPng());
        }
    }
}
