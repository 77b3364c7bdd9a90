/*
 * Tests CydeviaRealm on the running TestServer. The realm gives back no security constraints while
 * the licence is not activated, Tomcat's own constraint lookup exempts the SSO landing page, and
 * authentication keeps a failure reason and resolves roles. The request helper builds a Catalina
 * request with its URIs and mapping path set by hand, since constraint lookup reads them.
 */
package com.cydevia.portal.tomcat.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.portal.tomcat.TestServer;

import java.security.Principal;
import java.util.Arrays;

import javax.security.auth.Subject;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.NullRealm;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CydeviaRealmTest {
    /**
     * One realm shared by all tests, built directly and not taken from any context.
     */
    private static final CydeviaRealm realm = new CydeviaRealm();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void noConstraintsWhileTheLicenceIsNotActivated() {
        Context cydevia = TestServer.context("/cydevia");
        // The context does declare constraints, so the null below comes from the realm and not
        // from an empty descriptor.
        assertTrue(cydevia.findConstraints().length > 0);
        assertNull(realm.findSecurityConstraints(request("/cydevia/"), cydevia));
    }

    @Test
    void ssoLandingPageNeedsNoLogin() {
        Context cydevia = TestServer.context("/cydevia");
        assertTrue(needsLogin(cydevia, "/cydevia/"));
        assertFalse(needsLogin(cydevia, "/cydevia/ssoLandingPage.jsp"));
    }

    /** Tomcat's own lookup, as CydeviaRealm makes it once the licence is activated. */
    private static boolean needsLogin(Context context, String uri) {
        SecurityConstraint[] constraints = new NullRealm().findSecurityConstraints(request(uri), context);
        // A URI needs login only when constraints are found and every one carries an auth
        // constraint; null means no constraint applies.
        return constraints != null && Arrays.stream(constraints).allMatch(SecurityConstraint::getAuthConstraint);
    }

    private static Request request(String uri) {
        Request request = new Request();
        request.setCoyoteRequest(new org.apache.coyote.Request());
        request.getCoyoteRequest().decodedURI().setString(uri);
        request.getCoyoteRequest().requestURI().setString(uri);
        // The mapping path is the URI without the /cydevia context path, so
        // "/cydevia/ssoLandingPage.jsp" gives "/ssoLandingPage.jsp"; the helper assumes each URI
        // starts with /cydevia.
        request.getMappingData().requestPath.setString(uri.substring("/cydevia".length()));
        return request;
    }

    @Test
    void authenticateKeepsTheFailureReason() throws Exception {
        Principal principal = realm.authenticate("john", "secret");
        assertEquals("john", principal.getName());
        // After a successful login no failure reason is kept.
        assertNull(CydeviaRealm.lastFailureReason.get());
        assertEquals("john", PrincipalX.class.cast(principal).getSubject().getPrincipals().iterator().next().getName());

        // A wrong password gives null rather than an exception, and the reason is kept for the
        // caller to read.
        assertNull(realm.authenticate("john", "wrong"));
        assertEquals("Wrong user name or password", CydeviaRealm.lastFailureReason.get());

        // SSO login maps a token to its user and, unlike authenticate, throws
        // AuthenticationFailedException for an unknown token.
        assertEquals("john", realm.authenticateSSO("negotiate-token-of-john").getName());
        assertThrows(AuthenticationFailedException.class, () -> realm.authenticateSSO("unknown"));
    }

    @Test
    void hasRoleFromTheSecurityService() {
        Principal john = new PrincipalX("john", new Subject());
        // The request argument is null, so the answer depends only on the principal.
        assertTrue(realm.hasRole(null, john, "user"));
        assertFalse(realm.hasRole(null, john, "admin"));
    }
}
