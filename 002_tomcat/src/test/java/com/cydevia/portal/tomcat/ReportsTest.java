/*
 * Through the full server, a project report under /cydevia/report must be served with status 200,
 * type text/html and the report's text.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.portal.tomcat.TestServer.Reply;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report valve in the portal web application that the portal plug-in contributes.
 */
class ReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void projectReportIsServed() throws Exception {
        Reply report = TestServer.get("/cydevia/report/project/p1/index.html");
        assertEquals(200, report.status);
        assertEquals("text/html", report.header("Content-Type"));
        assertEquals("<html>report of p1</html>", report.body.trim());
    }
}
