/*
 * Tests CydeviaSingleSignOn on the running server. It covers registering logins, ending all of a
 * user's SSO ids on logout or licence kick, deciding when internal login is needed, and publishing
 * and receiving logouts over the cluster. Each test uses its own user names, so entries left in
 * the shared singleton cannot clash. The cluster test builds a second instance and puts the shared
 * singleton back into the static instance field in finally.
 */
package com.cydevia.portal.tomcat.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.cluster.messages.Topic;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager.KickCallback;
import com.cydevia.portal.tomcat.TestServer;
import com.cydevia.portal.tomcat.TomcatPlugin;
import com.cydevia.portal.tomcat.internal.auth.Tokenizer;
import com.cydevia.portal.tomcat.realm.PrincipalX;

import java.lang.reflect.Field;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;

import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.connector.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CydeviaSingleSignOnTest {
    private static CydeviaSingleSignOn sso;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Taken only after TestServer.start(), once the server is running.
        sso = CydeviaSingleSignOn.getInstance();
    }

    private static Principal principal(String user) {
        return new PrincipalX(user, new Subject());
    }

    /**
     * The cookie name comes from Tomcat's SINGLE_SIGN_ON_COOKIE constant, and logout and
     * requiresInternalLogin read the SSO id from it; with a null ssoId no cookie is added.
     */
    private static Request request(Principal principal, String ssoId) {
        Request request = new Request();
        request.setCoyoteRequest(new org.apache.coyote.Request());
        request.setUserPrincipal(principal);
        if (ssoId != null) {
            request.addCookie(new Cookie(Constants.SINGLE_SIGN_ON_COOKIE, ssoId));
        }
        return request;
    }

    @Test
    void logoutDeregistersAllSsoIdsOfTheUser() {
        sso.register("mary-1", principal("mary"), "FORM", "mary", "pw");
        sso.register("mary-2", principal("mary"), "FORM", "mary", "pw");
        // getUserSessions maps each user to their SSO ids in the order they were registered.
        assertEquals(Arrays.asList("mary-1", "mary-2"), sso.getUserSessions().get("mary"));
        assertEquals("mary", sso.getUserFromSessionId("mary-2"));
        // The dump lists each entry on its own line as "Entry:<id> (<user>)".
        assertTrue(new SSODump(sso).getDumpMessage().contains("\nEntry:mary-2 (mary)\n"));

        String token = Tokenizer.getInstance().generateToken("mary");
        // The token holds none of '+', '/' or '=', so it needs no URL escaping; it maps back to
        // its user, and a user without a login gets no token.
        assertFalse(token.matches(".*[+/=].*"));
        assertEquals("mary", Tokenizer.getInstance().getTokenUser(token));
        assertNull(Tokenizer.getInstance().generateToken("nobody"));

        // Logout with only the mary-1 cookie and no principal also removes mary-2 and the user's
        // whole entry.
        sso.logout(request(null, "mary-1"));
        assertNull(sso.getCache().get("mary-1"));
        assertNull(sso.getCache().get("mary-2"));
        assertNull(sso.getUserSessions().get("mary"));
        assertNull(sso.getUserFromSessionId("mary-2"));
    }

    @Test
    void licenceKickDeregistersTheSsoId() {
        sso.register("kim-1", principal("kim"), "FORM", "kim", "pw");
        @SuppressWarnings("unchecked")
        Map<String, KickCallback> kickCallbacks = (Map<String, KickCallback>) ObjectUtils.getValue(sso, "kickCallbacks");
        // Invokes the callback as a licence kick would.
        kickCallbacks.get("kim-1").onKickInternal();
        assertNull(sso.getCache().get("kim-1"));
        assertNull(sso.getUserSessions().get("kim"));
    }

    @Test
    void requiresInternalLoginWithoutValidSso() {
        // A request with neither a principal nor a cookie needs internal login, and so does one
        // with an SSO id that is not registered, even with a principal.
        assertTrue(sso.requiresInternalLogin(request(null, null)));
        assertTrue(sso.requiresInternalLogin(request(principal("lee"), "unknown")));
        sso.register("lee-1", principal("lee"), "FORM", "lee", "pw");
        assertFalse(sso.requiresInternalLogin(request(principal("lee"), "lee-1")));
        // With authMethod set to spnego, even a bare request needs no internal login.
        System.setProperty("com.cydevia.security.authMethod", "spnego");
        try {
            assertFalse(sso.requiresInternalLogin(request(null, null)));
        } finally {
            System.clearProperty("com.cydevia.security.authMethod");
        }
        // Removes lee's id so it does not stay registered for other tests.
        sso.logout(request(null, "lee-1"));
    }

    @Test
    void clusterLogoutIsPublishedAndReceived() throws Exception {
        List<String> published = new ArrayList<>();
        ClusterService cluster = PlatformContext.getPlatform().lookupService(ClusterService.class);
        // Collects the payload of each USER_LOGOUT message published in the cluster.
        cluster.messages().subscribe(Topic.USER_LOGOUT.getName(), new ClusterMessageSubscriber<String>() {
            @Override
            public void receiveMessage(ClusterMessage<String> message) {
                published.add(message.getData());
            }
        });
        Field instance = CydeviaSingleSignOn.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Set before init so the new instance runs as a cluster node; setContainer binds it to the
        // server's engine.
        System.setProperty("com.cydevia.clusterNode", "true");
        try {
            CydeviaSingleSignOn node = new CydeviaSingleSignOn();
            node.setContainer(TomcatPlugin.getDefault().getTomcat().getEngine());
            node.init();
            node.register("ann-1", principal("ann"), "FORM", "ann", "pw");
            node.logout(request(null, "ann-1"));
            // One logout on a cluster node publishes the user name once.
            assertEquals(Arrays.asList("ann"), published);

            // a logout on another node ends the user's logins on this one
            node.register("bob-1", principal("bob"), "FORM", "bob", "pw");
            node.register("bob-2", principal("bob"), "FORM", "bob", "pw");
            // A message for bob, as another node would publish it, removes both of bob's SSO ids
            // on this node.
            cluster.messages().publishMessage(Topic.USER_LOGOUT.getName(), "bob");
            assertTrue(node.getCache().isEmpty());
            assertNull(node.getUserSessions().get("bob"));
        } finally {
            System.clearProperty("com.cydevia.clusterNode");
            instance.set(null, sso);
        }
    }
}
