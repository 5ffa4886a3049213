/*
 * Exercises user administration through /adminPage/update and /adminPage/search, then logs in as
 * the created users to see which pages their rights open. Helpers wrap the calls: update asserts
 * HTTP 200 and parses the JSON reply, find scans the search list by username, and delete removes a
 * leftover user so a test can add it again. Logging in as a user replaces the admin session, so
 * tests call loginAdmin again before admin requests.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** Users: the admin page's list, adding, editing and deleting, and the rights a user then has. */
public class UsersTest {

    /**
     * Sets each listed right to 0. edit_counters is left out, so a test can add it as the only
     * granted right.
     */
    private static final String RIGHTS = "&view_users=0&edit_users=0&work_dumps=0&view_devices=0&view_casts_mc=0"
            + "&view_casts_hls=0&edit_casts_mc=0&edit_casts_hls=0&view_casts_http=0&view_casts_rtp=0&edit_casts_http=0"
            + "&edit_casts_rtp=0&view_groups=0&edit_groups=0&view_applications=0&edit_applications=0";

    /**
     * Asserts 200 before parsing, so a refused operation shows up as success false in the JSON
     * body, not as an error status.
     */
    private static JSONObject update(String query) throws Exception {
        QmsServer.Reply reply = QmsServer.get("/adminPage/update?" + query);
        assertEquals(200, reply.code);
        return (JSONObject) JSONValue.parse(reply.text());
    }

    /** The user's row from /adminPage/search, or null. */
    private static JSONObject find(String name) throws Exception {
        for (Object o : (JSONArray) JSONValue.parse(QmsServer.get("/adminPage/search").text()))
            if (name.equals(((JSONObject) o).get("username")))
                return (JSONObject) o;
        return null;
    }

    /**
     * Logs in as admin itself and does nothing when the user does not exist, so it works both
     * before and after a test.
     */
    private static void delete(String name) throws Exception {
        QmsServer.loginAdmin();
        JSONObject row = find(name);
        if (row != null)
            update("oper=del&id=" + row.get("id"));
    }

    @Test
    public void addEditAndDeleteAUser() throws Exception {
        delete("u5.job");
        // Rights come back from the search list as text values, not booleans.
        assertEquals(true, update("oper=add&id=_empty&username=u5.job&password=Pass5&edit_counters=1" + RIGHTS).get("success"));
        JSONObject row = find("u5.job");
        assertEquals("Да", row.get("edit_counters"));
        assertEquals("Нет", row.get("view_users"));

        // A successful login redirects to /qms/. A failed login redirects to /login.
        assertEquals("/qms/", new java.net.URL(QmsServer.login("u5.job", "Pass5").location).getPath());
        assertEquals(200, QmsServer.get("/serverCounters/availableServerCounters").code);
        // Without view_users, the search gets 406 and the admin page shows an error page instead.
        assertEquals(406, QmsServer.get("/adminPage/search").code);
        assertTrue(QmsServer.get("/adminPage").text().contains("Неизвестная страница"));

        QmsServer.loginAdmin();
        // The edit sends only view_users. The user loses edit_counters, which is why the counters
        // list then answers 406.
        assertEquals(true, update("oper=edit&id=" + row.get("id") + "&username=u5.job&password=New5&view_users=1").get("success"));
        assertTrue(QmsServer.login("u5.job", "Pass5").location.endsWith("/login"));
        assertTrue(QmsServer.login("u5.job", "New5").location.endsWith("/qms/"));
        assertEquals(200, QmsServer.get("/adminPage/search").code);
        assertEquals(406, QmsServer.get("/serverCounters/availableServerCounters").code);

        QmsServer.loginAdmin();
        assertEquals(true, update("oper=del&id=" + row.get("id")).get("success"));
        assertEquals(null, find("u5.job"));
        assertTrue(QmsServer.login("u5.job", "New5").location.endsWith("/login"));
    }

    @Test
    public void anEditRightBringsItsViewRightAndAnEditKeepsAnUnsentPassword() throws Exception {
        delete("u5.rules");
        // Sent without an id and without RIGHTS. Each edit right granted here also switches on its
        // matching view right.
        update("oper=add&username=u5.rules&password=Pass5&edit_groups=1&edit_casts_hls=1&edit_applications=1");
        JSONObject row = find("u5.rules");
        assertEquals("Да", row.get("view_groups"));
        assertEquals("Да", row.get("view_casts_hls"));
        assertEquals("Да", row.get("view_applications"));
        assertEquals("Нет", row.get("view_casts_mc"));
        // An edit replaces all rights: afterwards view_groups is off and edit_users brings
        // view_users. No password is sent, so the old one still logs in.
        assertEquals(true, update("oper=edit&id=" + row.get("id") + "&username=u5.rules&edit_users=1").get("success"));
        assertEquals("Да", find("u5.rules").get("view_users"));
        assertEquals("Нет", find("u5.rules").get("view_groups"));
        assertTrue(QmsServer.login("u5.rules", "Pass5").location.endsWith("/qms/"));
        delete("u5.rules");
    }

    @Test
    public void namesPasswordsAndRightsAreChecked() throws Exception {
        QmsServer.loginAdmin();
        // A username with an underscore is refused. The next add, which sets every right to 0, is
        // refused because at least one right is required.
        JSONObject bad = update("oper=add&username=u5_bad&password=Pass5&view_devices=1");
        assertEquals(false, bad.get("success"));
        assertTrue(bad.get("message").toString().contains("Illegal argument username or password"));
        JSONObject none = update("oper=add&username=u5.none&password=Pass5" + RIGHTS);
        assertEquals(false, none.get("success"));
        assertTrue(none.get("message").toString().contains("Хотя бы одно правило"));
        // Adding a name that already exists, here admin, is refused.
        assertEquals(false, update("oper=add&username=admin&password=Pass5&view_devices=1").get("success"));
        assertEquals(null, find("u5_bad"));
        assertEquals(null, find("u5.none"));
    }

    @Test
    public void anUpdateWithoutOperOrIdIsABadRequest() throws Exception {
        QmsServer.loginAdmin();
        // Every request here gets 400: the first has no oper, and the delete and the edit have no
        // id.
        assertEquals(400, QmsServer.get("/adminPage/update?username=u5.x&password=Pass5&view_devices=1").code);
        assertEquals(400, QmsServer.get("/adminPage/update?oper=del").code);
        assertEquals(400, QmsServer.get("/adminPage/update?oper=edit&username=u5.x&view_devices=1").code);
    }
}
