package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Group statistics: the DBGroup*Job cascade and the group pages that read it. */
public class GroupStatisticTest {

    /**
     * A reported device counts as active (and its first report's alarm as alarming) in every table and on the pages. Each job is fired once,
     * and also shows two rules: each job cleans past its keep time, and a period keeps the peak
     * of each count of its rows, not their sum (every 10-minute row counts the same devices again,
     * and the pages show active as a share of the group's devices).
     */
    @Test
    public void reportedDeviceCountsActiveInEveryTableAndOnThePages() throws Exception {
        long run = System.currentTimeMillis() % 200;
        String name = "gstat4-" + System.currentTimeMillis();
        String id = JobsTest.newGroup(name);
        QmsServer.update("INSERT INTO groups_10_min_stat (group_id, server_time, alarm, active, all_count) VALUES"
                + " (944002, NOW() - INTERVAL 20 MINUTE, 2, 3, 10), (944002, NOW() - INTERVAL 10 MINUTE, 1, 5, 10)");
        try {
            assertTrue(QmsServer.get("/groups/group/filters/update?group_name=" + name + "&oper=add&ip=10.45." + run
                    + ".0&mask=24").text().contains("\"success\":true"));
            // its first report alarms
            QmsServer.report(IngestTest.A.replace("T3:IN:01", "00:4B:79:00:00:" + run), "10.45." + run + ".5");
            for (String[] job : JobsTest.GROUP_JOBS) {
                JobsTest.seedKeep(job, "(server_time, group_id, active) VALUES (%s, 944001, %d)");
                QmsServer.fire(job[0]);
                assertEquals(job[1], "1 1 1", QmsServer.query("SELECT CONCAT(MAX(alarm), ' ', MAX(active), ' ', MAX(all_count)) FROM "
                        + job[1] + " WHERE group_id = " + id));
                JobsTest.assertKept(job, "group_id", "active");
            }
            assertEquals("2 5 10", QmsServer.query("SELECT CONCAT(alarm, ' ', active, ' ', all_count) FROM groups_hour_stat"
                    + " WHERE group_id = 944002"));
            for (String timeType : new String[]{"LAST_4_HOURS", "ALL_TIME"}) {
                String tree = QmsServer.get("/groups/group/search?group_name=" + name + "&nodeid=0&time_type=" + timeType).text();
                assertTrue(timeType + " " + tree, tree.contains("\"active\":\"1, 100.0%\"") && tree.contains("\"inactive\":\"0, 0.0%\"")
                        && tree.contains("\"alarm\":\"1, 100.0%\""));
            }
            assertTrue(QmsServer.get("/groups/group/graphic?group_name=" + name + "&time_type=LAST_4_HOURS").isPng());
        } finally {
            QmsServer.get("/groups/delete?groupid=" + id);
            for (String[] job : JobsTest.GROUP_JOBS)
                QmsServer.update("DELETE FROM " + job[1] + " WHERE group_id = 944002");
        }
    }
}
