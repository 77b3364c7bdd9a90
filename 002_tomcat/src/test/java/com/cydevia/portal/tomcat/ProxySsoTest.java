/*
 * Logs users in from the X-User and X-Password headers that an authenticating proxy would set.
 * Success gives an SSO cookie and shows the user. Wrong or missing headers give no SSO cookie, and
 * the failure stays in the session for that session's login page.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.portal.tomcat.TestServer.Reply;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxySsoTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void headersOfTheProxyLogTheUserIn() throws Exception {
        Reply reply = TestServer.get("/cydevia/", "X-User", "john", "X-Password", "secret");
        assertNotNull(reply.cookie("JSESSIONIDSSO"));
        assertTrue(reply.body.contains("<span id=\"user\">john</span>"));
    }

    @Test
    void wrongOrMissingCredentialsLeaveTheFailureForTheLoginPage() throws Exception {
        // The empty array sends no proxy headers; both cases show a null user and leave the
        // failure message for the login page.
        for (String[] headers : new String[][] {{"X-User", "john", "X-Password", "wrong"}, {}}) {
            Reply reply = TestServer.get("/cydevia/", headers);
            assertNull(reply.cookie("JSESSIONIDSSO"));
            assertTrue(reply.body.contains("<span id=\"user\">null</span>"));
            Reply login = TestServer.get("/cydevia/login/login", "Cookie", "JSESSIONID=" + reply.cookie("JSESSIONID"));
            assertTrue(login.body.contains("Login through the proxy failed."));
        }
    }
}
