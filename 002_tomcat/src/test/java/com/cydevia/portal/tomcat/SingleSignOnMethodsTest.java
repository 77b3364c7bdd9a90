/*
 * Switches the single sign-on method through com.cydevia.security.* system properties on the
 * running shared server. Each request carries X-Test-Authenticate so the authenticator runs as for
 * a protected resource. For SPNEGO it checks the Negotiate challenge, a token login and the
 * landing-page messages. For TCSS it checks that missing settings fail, then the login redirect,
 * the session-key login and the logout round trip. The properties are cleared after every test so
 * other test classes see the default method.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.portal.tomcat.TestServer.Reply;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SPNEGO and TCSS single sign-on, picked by the auth method setting; run through the authenticator
 * as for a protected resource (see TestServer.AuthenticateValve).
 */
class SingleSignOnMethodsTest {
    private static final String AUTHENTICATE = "X-Test-Authenticate";
    /**
     * The TCSS login URL that both the login and logout redirects are built from.
     */
    private static final String TCSS_LOGIN = "http://tcss.example/login/";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @AfterEach
    void defaultAuthMethod() {
        // Clears every property the tests set, including TCSS settings, so one test's method
        // cannot leak into the next.
        for (String key : new String[] {"authMethod", "appId", "tcsso.loginUrl", "tcsso.paramAppUserId", "tcsso.paramSessionKey"}) {
            System.clearProperty("com.cydevia.security." + key);
        }
    }

    /** @return the message that the SSO landing page shows to the session */
    private static String landingPage(Reply redirect) throws Exception {
        // Failures and notices are sent as a redirect to the landing page, which shows the message
        // kept in the session, so it is fetched with the redirect's JSESSIONID.
        assertEquals(302, redirect.status);
        assertTrue(redirect.header("Location").endsWith("/cydevia/ssoLandingPage.jsp"));
        return TestServer.get("/cydevia/ssoLandingPage.jsp", "Cookie", "JSESSIONID=" + redirect.cookie("JSESSIONID")).body;
    }

    @Test
    void spnegoChallengesThenLogsInWithTheNegotiateToken() throws Exception {
        System.setProperty("com.cydevia.security.authMethod", "spnego");
        // With no Authorization header, or a Basic one, the reply is 401 with a bare Negotiate
        // challenge.
        for (String authorization : new String[] {null, "Basic am9objpzZWNyZXQ="}) {
            Reply challenge = authorization == null ? TestServer.get("/cydevia/", AUTHENTICATE, "true")
                    : TestServer.get("/cydevia/", AUTHENTICATE, "true", "Authorization", authorization);
            assertEquals(401, challenge.status);
            assertEquals("Negotiate", challenge.header("WWW-Authenticate"));
        }
        // An accepted Negotiate token logs john in; the reply repeats the token in
        // WWW-Authenticate and sets the SSO cookie.
        Reply login = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Authorization", "Negotiate negotiate-token-of-john");
        assertEquals("Negotiate negotiate-token-of-john", login.header("WWW-Authenticate"));
        assertTrue(login.body.contains("<span id=\"user\">john</span>"));
        assertNotNull(login.cookie("JSESSIONIDSSO"));

        String failure = landingPage(TestServer.get("/cydevia/", AUTHENTICATE, "true", "Authorization", "Negotiate <unknown>"));
        assertTrue(failure.contains("<div class=\"messageError\">Unknown single sign-on token</div>"));
        String logout = landingPage(TestServer.get("/cydevia/login/logout", AUTHENTICATE, "true"));
        assertTrue(logout.contains("<div class=\"messageInfo\">You have been logged out.</div>"));
        // An MSIE 7.0 agent that also names Trident/7.0 is taken as Compatibility View, giving a
        // warning on the landing page.
        String compatibilityView = landingPage(TestServer.get("/cydevia/", AUTHENTICATE, "true",
                "User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/7.0)"));
        assertTrue(compatibilityView.contains("<div class=\"messageWarning\">Internet Explorer is in Compatibility View."));
    }

    @Test
    void tcssNeedsItsSettings() throws Exception {
        System.setProperty("com.cydevia.security.authMethod", "tcss");
        // TCSS without appId, login URL and parameter names answers 500.
        assertEquals(500, TestServer.get("/cydevia/", AUTHENTICATE, "true").status);
    }

    @Test
    void tcssRedirectsToItsLoginThenLogsInWithTheSessionKey() throws Exception {
        System.setProperty("com.cydevia.security.authMethod", "tcss");
        System.setProperty("com.cydevia.security.appId", "cydevia");
        System.setProperty("com.cydevia.security.tcsso.loginUrl", TCSS_LOGIN);
        System.setProperty("com.cydevia.security.tcsso.paramAppUserId", "tcUser");
        System.setProperty("com.cydevia.security.tcsso.paramSessionKey", "tcKey");

        Reply toLogin = TestServer.get("/cydevia/page?x=1", AUTHENTICATE, "true");
        // The redirect is the login URL plus weblogin/login_redirect, with the app id, the
        // URL-encoded path and query to return to, and the no-applets flag.
        assertEquals("http://tcss.example/login/weblogin/login_redirect?TCSSOAPPID=cydevia&TCSSORURI=%2Fcydevia%2Fpage%3Fx%3D1&TCSSONOAPPLETS=true",
                toLogin.header("Location"));
        assertEquals("authrequired", toLogin.header("X-com-ibm-team-repository-web-auth-msg"));

        // The parameters named by paramAppUserId and paramSessionKey carry the user and session
        // key; a valid pair redirects back to the same URL and sets the SSO cookie.
        Reply login = TestServer.get("/cydevia/page?tcUser=john&tcKey=tcss-session-of-john", AUTHENTICATE, "true");
        assertEquals(302, login.status);
        assertTrue(login.header("Location").endsWith("/cydevia/page?tcUser=john&tcKey=tcss-session-of-john"));
        assertNotNull(login.cookie("JSESSIONIDSSO"));

        String failure = landingPage(TestServer.get("/cydevia/page?tcUser=john&tcKey=other", AUTHENTICATE, "true"));
        assertTrue(failure.contains("Unknown single sign-on token"));

        Reply logout = TestServer.get("/cydevia/login/logout", AUTHENTICATE, "true");
        // Logout goes to TCSS logoutandchallenge with tcssLogout as the unencoded return path, and
        // that page then reports the logout on the landing page.
        assertEquals("http://tcss.example/login/weblogin/logoutandchallenge?TCSSOAPPID=cydevia&TCSSORURI=/cydevia/login/tcssLogout&TCSSONOAPPLETS=true",
                logout.header("Location"));
        String loggedOut = landingPage(TestServer.get("/cydevia/login/tcssLogout", AUTHENTICATE, "true"));
        assertTrue(loggedOut.contains("You have been logged out."));
    }
}
