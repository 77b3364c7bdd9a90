/*
 * Integration tests of the Tomcat app server against the shared TestServer. They check the order
 * and skipping of contributed web applications, the session timeout and error pages, the JNDI data
 * source of the cydevia context, where valves end up, the https connector and the exit code when
 * portal data is missing. All but the last use the single server started in start(); the last
 * launches TomcatStart in a separate JVM.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.DataSource;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.naming.ContextBindings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TomcatAppServerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void startsRootAndContributedWebappsInPriorityThenNameOrder() throws Exception {
        assertTrue(TestServer.get("/").body.contains("/cydevia/"));
        assertTrue(TestServer.get("/early/index.html").body.contains("test plug-in"));
        List<String> added = new ArrayList<>();
        // The order is read back from startLog lines of the form "added webapp
        // 'WebappContribution[webappName: X,", capturing X up to the comma.
        Matcher m = Pattern.compile("added webapp 'WebappContribution\\[webappName: ([^,]+),").matcher(TestServer.startLog.toString());
        while (m.find()) {
            added.add(m.group(1));
        }
        // "early" comes first and the cydevia web applications follow sorted by name.
        assertEquals(Arrays.asList("early", "cydevia", "cydevia/activate", "cydevia/internal-login", "cydevia/report",
                "cydevia/test", "cydevia/ws"), added);
        assertTrue(TestServer.startLog.toString().contains("SKIPPED webapp 'WebappContribution[webappName: cydevia/rt"));
        assertNull(TestServer.context("/cydevia/rt"));
    }

    @Test
    void contextsGetSessionTimeoutAndErrorPagesHideServerInfo() throws Exception {
        for (Container child : TomcatPlugin.getDefault().getTomcat().getHost().findChildren()) {
            // 7 is the value TestServer.start() sets in com.cydevia.tomcat.sessionTimeout; the
            // message names the failing context.
            assertEquals(7, ((Context) child).getSessionTimeout(), child.getName());
        }
        TestServer.Reply missing = TestServer.get("/early/missing.html");
        assertEquals(404, missing.status);
        // The 404 page must not name the server, and the loop below requires that the host has an
        // ErrorReportValve and that each one has showReport off.
        assertFalse(missing.body.contains("Tomcat"));
        boolean found = false;
        for (Valve valve : TomcatPlugin.getDefault().getTomcat().getHost().getPipeline().getValves()) {
            if (valve instanceof ErrorReportValve) {
                found = true;
                assertFalse(((ErrorReportValve) valve).isShowReport());
            }
        }
        assertTrue(found);
    }

    @Test
    void cydeviaWebappGetsTheJetspeedDataSource() throws Exception {
        Context cydevia = TestServer.context("/cydevia");
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        // java:comp lookups resolve through the context bound to the current thread, so the
        // cydevia context is bound first and unbound in finally, with the thread's context class
        // loader saved and put back.
        ContextBindings.bindThread(cydevia, cydevia.getNamingToken());
        try {
            DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/jetspeed");
            try (Connection connection = dataSource.getConnection()) {
                assertTrue(connection.isValid(5));
            }
        } finally {
            ContextBindings.unbindThread(cydevia, cydevia.getNamingToken());
            Thread.currentThread().setContextClassLoader(ccl);
        }
        // The Derby database lives under portalData, whose service.properties is the file
        // TestServer checks before creating it.
        assertTrue(new File(System.getProperty("portalData"), "service.properties").isFile());
    }

    @Test
    void valvesGoToAllContextsButWebServices() {
        for (Container child : TomcatPlugin.getDefault().getTomcat().getHost().findChildren()) {
            List<Valve> valves = Arrays.asList(child.getPipeline().getValves());
            // /cydevia/ws is the one context expected to get neither valve, whether added before
            // or after startup.
            boolean webServices = "/cydevia/ws".equals(child.getName());
            assertEquals(!webServices, valves.contains(TestServer.queuedValve), "queued valve in " + child.getName());
            assertEquals(!webServices, valves.contains(TestServer.authenticateValve), "valve in " + child.getName());
        }
    }

    @Test
    void httpsPortServesTlsWithTheKeystore() throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(TomcatAppServer.KEYSTORE_FILE)) {
            keystore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The keystore that the https connector uses is the only trust source, so the handshake
        // succeeds only if the connector serves that certificate.
        tls.init(null, trust.getTrustManagers(), null);
        String https = "https://localhost:" + TestServer.httpsPort;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(https + "/cydevia").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        // /cydevia without a trailing slash is answered with a 302 to /cydevia/ on the same https
        // origin.
        assertEquals(302, connection.getResponseCode());
        assertEquals(https + "/cydevia/", connection.getHeaderField("Location"));
    }

    @Test
    void missingPortalDataEndsTheProcessWithExitCode1() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // workDir points at an unused folder under run, and the output goes to a log file there,
        // so the exit code can be checked and the output read later.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dcom.cydevia.portal.tomcat.port.http=-1", "-Dcom.cydevia.portal.tomcat.port.https=-1",
                "-DworkDir=" + new File(TestServer.run, "no-portal-data"), TomcatStart.class.getName(), ".")
                .redirectErrorStream(true).redirectOutput(new File(TestServer.run, "no-portal-data.log")).start();
        assertEquals(1, process.waitFor());
    }
}
