package org.cyberix.qms;

import static org.cyberix.qms.QmsServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each page through the running webapp: its header, its blocks by right, its forms' routes. */
public class PagesTest {

    private static final String MAC = "00:1A:79:66:06:99";
    /** Views devices, MC casts, groups and applications; edits nothing. */
    private static final String VIEWER = "pg6viewer";

    @BeforeClass
    public static void setUp() throws Exception {
        loginAdmin();
        update("DELETE FROM users WHERE username='" + VIEWER + "'");
        assertTrue(get("/adminPage/update?oper=add&username=" + VIEWER + "&password=pw6&view_devices=1"
                + "&view_casts_mc=1&view_groups=1&view_applications=1").text().contains("\"success\":true"));
        String now = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date());
        report("{\"Serial\":\"" + MAC + "\",\"SoftwareVersion\":\"1\",\"FactoryNumber\":\"SN-660699\","
                + "\"ProductClass\":\"NV-310\",\"OUI\":\"001A79\",\"HardwareVersion\":\"1\",\"Stats\":[{\"Subsystem\":"
                + "\"IPTV.UDP\",\"MulticastGroup\":\"udp://239.6.6.99:1234\",\"Channel\":\"699\",\"TimeStart\":\""
                + now + "\",\"TimeEnd\":\"" + now + "\",\"Counters\":[{\"Name\":\"Bitrate\",\"Type\":\"double\","
                + "\"Value\":4000.5}]}]}", "10.66.6.99");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        update("DELETE FROM users WHERE username='" + VIEWER + "'");
    }

    private static String page(String path) throws Exception {
        Reply r = get(path);
        assertEquals(path, 200, r.code);
        return r.text();
    }

    private static void viewer() throws Exception {
        assertTrue(login(VIEWER, "pw6").location.endsWith("/qms/"));
    }

    @Test
    public void pageWithoutTheRightGivesUnknownPage() throws Exception {
        viewer();
        for (String path : new String[] {"/adminPage", "/serverCounters", "/castHLS", "/castRTP/black_url"}) {
            String html = page(path);
            assertTrue(path, html.contains("<h2>Неизвестная страница</h2>") && html.contains("logout?logout=true\">Выйти"));
        }
        assertTrue(page("/pg6/none").contains("<h2>Неизвестная страница</h2>"));
    }

    @Test
    public void mainLinksOnlyTheSectionsOfTheRights() throws Exception {
        viewer();
        String html = page("/");
        assertTrue(html.contains("href=\"/qms/devices\"") && html.contains("href=\"/qms/castMC\"")
                && html.contains("href=\"/qms/groups\"") && html.contains("href=\"/qms/applications\""));
        assertFalse(html.contains("/qms/castHLS") || html.contains("/qms/adminPage") || html.contains("/qms/serverCounters"));
        loginAdmin();
        html = page("/");
        assertTrue(html.contains("href=\"/qms/castRTP\"") && html.contains("href=\"/qms/adminPage\"")
                && html.contains("href=\"/qms/serverCounters\""));
    }

    @Test
    public void adminPageBlocksAndRestoreError() throws Exception {
        loginAdmin();
        assertTrue(page("/adminPage/setMaxTime?maxTime=LAST_HOUR").contains("1 ч."));
        String html = page("/adminPage");
        assertTrue(html.contains("<h2>Страница администратора</h2>") && html.contains("<option selected value='LAST_HOUR'>"));
        assertTrue(html.contains("action=\"/qms/adminPage/update\"") && html.contains("action=\"/qms/restore_local_db\""));
        assertFalse(html.contains("Изменение пользователей вам недоступно") || html.contains("Ошибка при восстановлении"));
        assertTrue(page("/adminPage?restore_error=true").contains("Ошибка при восстановлении дампа"));
    }

    @Test
    public void groupsPageEditBlockByRight() throws Exception {
        loginAdmin();
        assertTrue(page("/groups").contains("action=\"/qms/groups/insert\""));
        viewer();
        String html = page("/groups");
        assertTrue(html.contains("<h2>Группы устройств</h2>") && html.contains("Изменение групп вам недоступно"));
        assertFalse(html.contains("/qms/groups/insert"));
    }

    @Test
    public void groupStatPageFillsTheGroupAndPeriod() throws Exception {
        viewer();
        String html = page("/groups/group?group_name=pg6group&time_type=LAST_WEEK");
        assertTrue(html.contains("name=\"group_name\" value=\"pg6group\"") && html.contains("<option selected value=\"LAST_WEEK\">"));
        assertTrue(html.contains("Изменение фильтров вам недоступно") && !html.contains("name=\"ip\""));
        assertTrue(page("/groups/group?group_name=" + enc("R&D <pg6>")).contains("name=\"group_name\" value=\"R&amp;D &lt;pg6&gt;\""));
        loginAdmin();
        assertTrue(page("/groups/group?group_name=pg6group").contains("name=\"ip\""));
    }

    @Test
    public void devicesAndAlarmPagesSearchTheirOwnList() throws Exception {
        viewer();
        String html = page("/devices?time_type=LAST_DAY");
        assertTrue(html.contains("action=\"/qms/devices/search\"") && !html.contains("/qms/alarm/search"));
        assertTrue(html.contains("<option selected value=\"LAST_DAY\">"));
        html = page("/alarm");
        assertTrue(html.contains("action=\"/qms/alarm/search\"") && !html.contains("/qms/devices/search"));
    }

    @Test
    public void castPageUploadsUnderItsProtocol() throws Exception {
        loginAdmin();
        String html = page("/castHTTP?file_error=NO_CSV");
        assertTrue(html.contains("action=\"castHTTP/loadFile\"") && html.contains("enctype=\"multipart/form-data\""));
        assertTrue(html.contains("action=\"castHTTP/loadFile/../update\"") && html.contains("Неверный формат, нужно .csv"));
        assertTrue(html.contains("<option selected value=\"LAST_2_HOURS\">"));
        viewer();
        html = page("/castMC");
        assertTrue(html.contains("Изменение каналов вам недоступно") && !html.contains("multipart"));
        assertTrue(html.contains("formaction=\"/qms/castMC/search\""));
    }

    @Test
    public void blackListPageNamesItsProtocol() throws Exception {
        loginAdmin();
        String html = page("/castRTP/black_url");
        assertTrue(html.contains("Адреса RTP каналов") && html.contains("action=\"black_url/update\""));
        viewer();
        html = page("/castMC/black_url");
        assertTrue(html.contains("action=\"black_url/search\"") && html.contains("Изменение исключений вам недоступно"));
        assertFalse(html.contains("black_url/update"));
    }

    @Test
    public void deviceGraphPageFillsTheInterval() throws Exception {
        viewer();
        String html = page("/device/graph?key=" + enc(MAC) + "&timeStart=" + enc("01.12.2024 10:00:00"));
        assertTrue(html.contains("value=\"01.12.2024 10:00:00\"") && html.contains("value=\"02.12.2024 10:00:00\""));
        assertTrue(html.contains("action=\"/qms/device/graph/graphic\""));
    }

    @Test
    public void devicePageMarksThePeriod() throws Exception {
        viewer();
        String html = page("/device?mac=" + enc(MAC) + "&time_type=LAST_8_HOURS");
        assertTrue(html.contains("<option selected value=\"LAST_8_HOURS\">") && html.contains("action=\"/qms/device/search\""));
    }

    @Test
    public void serverCountersAndMemoryDevicePagesOpen() throws Exception {
        loginAdmin();
        page("/serverCounters");
        page("/memoryDeviceData?mac=" + enc(MAC));
    }

    @Test
    public void memoryCounterPageNamesDeviceAndCounter() throws Exception {
        viewer();
        String html = page("/memoryCounterData?mac=" + enc(MAC) + "&counterName=Bitrate&protocol=UDP");
        assertTrue(html.contains("action=\"/qms/memoryCounterData/search\""));
        assertTrue(html.contains("Оперативные данные для устройства " + MAC + " по счетчику 'Битрейт'"));
    }

    @Test
    public void deviceTablePageNamesTheCounter() throws Exception {
        viewer();
        String html = page("/device/table?key=" + enc(MAC) + "&counterName=Bitrate&protocol=UDP&timeStart="
                + enc("01.12.2024 10:00:00"));
        assertTrue(html.contains("Данные по счетчику 'Битрейт' для устройства '" + MAC + "'"));
        assertTrue(html.contains("value=\"01.12.2024 10:00:00\"") && html.contains("formaction=\"/qms/device/table/toCSV\""));
        html = page("/device/table?key=" + enc("pg6 <box>") + "&counterName=Bitrate&protocol=UDP");
        assertTrue(html.contains("Данные по счетчику 'Bitrate' для устройства 'pg6 &lt;box&gt;'"));
    }

    @Test
    public void applicationsPageEditBlockByRight() throws Exception {
        viewer();
        String html = page("/applications");
        assertTrue(html.contains("action=\"/qms/applications/search\"") && !html.contains("/qms/applications/loadFile"));
        loginAdmin();
        html = page("/applications");
        assertTrue(html.contains("action=\"/qms/applications/loadFile\"") && html.contains("name=\"icon_path\""));
    }
}
