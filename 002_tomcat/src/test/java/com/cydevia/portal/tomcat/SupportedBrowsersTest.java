/*
 * Checks the browser rules of SupportedBrowsers and UserAgentChecker against fixed User-Agent
 * strings. It covers which agents count as supported, when the compatibility-view warning shows
 * and when an X-UA-Compatible meta tag is emitted. Each SupportedBrowsers check builds a bare
 * Catalina request through requestWithUserAgent and passes it to a static method, while
 * UserAgentChecker is given the raw string.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.catalina.connector.Request;
import org.apache.tomcat.util.buf.MessageBytes;
import org.junit.jupiter.api.Test;

class SupportedBrowsersTest {
    /**
     * Claims MSIE 7.0 but carries Trident/6.0, the mix of tokens the compatibility-view warning is
     * expected to catch.
     */
    private static final String IE10_COMPATIBILITY = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/6.0)";
    /**
     * Has no MSIE token at all, so IE detection has to rest on the rest of the string, as
     * ieDetectedWithoutMsieToken checks.
     */
    private static final String IE11 = "Mozilla/5.0 (Windows NT 6.1; Trident/7.0; rv:11.0) like Gecko";
    private static final String IE9 = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";
    private static final String CHROME = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36";

    /** A Catalina request with only the User-Agent header. */
    static Request requestWithUserAgent(String userAgent) {
        Request request = new Request();
        // The Catalina request reads its headers from the attached coyote request, so one must be
        // set before a header can be added.
        request.setCoyoteRequest(new org.apache.coyote.Request());
        // With null no header is added, which lets a test cover a request without any User-Agent.
        if (userAgent != null) {
            MessageBytes header = request.getCoyoteRequest().getMimeHeaders().addValue("User-Agent");
            header.setString(userAgent);
        }
        return request;
    }

    @Test
    void supportedBrowsersAndCompatibilityView() {
        assertTrue(SupportedBrowsers.isSupported(requestWithUserAgent(CHROME)));
        assertTrue(SupportedBrowsers.isSupported(requestWithUserAgent(IE11)));
        assertFalse(SupportedBrowsers.isSupported(requestWithUserAgent(IE9)));
        // A request without a User-Agent counts as unsupported.
        assertFalse(SupportedBrowsers.isSupported(requestWithUserAgent(null)));
        assertTrue(SupportedBrowsers.showWarningAboutIECompatibilityView(requestWithUserAgent(IE10_COMPATIBILITY)));
        assertFalse(SupportedBrowsers.showWarningAboutIECompatibilityView(requestWithUserAgent(IE11)));
    }

    @Test
    void xuaCompatibleTagOnlyForIEBelow11() {
        // No tag is returned as the empty string, not null, both for IE11 and for a non-IE agent.
        assertEquals("", SupportedBrowsers.getXUACompatibleTag(requestWithUserAgent(IE11)));
        assertEquals("", SupportedBrowsers.getXUACompatibleTag(requestWithUserAgent(CHROME)));
        // IE9 gets a tag asking for IE=10 mode together with requiresActiveX.
        assertEquals("<meta http-equiv=\"X-UA-Compatible\" content=\"requiresActiveX=true; IE=10\">",
                SupportedBrowsers.getXUACompatibleTag(requestWithUserAgent(IE9)));
    }

    @Test
    void ieDetectedWithoutMsieToken() {
        assertTrue(new UserAgentChecker(IE11).isIE());
        assertFalse(new UserAgentChecker(CHROME).isIE());
        assertTrue(new UserAgentChecker("Firefox/4.0.1").isFirefox4());
    }
}
