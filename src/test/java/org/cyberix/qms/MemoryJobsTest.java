/*
 * Checks the in-memory keep time and the jobs that clean and measure memory and the alarm table.
 * The test shares the webapp's process, so it reads and sets Par fields and MemoryDataSelector
 * directly while firing jobs through QmsServer.fire. Par.MEMORY_SAVE_TIME is static and shared, so
 * each change to it is undone in a finally block.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;
import org.cyberix.qms.service.CPECastSwitch;
import org.cyberix.qms.service.CPEItem;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.RAMCounter;
import org.junit.Test;

/** The in-memory keep time and the scheduled jobs that clean and measure memory and the alarm table. */
public class MemoryJobsTest {
    /**
     * The block runs from five minutes (300000 ms) before now up to now, so it stays fresh under
     * the keep time. The serial is returned for the caller's lookups.
     */
    private static String report(String mac, String url) throws Exception {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        long now = System.currentTimeMillis();
        QmsServer.report("{\"Serial\":\"" + mac + "\",\"SoftwareVersion\":\"3.2.1\",\"FactoryNumber\":\"SN-W5\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"001A79\",\"HardwareVersion\":\"1.0\",\"Stats\":[{\"Subsystem\":\"IPTV.UDP\","
                + "\"MulticastGroup\":\"" + url + "\",\"Channel\":\"5\",\"TimeStart\":\"" + format.format(now - 300000) + "\",\"TimeEnd\":\"" + format.format(now) + "\","
                + "\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\",\"Value\":4000.0}]}]}", "10.55.0.1");
        return mac;
    }

    @Test
    public void setMaxTimeSetsTheKeepTime() throws Exception {
        QmsServer.loginAdmin();
        try {
            assertEquals("Максимальный интервал: 2 ч.", QmsServer.get("/adminPage/setMaxTime?maxTime=LAST_2_HOURS").text().trim());
            // LAST_2_HOURS becomes 2 × 3600000 = 7200000 ms.
            assertEquals(2 * 3600000L, Par.MEMORY_SAVE_TIME);
            assertTrue(QmsServer.get("/adminPage").text().contains("selected value='LAST_2_HOURS"));
            // Without maxTime the route answers 400.
            assertEquals(400, QmsServer.get("/adminPage/setMaxTime").code);
        } finally {
            QmsServer.get("/adminPage/setMaxTime?maxTime=LAST_HOUR");
        }
    }

    @Test
    public void cleanMemoryJobDropsDataOlderThanTheKeepTime() throws Exception {
        String mac = report("00:1A:79:55:00:01", "udp://239.55.0.1:1234");
        assertEquals(1, MemoryDataSelector.getDeviceData(mac).size());
        QmsServer.fire("CleanMemoryJob");
        assertEquals("fresh data stays", 1, MemoryDataSelector.getDeviceData(mac).size());
        long keep = Par.MEMORY_SAVE_TIME;
        // A keep time of 0 makes every block too old, so the next cleaning empties the device's
        // data.
        Par.MEMORY_SAVE_TIME = 0;
        try {
            QmsServer.fire("CleanMemoryJob");
        } finally {
            Par.MEMORY_SAVE_TIME = keep;
        }
        assertEquals(0, MemoryDataSelector.getDeviceData(mac).size());
    }

    @Test
    public void castSwitchesCleanJobMovesOldSwitchesToTheDatabase() throws Exception {
        String mac = report("00:1A:79:55:00:02", "udp://239.55.0.2:1234");
        CPEItem item = MemoryDataSelector.getCPEItem(mac);
        String sql = "SELECT COUNT(*) FROM cast_switch WHERE dev_id = " + item.getDbId();
        // Earlier switch rows for this device are removed so the count starts at 0.
        QmsServer.update("DELETE FROM cast_switch WHERE dev_id = " + item.getDbId());
        ArrayList<CPECastSwitch> switches = MemoryDataSelector.getCastSwitchesFromDevice(mac);
        assertEquals(1, switches.size());
        QmsServer.fire("CastSwitchesCleanJob");
        assertEquals("a young switch stays", 1, MemoryDataSelector.getCastSwitchesFromDevice(mac).size());
        // The item holds the switches as serialized bytes, so the backdated list must be
        // serialized back into it. The lock is held for that write. A switch begun 24 hours ago is
        // then old enough for the job to move out of memory.
        synchronized (item) {
            switches.get(0).setServerTimeBeginCollection(System.currentTimeMillis() - 24 * 3600000L);
            item.setCastSwitchData(SerializationUtils.serialize(switches));
        }
        QmsServer.fire("CastSwitchesCleanJob");
        assertEquals(0, MemoryDataSelector.getCastSwitchesFromDevice(mac).size());
        // the program's switch queue writes to the database at most once a minute
        for (int i = 0; i < 90 && "0".equals(QmsServer.query(sql)); i++)
            Thread.sleep(1000);
        assertEquals("1", QmsServer.query(sql));
    }

    @Test
    public void dbCleanerJobDeletesAlarmsOlderThanAWeek() throws Exception {
        QmsServer.update("DELETE FROM alarm_devices WHERE dev_id = 955005");
        // One alarm is 8 days old and one 6 days old. Only counter 2, the younger one, must
        // survive.
        QmsServer.update("INSERT INTO alarm_devices (dev_id, counter_id, server_time) VALUES "
                + "(955005, 1, NOW() - INTERVAL 8 DAY), (955005, 2, NOW() - INTERVAL 6 DAY)");
        QmsServer.fire("DBCleanerJob");
        assertEquals("2", QmsServer.query("SELECT counter_id FROM alarm_devices WHERE dev_id = 955005"));
        assertEquals("1", QmsServer.query("SELECT COUNT(*) FROM alarm_devices WHERE dev_id = 955005"));
        QmsServer.update("DELETE FROM alarm_devices WHERE dev_id = 955005");
    }

    @Test
    public void memoryRecountJobSharesMemoryAmongDevices() throws Exception {
        report("00:1A:79:55:00:03", "udp://239.55.0.3:1234");
        QmsServer.fire("MemoryRecountJob");
        long average = RAMCounter.getInstance().getAverageMemory();
        // The average must move off its starting figure of 60000 after the job counts the reported
        // device.
        assertNotEquals("the starting figure is replaced", 60000L, average);
        assertTrue(average > 0);
    }
}
