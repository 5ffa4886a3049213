/*
 * Checks the device list routes, the per-device pages and the in-memory data routes against two
 * reported boxes: T3:DV:01 with a UDP cast and T3:DV:02 with no stats. start also writes one
 * value_dbl row for DV01 by SQL, so the table and CSV routes have a known row without waiting for
 * the value queue. Two tests add a box straight into the database with addBoxInDatabase and remove
 * it in finally with removeBoxInDatabase.
 */
package org.cyberix.qms;

import static org.cyberix.qms.QmsServer.enc;
import static org.cyberix.qms.QmsServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device lists, one device and its in-memory data. */
public class DeviceRoutesTest {

    /**
     * T3:DV:01 with its colons URL-encoded, ready for query strings.
     */
    static final String MAC = "T3%3ADV%3A01";
    /**
     * From one hour before to one hour after class start, as timeStart and timeEnd in dd.MM.yyyy
     * HH:mm:ss.
     */
    static String window;

    @BeforeClass
    public static void start() throws Exception {
        QmsServer.loginAdmin();
        // IngestTest.A with the serial, factory number and multicast group swapped, so this box
        // reports a cast of its own.
        QmsServer.report(IngestTest.A.replace("T3:IN:01", "T3:DV:01").replace("SN-T3IN1", "SN-T3DV1")
                .replace("239.33.1.10", "239.33.2.10"), "10.133.2.5");
        QmsServer.report("{\"Serial\":\"T3:DV:02\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN-T3DV2\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"001A79\",\"HardwareVersion\":\"1\",\"Stats\":[]}", "10.133.2.6");
        // the value queue writes once a minute: the row it would write
        QmsServer.update("DELETE v FROM value_dbl v JOIN devices d ON d.id=v.dev_id WHERE d.mac='T3:DV:01'");
        // The row ties the box, its cast and its product's UDP CCErrors counter to channel 10 and
        // value 7; the CSV line checked in oneDevice, URL then 10 then 7, is this row.
        QmsServer.update("INSERT INTO value_dbl (dev_id,cast_id,counter_id,subsystem,channel,time_start,time_end,server_time,value)"
                + " SELECT d.id, c.id, n.id, 1, 10, '2024-12-17 10:00:00', '2024-12-17 10:05:00', NOW(), 7"
                + " FROM devices d, casts c, counters n WHERE d.mac='T3:DV:01' AND c.url='udp://239.33.2.10:1234'"
                + " AND n.name='CCErrors' AND n.product_id=d.product_id AND n.protocol_type=1");
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        window = "&timeStart=" + enc(f.format(new Date(System.currentTimeMillis() - 3600000)))
                + "&timeEnd=" + enc(f.format(new Date(System.currentTimeMillis() + 3600000)));
    }

    static String search(String route, String extra) throws Exception {
        // The mac rule's data is T3:DV:%, which the tests expect to match both DV boxes; rows=1
        // puts one box per page.
        return get(route + "?rows=1&_search=true&filters=" + enc("{\"groupOp\":\"AND\",\"rules\":"
                + "[{\"field\":\"mac\",\"op\":\"eq\",\"data\":\"T3:DV:%\"}]}") + extra).text();
    }

    @Test
    public void devicesSearchFiltersSortsAndPages() throws Exception {
        String page2 = search("/devices/search", "&page=2&sidx=mac&sord=asc");
        // Two matches at one row per page give total 2, and page 2 of the ascending order holds
        // DV02.
        assertTrue(page2, page2.contains("\"records\":2") && page2.contains("\"total\":2"));
        assertTrue(page2.contains("T3:DV:02") && !page2.contains("T3:DV:01"));
        assertTrue(search("/devices/search", "&page=1&sidx=mac&sord=desc").contains("T3:DV:02"));
    }

    @Test
    public void alarmSearchListsOnlyAlarmedDevices() throws Exception {
        String alarm = search("/alarm/search", "&page=1&time_type=LAST_DAY");
        // Only DV01 is expected here; DV02 reported an empty Stats list.
        assertTrue(alarm, alarm.contains("\"records\":1") && alarm.contains("T3:DV:01"));
    }

    @Test
    public void oneDevice() throws Exception {
        assertTrue(get("/device/search?mac=" + MAC).text().contains("SN-T3DV1"));
        assertTrue(get("/device/counters?mac=" + MAC).text().contains("counterName=CCErrors"));
        assertTrue(get("/device/graphic?mac=" + MAC + "&time_type=LAST_DAY").isPng());
        // The device routes name the box by key, while the memory routes at the end take mac.
        String counter = "key=" + MAC + "&counterName=CCErrors&protocol=UDP" + window;
        assertTrue(get("/device/graph/graphic?" + counter).isPng());
        String table = get("/device/table/search?page=1&rows=10&" + counter).text();
        assertTrue(table, table.contains("\"records\":1") && table.contains("239.33.2.10"));
        QmsServer.Reply csv = get("/device/table/toCSV?" + counter);
        assertEquals(302, csv.code);
        // toCSV answers with a redirect, and substring(4) drops the /qms prefix from its path.
        String file = get(new java.net.URL(csv.location).getPath().substring(4)).text();
        assertTrue(file, file.contains("CCErrors") && file.contains("udp://239.33.2.10:1234\t10\t7"));
    }

    /** The last alarm of a box that never alarmed shows as "--"; of one that did, as its date. */
    @Test
    public void lastAlarmOfOneDevice() throws Exception {
        assertTrue(get("/device/search?mac=T3%3ADV%3A02").text().contains("\"--\""));
        assertFalse(get("/device/search?mac=" + MAC).text().contains("\"--\""));
    }

    /** Adds a box named run, of product run, that only the database knows, with the product's counters. */
    static void addBoxInDatabase(String run, String counters, int protocol) throws Exception {
        // The product, its counters and the device go in by SQL only; counters gets one row for
        // each name the counters SELECT yields, joined to the new product.
        QmsServer.update("INSERT INTO products (name) VALUES ('" + run + "')");
        QmsServer.update("INSERT INTO counters (name, product_id, protocol_type) SELECT n, id, " + protocol
                + " FROM products, (" + counters + ") x WHERE name='" + run + "'");
        QmsServer.update("INSERT INTO devices (mac, product_type) VALUES ('" + run + "', '" + run + "')");
    }

    static void removeBoxInDatabase(String run) throws Exception {
        // The device goes first, and counters before products, because the counters DELETE finds
        // the product id through its name.
        QmsServer.update("DELETE FROM devices WHERE mac='" + run + "'");
        QmsServer.update("DELETE FROM counters WHERE product_id=(SELECT id FROM products WHERE name='" + run + "')");
        QmsServer.update("DELETE FROM products WHERE name='" + run + "'");
    }

    /** A box and its product that only the database knows: the table of the product's counter. */
    @Test
    public void tableOfABoxWhoseProductIsNotInMemory() throws Exception {
        String run = "T19PR" + System.currentTimeMillis();
        addBoxInDatabase(run, "SELECT 'CCErrors' n", 1);
        try {
            QmsServer.Reply table = get("/device/table/search?page=1&rows=10&key=" + run + "&counterName=CCErrors&protocol=UDP" + window);
            assertEquals(200, table.code);
            // No value rows exist for this box, so a 200 with zero records is the expected answer.
            assertTrue(table.text(), table.text().contains("\"records\":0"));
        } finally {
            removeBoxInDatabase(run);
        }
    }

    /** The rtt of a TC box is a line chart, drawn with its rtt_var. */
    @Test
    public void lineChartOfATcBox() throws Exception {
        String run = "TC" + System.currentTimeMillis();
        // protocol_type 0 here goes with protocol=UNKNOWN in the request, as 1 goes with UDP
        // above; rtt and rtt_var are both added because the chart draws them together.
        addBoxInDatabase(run, "SELECT 'rtt' n UNION SELECT 'rtt_var'", 0);
        try {
            assertTrue(get("/device/graph/graphic?key=" + run + "&counterName=rtt&protocol=UNKNOWN" + window).isPng());
        } finally {
            removeBoxInDatabase(run);
        }
    }

    @Test
    public void inMemoryData() throws Exception {
        assertTrue(get("/memoryDeviceData/search?mac=" + MAC).text().contains("10.133.2.5"));
        assertTrue(get("/memoryDeviceData/counters?mac=" + MAC).text().contains("counterName=CCErrors"));
        assertTrue(get("/memoryDeviceData/graphic?mac=" + MAC).isPng());
        String counter = "mac=" + MAC + "&counterName=CCErrors&protocol=UDP";
        assertTrue(get("/memoryCounterData/search?" + counter).text().contains("239.33.2.10:1234, channel: 10"));
        assertTrue(get("/memoryCounterData/graphic?" + counter).isPng());
    }
}
