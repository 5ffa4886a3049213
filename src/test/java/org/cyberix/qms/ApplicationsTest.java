/*
 * Runs checks on application ratings through QmsServer: a box reports Showed and Hided events, the
 * rating jobs in JobsTest.APP_JOBS and the growth job are fired by hand, and the results are read
 * back by SQL and from the JSON of /applications/search. Each test names its application with the
 * current millisecond, so each run gets a fresh application row. Page data is read only after
 * loginAdmin.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** Application ratings: the rating and aggregation jobs, the growth job, and the applications page. */
public class ApplicationsTest {

    /**
     * The seconds an application was shown reach the hour table and every table above it, and
     * each job cleans its table past its keep time; each job is fired once.
     */
    @Test
    public void shownSecondsReachEveryRatingTableAndThePage() throws Exception {
        String name = "org.cyberix.test4.player" + System.currentTimeMillis();
        // One box shows the application at JobsTest.ago(10) and hides it at ago(5); the sums below
        // expect that gap to come to 300 seconds.
        QmsServer.report("{\"Serial\":\"00:4D:79:00:00:01\",\"SoftwareVersion\":\"4\",\"FactoryNumber\":\"SN-4701\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"004D79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":"
                + "\"Android.Applications\",\"Applications\":[{\"Name\":\"" + name + "\",\"Status\":\"Showed\",\"Time\":\""
                + JobsTest.ago(10) + "\"},{\"Name\":\"" + name + "\",\"Status\":\"Hided\",\"Time\":\"" + JobsTest.ago(5)
                + "\"}]}]}", "10.47.0.1");
        String app = QmsServer.query("SELECT id FROM applications WHERE name = '" + name + "'");
        for (String[] job : JobsTest.APP_JOBS) {
            // The seeded rows use app_id 944001, not this application's id, so they stay out of
            // the sum checked for it; assertKept then checks which of them the job left.
            JobsTest.seedKeep(job, "(count_time, app_id, sec_count) VALUES (%s, 944001, %d)");
            QmsServer.fire(job[0]);
            assertEquals(job[1], "300", QmsServer.query("SELECT SUM(sec_count) FROM " + job[1] + " WHERE app_id = " + app));
            JobsTest.assertKept(job, "app_id", "sec_count");
        }
        QmsServer.loginAdmin();
        // The denominator is every application's seconds in the last day, so other tests' data
        // changes it.
        String all = QmsServer.query("SELECT SUM(sec_count) FROM applications_hour_rating WHERE count_time > NOW() - INTERVAL 1 DAY");
        JSONObject cell = row("LAST_DAY", name);
        // rating is this application's 300 seconds as a percent of that total, formatted with
        // #.##: with a total of 1200 it is 30000.0 / 1200 = 25, shown as "25"; with 900 it is
        // 33.333..., shown as "33.33".
        assertEquals(new DecimalFormat("#.##").format(30000.0 / Long.parseLong(all)), cell.get("rating"));
        assertTrue(QmsServer.get("/applications/graphic?time_type=LAST_DAY").isPng());
    }

    /** Devices linked to an application minutes ago are its day's and month's growth on the page. */
    @Test
    public void growthJobCountsTheDevicesLinkedToAnApplication() throws Exception {
        String name = "org.cyberix.test4.grow" + System.currentTimeMillis();
        String app = showed(name, 3);
        // Two devices linked five minutes ago fall inside both the day and the month window, so
        // growth is 2 for each.
        QmsServer.update("INSERT INTO applicationlinks (app_id, dev_id, last_active_time) VALUES (" + app
                + ", 944001, NOW() - INTERVAL 5 MINUTE), (" + app + ", 944002, NOW() - INTERVAL 5 MINUTE)");
        try {
            QmsServer.fire("DBApplicationGrowthJob");
            QmsServer.loginAdmin();
            // json-simple parses whole numbers as Long, hence 2L rather than 2.
            for (String timeType : new String[]{"LAST_DAY", "LAST_MONTH"})
                assertEquals(timeType, 2L, row(timeType, name).get("growth"));
        } finally {
            QmsServer.update("DELETE FROM applicationlinks WHERE app_id = " + app);
            QmsServer.update("DELETE FROM applicationgrowth WHERE app_id = " + app);
        }
    }

    @Test
    public void updateSetsTheShortNameAndAnUploadedIcon() throws Exception {
        String name = "org.cyberix.test4.icon" + System.currentTimeMillis();
        String app = showed(name, 2);
        QmsServer.loginAdmin();
        assertEquals("OK", QmsServer.get("/applications/update?id=" + app + "&short_name=Icon4-" + app).text().trim());
        // The two byte arrays differ only in their last byte, so each body comparison shows which
        // upload was served.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 7};
        // loadFile answers with the icon's URL, which starts with the /qms prefix that
        // QmsServer.get paths leave out, hence the substring.
        String url = QmsServer.upload("/applications", "/applications/loadFile", "icon4-" + app + ".png", png).text().trim();
        assertArrayEquals(png, QmsServer.get(url.substring("/qms".length())).body);
        // a second file of the same name gets a path of its own, and the first icon stays
        byte[] other = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 8};
        String url2 = QmsServer.upload("/applications", "/applications/loadFile", "icon4-" + app + ".png", other).text().trim();
        assertArrayEquals(other, QmsServer.get(url2.substring("/qms".length())).body);
        assertArrayEquals(png, QmsServer.get(url.substring("/qms".length())).body);
        // This update carries no id: it names the application instead, with app_type 2, the
        // ANDROID_APPLICATION code.
        assertEquals(200, QmsServer.get("/applications/update?icon_path=" + QmsServer.enc(url) + "&name=" + name + "&app_type=2").code);
        JSONObject cell = row("LAST_WEEK", name);
        assertEquals("Icon4-" + app + " " + url, cell.get("short_name") + " " + cell.get("icon"));
    }

    /** A search filter without rules, as the grid sends once its rules are cleared, lists every application. */
    @Test
    public void aFilterWithoutRulesListsEveryApplication() throws Exception {
        QmsServer.loginAdmin();
        // records is the match count, not the rows returned, so rows=1 keeps the answer small and
        // the two counts stay comparable.
        String search = "/applications/search?time_type=LAST_DAY&page=1&rows=1";
        JSONObject all = (JSONObject) JSONValue.parse(QmsServer.get(search).text());
        JSONObject filtered = (JSONObject) JSONValue.parse(QmsServer.get(search + "&_search=true&filters="
                + QmsServer.enc("{\"groupOp\":\"AND\",\"rules\":[]}")).text());
        assertEquals(all.get("records"), filtered.get("records"));
    }

    /** Box `box` reports that it showed the application: its id. */
    private static String showed(String name, int box) throws Exception {
        // The box number goes into the serial, factory number and IP, so box 2 and box 3 are
        // separate devices; only a Showed event is sent.
        QmsServer.report("{\"Serial\":\"00:4D:79:00:00:0" + box + "\",\"SoftwareVersion\":\"4\",\"FactoryNumber\":\"SN-470"
                + box + "\",\"ProductClass\":\"NV-310\",\"OUI\":\"004D79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":"
                + "\"Android.Applications\",\"Applications\":[{\"Name\":\"" + name + "\",\"Status\":\"Showed\",\"Time\":\""
                + JobsTest.ago(3) + "\"}]}]}", "10.47.0." + box);
        return QmsServer.query("SELECT id FROM applications WHERE name = '" + name + "'");
    }

    /** The cell of the application's row on the applications page. */
    private static JSONObject row(String timeType, String name) throws Exception {
        // rows=100000 puts every application on page 1, so the name is found without paging.
        JSONObject grid = (JSONObject) JSONValue.parse(QmsServer.get("/applications/search?time_type=" + timeType
                + "&page=1&rows=100000").text());
        for (Object row : (Iterable<?>) grid.get("rows")) {
            JSONObject cell = (JSONObject) ((JSONObject) row).get("cell");
            if (name.equals(cell.get("name")))
                return cell;
        }
        throw new AssertionError(name + " not in " + grid);
    }
}
