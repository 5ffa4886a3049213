/*
 * Checks login, logout and what a visitor without a login receives. The JVM's default
 * CookieManager serves as the browser's cookie jar. Clearing its store makes an anonymous visitor,
 * and session reads the JSESSIONID cookie from it. Full pages redirect to /qms/login, while the
 * AJAX routes answer 401.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;

import org.junit.Test;

/** Logging in and out, and what a visitor without a login gets. */
public class LoginTest {

    /**
     * Only the path of the redirect target is kept, for example /qms/login, so the test server's
     * host and port do not matter.
     */
    private static String path(QmsServer.Reply reply) throws Exception {
        assertEquals(302, reply.code);
        return new URL(reply.location).getPath();
    }

    @Test
    public void logInAndOut() throws Exception {
        QmsServer.base();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        String form = QmsServer.get("/login").text();
        assertTrue(form.contains("auth") && form.contains("name=\"username\"") && form.contains("name=\"password\""));
        // The id before login may be null when the cleared store has no session cookie yet.
        String session = session();
        assertEquals("/qms/", path(QmsServer.post("/auth", "application/x-www-form-urlencoded",
                "username=admin&password=admin".getBytes("UTF-8"))));
        // the login gives the session a new id
        assertNotEquals(session, session());
        assertEquals(200, QmsServer.get("/adminPage/search").code);
        assertEquals("/qms/login", path(QmsServer.get("/logout?logout=true")));
        assertEquals("/qms/login", path(QmsServer.get("/")));
        assertEquals("/qms/login", path(QmsServer.get("/adminPage")));
        assertEquals(401, QmsServer.get("/adminPage/search").code);
        // The test ends logged in as admin, so other tests sharing the cookie store are not left
        // logged out.
        assertEquals("/qms/", path(QmsServer.loginAdmin()));
    }

    /** The login page, shown many times, leaves no file open. */
    @Test
    public void theLoginPageClosesItsFile() throws Exception {
        QmsServer.base();
        // Open descriptors of this process are counted under /proc/self/fd, which exists on Linux.
        // Fifty page loads must add fewer than 25, so a file left open on every load fails the
        // check.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            QmsServer.get("/login");
        assertTrue(open + " " + new File("/proc/self/fd").list().length, new File("/proc/self/fd").list().length - open < 25);
    }

    /** The session cookie's value. */
    private static String session() {
        // Returns null when the store holds no JSESSIONID cookie.
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
            if (cookie.getName().equals("JSESSIONID"))
                return cookie.getValue();
        return null;
    }

    @Test
    public void aWrongPasswordSendsBackToLogin() throws Exception {
        QmsServer.base();
        // A wrong password redirects back to the login page, and the AJAX route after it still
        // answers 401.
        assertEquals("/qms/login", path(QmsServer.login("admin", "admin1")));
        assertEquals(401, QmsServer.get("/adminPage/search").code);
    }

    @Test
    public void withoutALoginPagesRedirectAndAjaxIsRefused() throws Exception {
        QmsServer.base();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        assertEquals("/qms/login", path(QmsServer.get("/adminPage")));
        assertEquals(401, QmsServer.get("/serverCounters/availableServerCounters").code);
    }
}
