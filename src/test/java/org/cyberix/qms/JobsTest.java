package org.cyberix.qms;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The cast jobs, fired through the webapp's own Quartz scheduler. */
public class JobsTest {
    /** dd.MM.yyyy HH:mm:ss of now minus the given minutes, as devices send it. */
    static String ago(int minutes) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** Job, its table, its keep time. */
    static final String[][] CAST_JOBS = {
            {"DBCastCountJob", "cast_popularity", "8 HOUR"},
            {"DBCastHourAggregateJob", "cast_hour_popularity", "2 DAY"},
            {"DBCast4HoursAggregateJob", "cast_4_hours_popularity", "8 DAY"},
            {"DBCastDayAggregateJob", "cast_day_popularity", "1 MONTH"},
            {"DBCast4DaysAggregateJob", "cast_4_days_popularity", "6 MONTH"},
            {"DBCastWeekAggregateJob", "cast_week_popularity", "12 MONTH"}};
    static final String[][] GROUP_JOBS = {
            {"DBGroup10MinStatisticJob", "groups_10_min_stat", "8 HOUR"},
            {"DBGroupHourStatisticJob", "groups_hour_stat", "2 DAY"},
            {"DBGroup4HoursStatisticJob", "groups_4_hours_stat", "7 DAY"},
            {"DBGroupDayStatisticJob", "groups_day_stat", "30 DAY"},
            {"DBGroup4DaysStatisticJob", "groups_4_days_stat", "183 DAY"},
            {"DBGroupWeekStatisticJob", "groups_week_stat", "366 DAY"}};
    static final String[][] APP_JOBS = {
            {"DBApplicationRatingJob", "applications_hour_rating", "24 HOUR"},
            {"DBApplicationAggregationJob_6hoursjob", "applications_6hours_rating", "7 DAY"},
            {"DBApplicationAggregationJob_dayjob", "applications_day_rating", "31 DAY"},
            {"DBApplicationAggregationJob_halfmonthjob", "applications_15days_rating", "366 DAY"}};

    /**
     * Each cast job carries the reported seconds one table up, and deletes its own rows older than
     * its keep time while keeping the younger ones. Each job is fired once: a second run in the
     * same minute would write a second row per cast with the same count_time.
     */
    @Test
    public void castJobsCarryReportedSecondsUpAndCleanPastTheirKeepTime() throws Exception {
        String url = "udp://239.44.0.1:" + System.currentTimeMillis() % 100000; // new on every run
        QmsServer.report("{\"Serial\":\"00:4A:79:00:00:01\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN-4401\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"004A79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":\"IPTV.UDP\","
                + "\"MulticastGroup\":\"" + url + "\",\"Channel\":\"44\",\"TimeStart\":\"" + ago(10) + "\",\"TimeEnd\":\"" + ago(5)
                + "\",\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\",\"Value\":4000}]}]}", "10.44.0.1");
        String cast = "cast_id = (SELECT id FROM casts WHERE url = '" + url + "')";
        for (String[] job : CAST_JOBS) {
            seedKeep(job, "(count_time, cast_id, protocol_type, sec_count) VALUES (%s, 944001, 9, %d)");
            QmsServer.fire(job[0]);
            assertEquals(job[1], "300", QmsServer.query("SELECT SUM(sec_count) FROM " + job[1] + " WHERE " + cast + " AND protocol_type = 1"));
            assertKept(job, "cast_id", "sec_count");
        }
    }

    /**
     * Seeds, under id 944001, value 1 five minutes past the job's keep time and value 2 five
     * minutes inside it; both are far older than every aggregation window, so no job reads them.
     */
    static void seedKeep(String[] job, String values) throws Exception {
        String cutoff = "NOW() - INTERVAL " + job[2];
        QmsServer.update("INSERT INTO " + job[1] + String.format(values, cutoff + " - INTERVAL 5 MINUTE", 1));
        QmsServer.update("INSERT INTO " + job[1] + String.format(values, cutoff + " + INTERVAL 5 MINUTE", 2));
    }

    /** After the job ran: only the row inside the keep time is left; then both are gone. */
    static void assertKept(String[] job, String id, String value) throws Exception {
        try {
            assertEquals(job[1] + " keeps " + job[2], "2",
                    QmsServer.query("SELECT SUM(" + value + ") FROM " + job[1] + " WHERE " + id + " = 944001"));
        } finally {
            QmsServer.update("DELETE FROM " + job[1] + " WHERE " + id + " = 944001");
        }
    }

    /** A new group, logged in as admin: the group jobs skip their work while no group is cached. */
    static String newGroup(String name) throws Exception {
        QmsServer.loginAdmin();
        return QmsServer.get("/groups/insert?group_name=" + name + "&groupid=0").text().trim();
    }
}
