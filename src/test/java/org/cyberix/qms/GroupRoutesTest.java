/*
 * Drives the group routes over HTTP as admin: building, renaming and moving groups in a tree, IP
 * filters that place reporting devices into groups, and moving devices between groups with paged
 * listings. The helpers add SUF to every group name and serial, and each test deletes the groups
 * it made in a finally block. Devices are placed by the source IP handed to QmsServer.report.
 * Where a device landed is read straight from the devices table.
 */
package org.cyberix.qms;

import static org.cyberix.qms.QmsServer.get;
import static org.cyberix.qms.QmsServer.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The group tree, the devices of a group and a group's IP filters. */
public class GroupRoutesTest {

    /** Names and serials of this run; the groups a test makes, and so their filters, it deletes. */
    static final String SUF = "-" + System.currentTimeMillis() % 1000000, NET = "10.134.1.";

    /**
     * One admin login serves every test in the class, because the helpers below send no
     * credentials of their own.
     */
    @BeforeClass
    public static void start() throws Exception {
        QmsServer.loginAdmin();
    }

    static String insert(String name, String parent) throws Exception {
        // The insert route answers with the new group's id as text, which callers use as a parent,
        // swap target or delete key. A parent of "0" puts the group at the top of the tree.
        return get("/groups/insert?group_name=" + name + SUF + "&groupid=" + parent).text().trim();
    }

    static void report(String serial, String ip) throws Exception {
        // The body carries every field that IngestTest shows a report needs to be stored, with an
        // empty Stats array, so the report creates or updates only the device row.
        QmsServer.report("{\"Serial\":\"" + serial + SUF + "\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"001A79\",\"HardwareVersion\":\"1\",\"Stats\":[]}", ip);
    }

    static String group(String serial) throws Exception {
        // The result has the form groupId|groupName, for example "0|None" for a device that
        // belongs to no group. It is null when no device has that serial.
        return query("SELECT CONCAT(group_id,'|',group_name) FROM devices WHERE mac='" + serial + SUF + "'");
    }

    static void delete(String... groups) throws Exception {
        // Replies are ignored, so cleanup continues even for an id that the test body already
        // deleted.
        for (String id : groups)
            get("/groups/delete?groupid=" + id);
    }

    static String filter(String group, String oper, String args) throws Exception {
        // The raw JSON reply is returned, and callers search it for "success":true or
        // "success":false.
        return get("/groups/group/filters/update?group_name=" + group + SUF + "&oper=" + oper + "&" + args).text();
    }

    @Test
    public void tree() throws Exception {
        String top = insert("T3Top", "0"), kid = insert("T3Kid", top), top2 = insert("T3Top2", "0");
        try {
            // availableGroups lists the children of the given id as title/key pairs, and 0 stands
            // for the root.
            assertTrue(get("/groups/availableGroups?groupid=0").text().contains("\"title\":\"T3Top" + SUF + "\",\"key\":" + top));
            assertTrue(get("/groups/availableGroups?groupid=" + top).text().contains("\"key\":" + kid));
            // search answers with the ids from the root down to the group, for example /0/<top
            // id>/<kid id>.
            assertEquals("/0/" + top + "/" + kid, get("/groups/search?group_name=T3Kid" + SUF).text().trim());
            assertEquals("OK", get("/groups/rename?old_name=T3Kid" + SUF + "&group_name=T3Kid2" + SUF).text().trim());
            assertEquals("OK", get("/groups/swap?groupid=" + kid + "&parent=" + top2 + "&hitMode=over").text().trim());
            assertEquals(top2 + "|T3Kid2" + SUF, query("SELECT CONCAT(pid,'|',name) FROM groups WHERE id=" + kid));
            // A parent of -1 moves the group to the top level, which is stored as pid 0.
            assertEquals("OK", get("/groups/swap?groupid=" + kid + "&parent=-1&hitMode=over").text().trim());
            assertEquals("0", query("SELECT pid FROM groups WHERE id=" + kid));
            assertEquals("OK", get("/groups/delete?groupid=" + kid).text().trim());
            assertNull(query("SELECT id FROM groups WHERE id=" + kid));
        } finally {
            delete(kid, top, top2);
        }
    }

    @Test
    public void filtersPlaceDevices() throws Exception {
        String net = insert("T3Net", "0"), sub = insert("T3Sub", net), other = insert("T3Other", "0");
        try {
            // This device reports before any filter exists. The filter added next must still move
            // it into T3Net, while the later T3:GF:02 is placed as it reports.
            report("T3:GF:01", NET + "5");
            assertTrue(filter("T3Net", "add", "ip=" + NET + "0&mask=24").contains("\"success\":true"));
            assertEquals(net + "|T3Net" + SUF, group("T3:GF:01"));
            report("T3:GF:02", NET + "6");
            assertEquals(net + "|T3Net" + SUF, group("T3:GF:02"));
            // A /25 filter on the subgroup covers .128 to .255, inside T3Net's /24. So .200 lands
            // in T3Sub while .5, .6 and .7 stay in T3Net.
            assertTrue(filter("T3Sub", "add", "ip=" + NET + "128&mask=25").contains("\"success\":true"));
            report("T3:GF:03", NET + "200");
            // a box the database knows but memory does not (as after a restart) takes the filter's group
            QmsServer.update("INSERT INTO devices (mac, ip) VALUES ('T3:GF:04" + SUF + "', '10.9.9.9')");
            report("T3:GF:04", NET + "7");
            assertEquals(net + "|T3Net" + SUF, group("T3:GF:04"));
            assertEquals(sub + "|T3Sub" + SUF, group("T3:GF:03"));
            String list = get("/groups/group/filters?group_name=T3Net" + SUF + "&page=1&rows=10").text();
            // The mask is sent as a prefix length and listed in dotted form. Either JSON field
            // order is accepted.
            assertTrue(list, list.contains("\"ip\":\"" + NET + "0\",\"mask\":\"255.255.255.0\"") || list.contains("\"mask\":\"255.255.255.0\",\"ip\":\"" + NET + "0\""));
            // a network around another group's filter, and the same network twice, are refused
            assertTrue(filter("T3Other", "add", "ip=10.134.0.0&mask=16").contains("\"success\":false"));
            assertTrue(filter("T3Other", "add", "ip=" + NET + "0&mask=24").contains("\"success\":false"));
            // Neither refused add may leave a row behind.
            assertNull(query("SELECT id FROM filters WHERE group_id=" + other));
            String id = query("SELECT id FROM filters WHERE group_id=" + sub);
            assertTrue(filter("T3Sub", "del", "id=" + id).contains("\"success\":true"));
            assertNull(query("SELECT id FROM filters WHERE id=" + id));
            // Only the first word of the reply is compared, so any text after OK does not matter.
            assertEquals("OK", get("/groups/delete?groupid=" + net).text().trim().split("\\s+")[0]);
            // Deleting a group returns its devices to group 0, named None, and drops its filters.
            assertEquals("0|None", group("T3:GF:01"));
            assertNull(query("SELECT id FROM filters WHERE group_id=" + net));
        } finally {
            delete(net, other);
        }
    }

    @Test
    public void devicesOfAGroup() throws Exception {
        // The other group exists so that a rename onto its name can be tried.
        String g = insert("T3Dev", "0"), other = insert("T3Dev0", "0");
        try {
            report("T3:GD:01", "10.135.1.1");
            report("T3:GD:02", "10.135.1.2");
            String d1 = query("SELECT id FROM devices WHERE mac='T3:GD:01" + SUF + "'");
            String d2 = query("SELECT id FROM devices WHERE mac='T3:GD:02" + SUF + "'");
            // change_group takes a comma-separated list of device ids and moves them all.
            assertEquals("OK", get("/groups/change_group?groupid=" + g + "&device_id=" + d1 + "," + d2).text().trim());
            assertEquals(g + "|T3Dev" + SUF, group("T3:GD:02"));
            // With one row per page sorted by mac in descending order, T3:GD:02 fills page 1 and
            // d1 fills page 2. records still counts both devices.
            String page = get("/groups/availableDevices?groupid=" + g + "&page=2&rows=1&sidx=mac&sord=desc").text();
            assertTrue(page, page.contains("\"records\":2") && page.contains("\"id\":" + d1 + ","));
            // Passing device_id does not narrow the count, which stays at the group's two devices.
            assertTrue(get("/groups/availableDevices?groupid=" + g + "&page=1&rows=10&device_id=" + d1).text().contains("\"records\":2"));
            assertEquals("OK", get("/groups/delete_from_group?device_id=" + d1).text().trim());
            assertEquals("0|None", group("T3:GD:01"));
            assertTrue(get("/groups/availableDevices?groupid=" + g + "&page=1&rows=10").text().contains("\"records\":1"));
            // a search within a renamed group still finds its devices
            assertEquals("OK", get("/groups/rename?old_name=T3Dev" + SUF + "&group_name=T3Dev2" + SUF).text().trim());
            // a rename onto another group's name is refused, in memory too
            assertEquals("ERROR", get("/groups/rename?old_name=T3Dev2" + SUF + "&group_name=T3Dev0" + SUF).text().trim());
            // The trailing * in the rule matches both serials' prefix, but only T3:GD:02 is still
            // in the group, so the search finds one record. The group id g stays the same through
            // the renames.
            String search = "{\"groupOp\":\"AND\",\"rules\":[{\"field\":\"mac\",\"op\":\"eq\",\"data\":\"T3:GD:0*\"}]}";
            assertTrue(get("/groups/availableDevices?groupid=" + g + "&page=1&rows=10&_search=true&filters="
                    + QmsServer.enc(search)).text().contains("\"records\":1"));
        } finally {
            delete(g, other);
        }
    }
}
