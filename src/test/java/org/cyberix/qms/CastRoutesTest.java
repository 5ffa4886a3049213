/*
 * Drives the four cast pages over HTTP after one box per protocol has reported a cast, then checks
 * search, renaming, CSV import, ratings, charts and the black_url exclusion list, confirming each
 * effect with SQL. PAGES and SUBSYSTEMS are parallel: index i names a page and its protocol's
 * report fragment, and the casts table stores that protocol as type i + 1. Tests that add rows of
 * their own either put the run's millisecond in the URL or delete them in finally; the casts from
 * start stay for every test.
 */
package org.cyberix.qms;

import static org.cyberix.qms.QmsServer.enc;
import static org.cyberix.qms.QmsServer.get;
import static org.cyberix.qms.QmsServer.query;
import static org.cyberix.qms.QmsServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cast pages of the four protocols, their ratings and charts, and their exclusion lists. */
public class CastRoutesTest {

    static final String[] PAGES = {"castMC", "castHLS", "castHTTP", "castRTP"};
    /**
     * Each entry holds a subsystem name, a closing quote-comma-quote and the key that carries that
     * protocol's URL, so report splices it in as "Subsystem":"IPTV.UDP","MulticastGroup":"<url>".
     */
    static final String[] SUBSYSTEMS = {"IPTV.UDP\",\"MulticastGroup", "IPTV.HLS\",\"Playlist", "IPTV.HTTP\",\"URL",
            "IPTV.RTPNoRTCP\",\"URL"};

    @BeforeClass
    public static void start() throws Exception {
        QmsServer.loginAdmin();
        // Four boxes, one per protocol, each report the "/a" cast of its own page.
        for (int i = 0; i < 4; i++)
            report("T3:CA:0" + i, "10.133.3." + (i + 1), SUBSYSTEMS[i], "t3cast://" + PAGES[i] + "/a");
    }

    static void report(String serial, String ip, String subsystem, String url) throws Exception {
        // The report's times are fixed and its only counter is Bitrate at 1; the URL lands under
        // the key carried in subsystem.
        QmsServer.report("{\"Serial\":\"" + serial + "\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN\",\"ProductClass\":\"NV-310\","
                + "\"OUI\":\"001A79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":\"" + subsystem + "\":\"" + url + "\","
                + "\"Channel\":\"1\",\"TimeStart\":\"17.12.2024 10:00:00\",\"TimeEnd\":\"17.12.2024 10:05:00\","
                + "\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\",\"Value\":1}]}]}", ip);
    }

    static String search(String page, String url, String extra) throws Exception {
        return get("/" + page + "/search?page=1&rows=50&_search=true&url=" + enc(url) + extra).text();
    }

    static String id(String url) throws Exception {
        // Gives null when no cast has this URL, which the exclusion tests check with assertNull.
        return query("SELECT id FROM casts WHERE url='" + url + "'");
    }

    @Test
    public void searchListsTheCastsOfItsProtocol() throws Exception {
        for (int i = 0; i < 4; i++) {
            String rows = search(PAGES[i], "t3cast://", "");
            for (String other : PAGES)
                assertEquals(rows, other.equals(PAGES[i]), rows.contains("t3cast:\\/\\/" + other + "\\/a"));
            // castMC is type 1, castHLS 2, castHTTP 3 and castRTP 4.
            assertEquals(String.valueOf(i + 1), query("SELECT type FROM casts WHERE url='t3cast://" + PAGES[i] + "/a'"));
        }
    }

    @Test
    public void updateRenamesOnlyOnItsOwnPage() throws Exception {
        for (String page : PAGES) {
            String id = id("t3cast://" + page + "/a");
            assertEquals("OK", get("/" + page + "/update?id=" + id + "&short_name=" + page + "Name").text().trim());
            assertTrue(search(page, "t3cast://" + page + "/a", "&short_name=" + page + "Name").contains("\"records\":1"));
        }
        // Renaming castMC's cast through the castRTP page is refused with ERROR, and the next line
        // shows its name untouched.
        assertTrue(get("/castRTP/update?id=" + id("t3cast://castMC/a") + "&short_name=x").text().startsWith("ERROR"));
        assertEquals("castMCName", query("SELECT short_name FROM casts WHERE url='t3cast://castMC/a'"));
    }

    @Test
    public void loadFileNamesNewAndKnownCasts() throws Exception {
        for (String page : PAGES) {
            // Two CSV lines: the known cast /a with a quoted name, and a new /a2 whose name has a
            // leading space; that name is later stored trimmed, as "New castMC".
            String csv = "t3cast://" + page + "/a,\"Known " + page + "\"\nt3cast://" + page + "/a2, New " + page + "\n";
            assertEquals(QmsServer.base() + "/" + page + "?file_error=OK",
                    QmsServer.upload("/" + page, "/" + page + "/loadFile", "t3.csv", csv.getBytes(StandardCharsets.UTF_8)).location);
            String rows = search(page, "t3cast://" + page + "/a", "&sidx=short_name&sord=asc");
            // Sorted by short_name ascending, "Known ..." comes before "New ...", and the prefix
            // /a matches both /a and /a2, so records is 2.
            assertTrue(rows, rows.indexOf("Known " + page) < rows.indexOf("New " + page) && rows.contains("\"records\":2"));
        }
        // a device then reports the imported cast: it keeps its row and name
        report("T3:CA:09", "10.133.3.9", SUBSYSTEMS[0], "t3cast://castMC/a2");
        // One row after the report shows the box's URL matched the imported cast instead of adding
        // a second row.
        assertEquals("1", query("SELECT COUNT(*) FROM casts WHERE url='t3cast://castMC/a2'"));
        assertEquals("New castMC", query("SELECT short_name FROM casts WHERE url='t3cast://castMC/a2'"));
    }

    @Test
    public void loadFileSkipsLinesWithoutAName() throws Exception {
        // e1's name is empty quotes and e2's only spaces; both are skipped and the import still
        // reports OK.
        String csv = "t3cast://castMC/e1,\"\"\nt3cast://castMC/e2,  \nt3cast://castMC/e3, Named e3\n";
        assertEquals(QmsServer.base() + "/castMC?file_error=OK",
                QmsServer.upload("/castMC", "/castMC/loadFile", "t3.csv", csv.getBytes(StandardCharsets.UTF_8)).location);
        assertEquals("Named e3", query("SELECT short_name FROM casts WHERE url='t3cast://castMC/e3'"));
        assertNull(id("t3cast://castMC/e1"));
    }

    @Test
    public void ratingIsTheShareOfSecondsOfTheProtocol() throws Exception {
        String run = "r" + System.currentTimeMillis() + "-"; // new on every run, so the casts have no history
        report("T3:CA:10", "10.133.3.10", SUBSYSTEMS[3], "t3cast://castRTP/" + run + "1");
        report("T3:CA:11", "10.133.3.11", SUBSYSTEMS[3], "t3cast://castRTP/" + run + "2");
        String r1 = id("t3cast://castRTP/" + run + "1"), r2 = id("t3cast://castRTP/" + run + "2");
        // r1 has 100 and r2 300 seconds an hour ago, both inside LAST_2_HOURS; r1's 5000 three
        // hours ago is outside it and, if counted, would put r1 first.
        update("INSERT INTO cast_hour_popularity (count_time,cast_id,protocol_type,sec_count) VALUES"
                + " (NOW()-INTERVAL 1 HOUR," + r1 + ",4,100), (NOW()-INTERVAL 1 HOUR," + r2 + ",4,300),"
                + " (NOW()-INTERVAL 3 HOUR," + r1 + ",4,5000)");
        try {
            // the share of all RTP seconds of the window, other casts' too
            double all = Long.parseLong(query("SELECT SUM(sec_count) FROM cast_hour_popularity WHERE protocol_type=4"
                    + " AND count_time BETWEEN NOW() - INTERVAL 2 HOUR AND NOW()"));
            DecimalFormat f = new DecimalFormat("#.##");
            String rows = get("/castRTP/search?page=1&rows=2&time_type=LAST_2_HOURS&_search=true&url=" + enc("t3cast://castRTP/" + run)).text();
            // If these were the only RTP seconds, all = 400: r2 is 300 / 400 * 100 = 75 and listed
            // first, r1 is 25.
            assertTrue(rows, rows.indexOf(run + "2") < rows.indexOf(run + "1") && rows.contains("\"rating\":\"" + f.format(300 / all * 100) + "\"")
                    && rows.contains("\"rating\":\"" + f.format(100 / all * 100) + "\""));
        } finally {
            update("DELETE FROM cast_hour_popularity WHERE cast_id IN (" + r1 + "," + r2 + ")");
        }
    }

    @Test
    public void chartsArePngsAndShareChartsNeedATopType() throws Exception {
        for (String chart : new String[]{"sharePieGraph", "shareBarGraph"}) {
            String path = "/castMC/" + chart + "?time_type=LAST_DAY";
            assertTrue(path, get(path + "&top_type=TOP_10").isPng());
            // Without top_type the share charts answer 400, while graphic below needs only
            // time_type.
            assertEquals(path, 400, get(path).code);
        }
        assertTrue(get("/castMC/graphic?time_type=LAST_DAY").isPng());
    }

    @Test
    public void excludedUrlsAreHiddenAndNoLongerRegistered() throws Exception {
        // In the pattern x.?* the dot is literal, ? stands for one character and * for any run, so
        // x.y1 and x.y2 both match it.
        String add = get("/castHTTP/black_url/update?oper=add&url=" + enc("t3cast://castHTTP/x.?*")).text();
        assertTrue(add, add.contains("\"success\":true"));
        String bid = query("SELECT id FROM black_list WHERE url='t3cast://castHTTP/x.?*'");
        // the same pattern, and a URL that it covers, are refused
        for (String url : new String[]{"t3cast://castHTTP/x.?*", "t3cast://castHTTP/x.y2"}) {
            String again = get("/castHTTP/black_url/update?oper=add&url=" + enc(url)).text();
            assertTrue(again, again.contains("\"success\":false") && again.contains("Такой элемент существует!"));
        }
        // The refused adds stored nothing: one row still starts with the prefix.
        assertEquals("1", query("SELECT COUNT(*) FROM black_list WHERE url LIKE 't3cast://castHTTP/x.%'"));
        assertTrue(get("/castHTTP/black_url/search?page=1&rows=500").text().contains("t3cast:\\/\\/castHTTP\\/x.?*"));
        report("T3:CA:12", "10.133.3.12", SUBSYSTEMS[2], "t3cast://castHTTP/x.y1");
        // A matching report creates no casts row at all.
        assertNull(id("t3cast://castHTTP/x.y1"));
        // a stored cast that matches the list leaves the search of its page
        report("T3:CA:13", "10.133.3.13", SUBSYSTEMS[2], "t3cast://castHTTP/z1");
        get("/castHTTP/black_url/update?oper=edit&id=" + bid + "&url=" + enc("t3cast://castHTTP/z*"));
        // After the edit to z*, the stored z1 cast is hidden while castHTTP/a, which z* does not
        // match, stays listed.
        assertTrue(search("castHTTP", "t3cast://castHTTP/", "").contains("castHTTP\\/a") && !search("castHTTP", "t3cast://castHTTP/", "").contains("z1"));
        assertTrue(get("/castHTTP/black_url/update?oper=del&id=" + bid).text().contains("\"success\":true"));
        assertNull(query("SELECT id FROM black_list WHERE id=" + bid));
        // Deleting the entry brings z1 back: it was only hidden, its casts row kept.
        assertTrue(search("castHTTP", "t3cast://castHTTP/", "").contains("z1"));
    }

    /** Only '?' and '*' are wildcards: a pattern's other characters, brackets too, stand for themselves. */
    @Test
    public void aPatternWithRegexCharactersExcludesItsOwnUrls() throws Exception {
        // Read as a regex, "(1)" would be a group matching just "1", so the pattern would miss the
        // literal "(1)x"; this URL checks that brackets are literal.
        String run = "t3cast://castHTTP/p" + System.currentTimeMillis() + "(1)";
        get("/castHTTP/black_url/update?oper=add&url=" + enc(run + "*"));
        String bid = query("SELECT id FROM black_list WHERE url='" + run + "*'");
        try {
            report("T3:CA:15", "10.133.3.15", SUBSYSTEMS[2], run + "x");
            // No casts row means the pattern covered the URL and the report was dropped.
            assertNull(id(run + "x"));
        } finally {
            get("/castHTTP/black_url/update?oper=del&id=" + bid);
        }
    }

    @Test
    public void anEntryEditedOnAnotherProtocolsPageNoLongerExcludesTheOldUrls() throws Exception {
        // The entry is added on castHTTP, then edited through castMC to a castMC URL, before a box
        // reports a castHTTP URL that the old pattern covered.
        String run = "q" + System.currentTimeMillis();
        get("/castHTTP/black_url/update?oper=add&url=" + enc("t3cast://castHTTP/" + run + "*"));
        String bid = query("SELECT id FROM black_list WHERE url='t3cast://castHTTP/" + run + "*'");
        get("/castMC/black_url/update?oper=edit&id=" + bid + "&url=" + enc("t3cast://castMC/" + run + "*"));
        report("T3:CA:14", "10.133.3.14", SUBSYSTEMS[2], "t3cast://castHTTP/" + run + "1");
        get("/castHTTP/black_url/update?oper=del&id=" + bid);
        // Type 3, castHTTP, shows the URL was registered: the moved entry no longer excluded it.
        assertEquals("3", query("SELECT type FROM casts WHERE url='t3cast://castHTTP/" + run + "1'"));
    }
}
