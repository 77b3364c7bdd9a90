package com.cydevia.portal.tomcat.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.portal.tomcat.TestServer;

import java.security.Principal;

import javax.security.auth.Subject;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CydeviaRealmTest {
    private static final CydeviaRealm realm = new CydeviaRealm();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void noConstraintsWhileTheLicenceIsNotActivated() {
        Context cydevia = TestServer.context("/cydevia");
        assertTrue(cydevia.findConstraints().length > 0);
        Request request = new Request();
        request.setCoyoteRequest(new org.apache.coyote.Request());
        request.getCoyoteRequest().decodedURI().setString("/cydevia/");
        request.getCoyoteRequest().requestURI().setString("/cydevia/");
        assertNull(realm.findSecurityConstraints(request, cydevia));
    }

    @Test
    void authenticateKeepsTheFailureReason() throws Exception {
        Principal principal = realm.authenticate("john", "secret");
        assertEquals("john", principal.getName());
        assertNull(CydeviaRealm.lastFailureReason.get());
        assertEquals("john", PrincipalX.class.cast(principal).getSubject().getPrincipals().iterator().next().getName());

        assertNull(realm.authenticate("john", "wrong"));
        assertEquals("Wrong user name or password", CydeviaRealm.lastFailureReason.get());

        assertEquals("john", realm.authenticateSSO("negotiate-token-of-john").getName());
        assertThrows(AuthenticationFailedException.class, () -> realm.authenticateSSO("unknown"));
    }

    @Test
    void hasRoleFromTheSecurityService() {
        Principal john = new PrincipalX("john", new Subject());
        assertTrue(realm.hasRole(null, john, "user"));
        assertFalse(realm.hasRole(null, john, "admin"));
    }
}
