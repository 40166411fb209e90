/*
 * Drives a separately started rspweb process over HTTP to check sign-in, the main page and its
 * content views, sign-out, shutdown through the stop port, and a rejected configuration. Each test
 * builds its own RunningRspWeb under its own name, calls start before opening any Session, and
 * stops it afterwards. A Session keeps the path it ended on in url, which the assertions read to
 * tell where a request was sent.
 */
package BridaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SignInTest {

    @Test
    public void signsInAndShowsTheConfiguredServers() throws Exception {
        // its own instance, so that no agent another test started is seen
        RunningRspWeb web = new RunningRspWeb("rspweb-signin");
        web.start();

        // Session is an inner class, so it talks to this instance; before signing in, the root
        // request ends on the login page.
        RunningRspWeb.Session s = web.new Session();
        String page = s.get("/");
        assertTrue(s.url, s.url.startsWith("/login.html"));
        assertTrue(page.contains("default password"));

        // A wrong password sends the security check back to login.html with login_error in the
        // query.
        s.post("/j_acegi_security_check", "j_username", "admin", "j_password", "wrong");
        assertTrue(s.url.startsWith("/login.html?login_error"));

        // login returns a new, signed-in Session; the unauthenticated one is replaced.
        s = web.login("admin", "rspweb");
        page = s.get("/main.html");
        assertEquals("/main.html", s.url);
        assertTrue(page.contains("<option value=\"Local\""));
        // Every visual mode must list both configured servers, and since no agent answers for this
        // instance, each must show one of the two not-reached statuses.
        for (String mode : new String[] {"List", "Grid", "At-A-Glance"}) {
            page = s.get("/getRspContent.html?mode=All&visualMode=" + mode);
            assertTrue(mode, page.contains("web01") && page.contains("web02"));
            assertTrue(mode, page.contains("Server unreachable") || page.contains("Never contacted"));
        }
        assertTrue(s.get("/help.html").contains("Help"));

        // After logout the same session can no longer open main.html and ends on the login page.
        s.get("/logout.html");
        s.get("/main.html");
        assertTrue(s.url.startsWith("/login.html"));
        web.stop();
    }

    @Test
    public void stopPortEndsTheProcess() throws Exception {
        RunningRspWeb web = new RunningRspWeb("rspweb-stop");
        web.start();
        assertTrue(web.stop());
        // Stopped means the request fails with an IOException; any answer reaches assertFalse(...,
        // true) and fails the test.
        try {
            web.new Session().get("/login.html");
            assertFalse("still answering", true);
        }
        catch (java.io.IOException e) {
            // connection refused: stopped
        }
    }

    @Test
    public void configErrorEndsTheProcessWithAFailureStatus() throws Exception {
        // Prepends an unknown key to the usual configuration text, so start must fail.
        RunningRspWeb web = new RunningRspWeb("rspweb-badconf") {
            public String config() {
                return "bogus = 1\n" + super.config();
            }
        };
        try {
            web.start();
            fail("started with an unknown setting");
        }
        catch (IllegalStateException e) {
            // By the time start throws, the process has ended, otherwise exitValue would throw;
            // its status must be 255.
            assertEquals(255, web.process.exitValue());
        }
    }
}
