/*
 * Drives the test web application through real HTTP requests on TestServer. Some cases change
 * global state, either system properties or a registered platform service, and put it back in
 * finally, because the server and the platform are shared by every test class in the JVM.
 */
package com.cydevia.portal.tomcat.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.tomcat.TestServer;
import com.cydevia.portal.tomcat.TestServer.Reply;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filters and the servlet that the test web application (src/test/webapp) declares.
 */
class FiltersTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void activationFilterForwardsToTheActivationPageOrRedirectsToTheCluster() throws Exception {
        Reply forwarded = TestServer.get("/cydevia/test/activation/page");
        assertEquals(200, forwarded.status);
        assertTrue(forwarded.body.contains("<h1 id=\"activation\">"));

        // While both properties are set the activation filter redirects to the base URL plus
        // /cydevia instead of forwarding to the activation page.
        System.setProperty("com.cydevia.clusterNode", "true");
        System.setProperty("com.cydevia.base.url", "http://cluster.example");
        try {
            Reply redirected = TestServer.get("/cydevia/test/activation/page");
            assertEquals(302, redirected.status);
            assertEquals("http://cluster.example/cydevia", redirected.header("Location"));
        } finally {
            System.clearProperty("com.cydevia.clusterNode");
            System.clearProperty("com.cydevia.base.url");
        }
    }

    @Test
    void doAsFilterRunsTheRequestAsItsSubject() throws Exception {
        // Credentials travel in the X-User and X-Password headers, the names TestServer.start()
        // gives to RequestHeadersCredentialsProvider.
        Reply asJohn = TestServer.get("/cydevia/test/doas/whoami.jsp?a=1", "X-User", "john", "X-Password", "secret");
        assertTrue(asJohn.body.contains("subject=john"));
        // The servlet path with its query and the request URI must reach the page unchanged while
        // it runs as the subject.
        assertTrue(asJohn.body.contains("servlet /cydevia/test/doas/whoami.jsp?a=1"));
        assertTrue(asJohn.body.contains("uri:/cydevia/test/doas/whoami.jsp?a=1"));
        // Without credential headers the request still runs, only with no subject.
        assertTrue(TestServer.get("/cydevia/test/doas/whoami.jsp").body.contains("subject=none"));
    }

    @Test
    void doAsFilterFailsARequestThatLeftATransactionOpen() throws Exception {
        ITransactionService transactions = PlatformContext.getPlatform().lookupService(ITransactionService.class);
        PlatformContext.getPlatform().registerService(ITransactionService.class, () -> false);
        try {
            assertEquals(500, TestServer.get("/cydevia/test/doas/whoami.jsp").status);
        } finally {
            PlatformContext.getPlatform().registerService(ITransactionService.class, transactions);
        }
    }

    @Test
    void resourcesServletServesTheRootDirectory() throws Exception {
        // trim makes the comparison ignore surrounding whitespace in the served file.
        assertEquals("from the root directory", TestServer.get("/cydevia/test/docs/a.html").body.trim());
        assertEquals(404, TestServer.get("/cydevia/test/docs/missing.html").status);
        // with neither root_directory nor properties it serves the web application's own folder
        assertEquals("own file", TestServer.get("/cydevia/test/webapp-files/docs/a.html").body.trim());
    }
}
