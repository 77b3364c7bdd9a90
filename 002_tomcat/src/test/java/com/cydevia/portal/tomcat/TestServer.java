/*
 * Starts one embedded Tomcat for every test in the JVM and gives the tests a small HTTP client.
 * start() prepares a folder under target/test-run with a Derby database, system properties and a
 * keystore, and picks two free ports. It then starts Tomcat through TomcatStart and a
 * TomcatRunnable on a daemon thread, polling until the port answers and the service is STARTED.
 * The static port doubles as the started flag, so later calls return at once. Tests reach the
 * server through request, get and context(); queuedValve is added to contexts before the start,
 * authenticateValve after it.
 */
package com.cydevia.portal.tomcat;

import com.cydevia.portal.tomcat.auth.CydeviaAuthenticator;
import com.cydevia.portal.tomcat.internal.RequestHeadersCredentialsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * The server of the tests, started once per JVM as TomcatStart and TomcatRunnable start it, on a
 * free localhost port and an https one, with the test plug-in, the test web application and a
 * queued valve.
 */
public final class TestServer {
    /**
     * Collects the TomcatAppServer log output from startup so tests can search it for web
     * applications that were added or skipped.
     */
    static final StringWriter startLog = new StringWriter();
    /**
     * Added before the server runs, so tests can check which contexts a valve queued at startup
     * reaches.
     */
    static final Valve queuedValve = new PassValve();
    /**
     * Added only once the server runs, so tests can check valves added to a live server.
     */
    static final Valve authenticateValve = new AuthenticateValve();
    /**
     * Absolute, so the paths put into system properties stay valid whatever the working directory.
     */
    static final File run = new File("target/test-run").getAbsoluteFile();
    /**
     * Zero until start() has chosen a port; start() takes a non-zero value to mean the server is
     * already running.
     */
    public static int port;
    static int httpsPort;

    private TestServer() {
    }

    /**
     * Synchronized so two callers cannot both see port as zero and start the server twice.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // The portal data of an install: the portal's Derby database
        run.mkdirs();
        File portalData = new File(run, "portal-data");
        System.setProperty("derby.stream.error.file", new File(run, "derby.log").getPath());
        // The database is created only when its service.properties is missing, so later runs reuse
        // it; connecting with create=true and closing at once is enough to create it.
        if (!new File(portalData, "service.properties").isFile()) {
            DriverManager.getConnection("jdbc:derby:" + portalData + ";create=true").close();
        }
        System.setProperty("portalData", portalData.getPath());
        System.setProperty("workDir", new File(run, "work").getPath());
        System.setProperty("com.cydevia.users", "src/test/users.properties");
        System.setProperty("com.cydevia.reports", "src/test/reports");
        System.setProperty("com.cydevia.ui.dataDir", new File(run, "ui").getPath());
        System.setProperty("com.cydevia.rt.startRtServer", "false");
        System.setProperty("com.cydevia.tomcat.sessionTimeout", "7");
        System.setProperty("com.cydevia.portal.tomcat.usesProxySSO", "true");
        System.setProperty(RequestHeadersCredentialsProvider.USERNAME_HEADER_PROP_NAME, "X-User");
        System.setProperty(RequestHeadersCredentialsProvider.PASSWORD_HEADER_PROP_NAME, "X-Password");
        // Binding port 0 lets the operating system pick free ports; both sockets are closed again
        // so Tomcat can bind those ports itself.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket tls = new ServerSocket(0)) {
            port = socket.getLocalPort();
            httpsPort = tls.getLocalPort();
        }
        // the keystore of the https port in the plug-in folder, as an install's administrator makes it
        File keystore = new File(TomcatAppServer.KEYSTORE_FILE);
        // The key pair is made with the JDK's keytool only when the file is missing, and waitFor
        // blocks until keytool ends, before Tomcat needs the file.
        if (!keystore.isFile()) {
            keystore.getParentFile().mkdirs();
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
                    keystore.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor();
        }
        System.setProperty("com.cydevia.portal.tomcat.port.http", String.valueOf(port));
        System.setProperty("com.cydevia.portal.tomcat.port.https", String.valueOf(httpsPort));
        // Attached before startup so startLog captures the start messages.
        Logger.getLogger(TomcatAppServer.class).addAppender(new WriterAppender(new SimpleLayout(), startLog));

        TomcatStart.start(".", "../stubs/plugins/com.cydevia.portal.jetspeed", "../stubs/plugins/com.cydevia.alm.ui",
                "src/test/plugins/com.cydevia.test");
        // The test web application and the queued valve are given to TomcatRunnable.tomcat before
        // run() is called, so both are in place when the server starts.
        TomcatRunnable.tomcat.addContribution(
                new TomcatAppServer.WebappContribution(false, "cydevia/test", "/src/test/webapp", null, TomcatStart.PLUGIN_ID, 0));
        TomcatRunnable.tomcat.addValveToAllContexts(queuedValve);
        // Runs on its own daemon thread so start() can go on to poll, and so the thread cannot
        // keep the JVM alive after the tests; failures are only printed, so they surface as the
        // timeout below.
        Thread runner = new Thread(() -> {
            try {
                new TomcatRunnable().run(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        runner.setDaemon(true);
        runner.start();
        // the port is bound before the engine starts; the service is started after both
        for (int i = 0; !isListening() || TomcatPlugin.getDefault().getTomcat().getService().getState() != LifecycleState.STARTED; i++) {
            if (i > 300) {
                throw new IllegalStateException("The server did not start");
            }
            Thread.sleep(100);
        }
        TomcatRunnable.tomcat.addValveToAllContexts(authenticateValve);
    }

    /**
     * Connecting succeeds only once something listens on port; the socket is closed at once.
     */
    static boolean isListening() {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Context context(String path) {
        return (Context) TomcatPlugin.getDefault().getTomcat().getHost().findChild(path);
    }

    /**
     * One HTTP request; redirects are not followed. Headers are given as name, value pairs.
     */
    public static Reply request(String method, String path, String body, String... headers) throws IOException {
        // Always plain http on port; the https connector is reached directly by its own test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // A redirect comes back as the 3xx reply itself, so tests can check its Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Headers are read in pairs, so an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.addRequestProperty(headers[i], headers[i + 1]);
        }
        // A body is sent form-encoded in UTF-8 with whatever method was given.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for a status of 400 or above, so the error
        // stream is read instead; that stream can be null, hence the check below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1;) {
                    content.write(buffer, 0, n);
                }
            }
        }
        return new Reply(status, connection.getHeaderFields(), new String(content.toByteArray(), StandardCharsets.UTF_8));
    }

    public static Reply get(String path, String... headers) throws IOException {
        return request("GET", path, null, headers);
    }

    /**
     * What one call returned: the status, all headers as HttpURLConnection reports them, and the
     * body decoded as UTF-8.
     */
    public static final class Reply {
        public final int status;
        public final Map<String, List<String>> headers;
        public final String body;

        Reply(int status, Map<String, List<String>> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        /**
         * First value of the header, or null when absent; the name is looked up as an exact map
         * key.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        /** @return the value of the cookie set by the response, or null */
        public String cookie(String name) {
            // For name "JSESSIONIDSSO" and a header "JSESSIONIDSSO=\"abc\"; Path=/", the text
            // between '=' and the first ';' is "\"abc\"", which becomes abc once quotes are
            // removed.
            List<String> values = headers.get("Set-Cookie");
            if (values != null) {
                for (String cookie : values) {
                    if (cookie.startsWith(name + "=")) {
                        return cookie.substring(name.length() + 1, cookie.indexOf(';')).replace("\"", "");
                    }
                }
            }
            return null;
        }
    }

    /**
     * Only calls the next valve, so it changes no request and serves as a marker whose presence in
     * a pipeline tests can check.
     */
    static final class PassValve extends ValveBase {
        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            getNext().invoke(request, response);
        }
    }

    /**
     * On requests marked with X-Test-Authenticate it runs the context's authenticator, as Tomcat
     * does for a protected resource once the licence lets the realm return security constraints.
     */
    static final class AuthenticateValve extends ValveBase {
        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            if (request.getHeader("X-Test-Authenticate") != null) {
                // Each CydeviaAuthenticator in the context's pipeline runs in order; the first to
                // return false ends the request with the response it left behind.
                for (Valve valve : request.getContext().getPipeline().getValves()) {
                    if (valve instanceof CydeviaAuthenticator && !((CydeviaAuthenticator) valve).authenticate(request, response)) {
                        return;
                    }
                }
            }
            // Unmarked requests, and marked ones that every authenticator let through, go on down
            // the pipeline.
            getNext().invoke(request, response);
        }
    }
}
