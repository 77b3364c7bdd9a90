/*
 * Runs the login, error and logout servlets, j_security_check and remember-me form login against
 * the shared TestServer. Requests carry X-Test-Authenticate where the authenticator must run,
 * since no path is protected otherwise. Several steps depend on earlier ones in the same test. A
 * form POST must reuse the JSESSIONID that the login page created, and the SSO and REMEMBER_ME
 * cookies from one reply log in later requests. Remember-me state lives in
 * remember_me_pass.properties under the com.cydevia.ui.dataDir folder, which the test reads
 * directly to check what was stored or removed.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.portal.tomcat.TestServer.Reply;
import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login, error and logout servlets, j_security_check, and form login with remember-me. The
 * licence is never activated, so the realm gives no security constraints; the requests marked
 * X-Test-Authenticate run the authenticator as Tomcat would for a protected resource.
 */
class LoginTest {
    /**
     * TestServer runs the authenticator only on requests that carry this header.
     */
    private static final String AUTHENTICATE = "X-Test-Authenticate";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void loginPageInEveryContextAndInternalLoginWhenForwardedFromIt() throws Exception {
        // The login page must be served under the root login context, the cydevia context and a
        // nested context, each with the form and the remember-me box.
        for (String path : new String[] {"/login/login", "/cydevia/login/login", "/cydevia/test/login/login"}) {
            Reply page = TestServer.get(path);
            assertTrue(page.body.contains("<form id=\"login\""), path);
            assertTrue(page.body.contains("name=\"rememberme\""), path);
        }
        Reply standard = TestServer.get("/cydevia/", AUTHENTICATE, "true");
        assertTrue(standard.body.contains("<form id=\"login\""));
        // The auth-msg header value "authrequired" tells clients that a login is needed.
        assertEquals("authrequired", standard.header("X-com-ibm-team-repository-web-auth-msg"));
        // A request under internal-login gets the internal form, not the standard one.
        Reply internal = TestServer.get("/cydevia/internal-login/", AUTHENTICATE, "true");
        assertTrue(internal.body.contains("<form id=\"internal-login\""));
    }

    @Test
    void internalLoginFormLogsInThroughItsOwnContext() throws Exception {
        String page = "/cydevia/internal-login/internal_login.jsp";
        Reply form = TestServer.get(page, AUTHENTICATE, "true");
        assertTrue(form.body.contains("<form id=\"internal-login\""));
        // With (?s), dot also matches newlines, so the regex captures the form's action attribute
        // across the whole page; with no match replaceFirst returns the body unchanged and the
        // POST below fails.
        String action = form.body.replaceFirst("(?s).*<form id=\"internal-login\" method=\"post\" action=\"([^\"]*)\".*", "$1");
        String session = "JSESSIONID=" + form.cookie("JSESSIONID");
        // The POST reuses the form's session, in which the login keeps the page to return to; 303
        // sends the browser back there.
        Reply login = TestServer.request("POST", action, "j_username=john&j_password=secret", "Cookie", session);
        assertEquals(303, login.status);
        assertTrue(login.header("Location").endsWith(page));

        // Revisiting with the logged-in session yields the SSO cookie, which alone must then log
        // john in at /cydevia/ without the session.
        String sso = TestServer.get(page, AUTHENTICATE, "true", "Cookie", session).cookie("JSESSIONIDSSO");
        Reply next = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", "JSESSIONIDSSO=" + sso);
        assertTrue(next.body.contains("<span id=\"user\">john</span>"));
    }

    @Test
    void errorPageShowsTheLastFailureReason() throws Exception {
        // A wrong password gives the error page with the auth-msg header and the stored failure
        // reason.
        Reply error = TestServer.request("POST", "/cydevia/j_security_check", "j_username=john&j_password=wrong");
        assertEquals("authrequired", error.header("X-com-ibm-team-repository-web-auth-msg"));
        assertTrue(error.body.contains("Wrong user name or password"));
    }

    @Test
    void logoutEndsTheSingleSignOnAndRedirectsToCydevia() throws Exception {
        // The proxy headers log john in and create an SSO entry; logout must remove it from the
        // CydeviaSingleSignOn cache.
        String sso = TestServer.get("/cydevia/", "X-User", "john", "X-Password", "secret").cookie("JSESSIONIDSSO");
        assertNotNull(CydeviaSingleSignOn.getInstance().getCache().get(sso));
        Reply logout = TestServer.get("/login/logout", "Cookie", "JSESSIONIDSSO=" + sso);
        assertEquals(302, logout.status);
        assertTrue(logout.header("Location").endsWith("/cydevia/"));
        assertNull(CydeviaSingleSignOn.getInstance().getCache().get(sso));
    }

    @Test
    void securityCheckRedirectsToTheReferersPath() throws Exception {
        String host = "http://localhost:" + TestServer.port;
        // A same-host referer under /cydevia is kept, with a trailing j_security_check cut back to
        // its folder and a query kept as is. A path starting with "//", a relative referer or none
        // falls back to /cydevia/.
        assertEquals(host + "/cydevia/wiki/", securityCheck(host + "/cydevia/wiki/j_security_check"));
        assertEquals(host + "/cydevia/page?a=1", securityCheck(host + "/cydevia/page?a=1"));
        assertEquals(host + "/cydevia/", securityCheck(host + "//evil.example/page"));
        assertEquals(host + "/cydevia/", securityCheck("relative/page"));
        assertEquals(host + "/cydevia/", securityCheck(null));
    }

    /** j_security_check of a logged-in user reaches SecurityCheckFilter. */
    private static String securityCheck(String referer) throws Exception {
        // The proxy headers log the user in within the same request, so the POST reaches
        // SecurityCheckFilter instead of form login; the Referer header is sent only when given.
        Reply reply = referer == null
                ? TestServer.request("POST", "/cydevia/j_security_check", "", "X-User", "john", "X-Password", "secret")
                : TestServer.request("POST", "/cydevia/j_security_check", "", "X-User", "john", "X-Password", "secret", "Referer", referer);
        assertEquals(302, reply.status);
        return reply.header("Location");
    }

    @Test
    void formLoginWithRememberMe() throws Exception {
        // The login page creates the session that the POST must carry.
        Reply loginPage = TestServer.get("/cydevia/", AUTHENTICATE, "true");
        String session = "JSESSIONID=" + loginPage.cookie("JSESSIONID");
        Reply login = TestServer.request("POST", "/cydevia/j_security_check", "j_username=john&j_password=secret&rememberme=true",
                "Cookie", session);
        assertEquals(303, login.status);
        assertTrue(login.header("Location").endsWith("/cydevia/"));
        String rememberMe = login.cookie("REMEMBER_ME");
        // The cookie value starts with the user name and a dot, and the stored password part is
        // keyed by that user name.
        assertTrue(rememberMe.startsWith("john."));
        assertTrue(passwordParts().containsKey("john"));

        Reply back = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", session);
        assertTrue(back.body.contains("<span id=\"user\">john</span>"));
        assertNotNull(back.cookie("JSESSIONIDSSO"));

        // a later visit without a session is logged in from the cookie and the password part file
        Reply remembered = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", "REMEMBER_ME=" + rememberMe);
        assertTrue(remembered.body.contains("<span id=\"user\">john</span>"));

        // a wrong password or a made-up cookie neither sets nor removes john's stored part
        Properties parts = passwordParts();
        // Without a session the wrong password fails, and no remember-me cookie is set.
        Reply wrong = TestServer.request("POST", "/cydevia/j_security_check", "j_username=john&j_password=wrong&rememberme=true");
        assertNull(wrong.cookie("REMEMBER_ME"));
        // A well-formed but unknown cookie is cleared to an empty value, and logging out with it
        // leaves the stored parts equal to the snapshot taken above.
        String madeUp = "REMEMBER_ME=john.0123456789abcdef";
        assertEquals("", TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", madeUp).cookie("REMEMBER_ME"));
        TestServer.get("/cydevia/login/logout", AUTHENTICATE, "true", "Cookie", madeUp);
        assertEquals(parts, passwordParts());

        // Logout with the real cookie clears it and deletes john's part, after which the same
        // cookie gives the login form and is cleared again.
        Reply logout = TestServer.get("/cydevia/login/logout", AUTHENTICATE, "true", "Cookie", "REMEMBER_ME=" + rememberMe);
        assertEquals("", logout.cookie("REMEMBER_ME"));
        assertFalse(passwordParts().containsKey("john"));
        Reply forgotten = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", "REMEMBER_ME=" + rememberMe);
        assertTrue(forgotten.body.contains("<form id=\"login\""));
        assertEquals("", forgotten.cookie("REMEMBER_ME"));
    }

    @Test
    void brokenRememberMeCookieIsDeleted() throws Exception {
        // A value with no dot divider cannot be split into user and part, so the cookie is cleared
        // and the login form shown.
        Reply reply = TestServer.get("/cydevia/", AUTHENTICATE, "true", "Cookie", "REMEMBER_ME=nodivider");
        assertEquals("", reply.cookie("REMEMBER_ME"));
        assertTrue(reply.body.contains("<form id=\"login\""));
    }

    private static Properties passwordParts() throws Exception {
        Properties parts = new Properties();
        // Fails the test if the data folder has no such file yet.
        try (InputStream in = new FileInputStream(new File(System.getProperty("com.cydevia.ui.dataDir"), "remember_me_pass.properties"))) {
            parts.load(in);
        }
        return parts;
    }
}
