/*
 * Starts an embedded Tomcat with one context, /report, that sends every path to a PortalServlet,
 * then fetches report URLs over HTTP and checks their content types, bodies, headers and error
 * pages. The servlet's "valves" init parameter installs ReportValve. The valve finds reports
 * through the com.cydevia.reports system property and ghost files through the plug-ins that
 * Platform reads, so both are set before the server starts. One server on a free port serves every
 * test; it starts once before them and is stopped and destroyed after the last.
 */
package com.cydevia.portal.metrics.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.portal.jetspeed.PortalServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ReportValve in the stand-in portal servlet, over the reports in src/test/reports.
 */
class ReportValveTest {
    private static Tomcat tomcat;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Set before the servlet is created so the valve serves the test reports; the relative
        // path resolves against the working directory.
        System.setProperty("com.cydevia.reports", "src/test/reports");
        // Reads the UI plug-in whose webapp folder supplies the processaudit ghost files checked
        // below.
        Platform.readPlugins(new File("../stubs/plugins/com.cydevia.alm.ui"));
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // Port 0 lets the connector pick a free port; the real one is read back after start and
        // used by get.
        tomcat.setPort(0);
        Context context = tomcat.addContext("/report", null);
        Wrapper portal = Tomcat.addServlet(context, "portal", new PortalServlet());
        portal.addInitParameter("valves", ReportValve.class.getName());
        context.addServletMapping("/*", "portal");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Calling getResponseCode sends the request and reads the status line, so callers can read
     * headers at once without touching the body.
     */
    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/report" + path).openConnection();
        connection.getResponseCode();
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        }
        // Trimming drops the trailing newline of the report files, which is why the length check
        // below adds "\n" to the expected text.
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void projectReportWithLengthAndCacheHeaders() throws Exception {
        HttpURLConnection report = get("/project/p1/site_REPORTS/index.html");
        assertEquals("text/html", report.getContentType());
        assertEquals("<html>project report</html>", body(report));
        // Content-Length is the file's full size: 6 for "<html>" plus 14 for "project report" plus
        // 7 for "</html>" plus the newline gives 28.
        assertEquals("<html>project report</html>\n".length(), report.getContentLength());
        assertEquals("public", report.getHeaderField("Pragma"));
        Calendar expires = Calendar.getInstance();
        // Expires is parsed in the HTTP date form with English day and month names; a found report
        // must expire in the next calendar year.
        expires.setTime(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(report.getHeaderField("Expires")));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, expires.get(Calendar.YEAR));
    }

    @Test
    void contentTypesGroupAndPlainLocations() throws Exception {
        assertEquals("image/svg+xml", get("/project/p1/chart.svg").getContentType());
        assertEquals("text/css", get("/project/p1/style.css").getContentType());
        assertEquals("<html>group report</html>", body(get("/group/g1/index.html")));
        assertEquals("<html>plain report</html>", body(get("/plain.html")));
    }

    @Test
    void ghostFilesComeFromTheUiPlugin() throws Exception {
        // No processaudit folder is under the reports, so this stylesheet must come from the UI
        // plug-in's webapp.
        HttpURLConnection css = get("/project/p1/processaudit/css/default.css");
        assertEquals("text/css", css.getContentType());
        assertTrue(body(css).contains("blank placeholder"));
        HttpURLConnection plus = get("/project/p1/processaudit/images/plus.jpg");
        // plus.jpg is served with the bytes of the plug-in's tree T+.gif; only the lengths are
        // compared.
        assertEquals(new File("../stubs/plugins/com.cydevia.alm.ui/webapp/ria/images/tree/T+.gif").length(), plus.getContentLength());
    }

    @Test
    void parentSegmentsAndMissingFilesGiveTheEscapedErrorPage() throws Exception {
        // Each %20 decodes to a space, giving " .." segments, which must still be refused as
        // parent segments with the reason on the error page.
        String refused = body(get("/project/p1/%20../%20../secret.txt"));
        assertTrue(refused.contains("Report not available"));
        assertTrue(refused.contains("Invalid report path"));
        // %3Cb%3E decodes to "<b>", so the FileNotFoundException text on the error page must show
        // the name HTML-escaped.
        String missing = body(get("/project/p1/%3Cb%3E.html"));
        assertTrue(missing.contains("java.io.FileNotFoundException"));
        assertTrue(missing.contains("&lt;b&gt;.html"));
        // The error reply is sent with no-cache, unlike the year-long expiry of a found report.
        assertEquals("no-cache", get("/project/p1/missing.html").getHeaderField("Cache-Control"));
    }
}
