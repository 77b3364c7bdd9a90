/*
 * Static helpers that classify the requesting browser through a fresh UserAgentChecker built on
 * each call. They decide whether the browser is supported, which X-UA-Compatible meta tag to emit,
 * and whether to warn about compatibility view.
 */
package com.cydevia.portal.tomcat;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SupportedBrowsers {
    private static final Logger log = Logger.getLogger(SupportedBrowsers.class);

    /**
     * getXUACompatibleValue emits these from last to first, so the header value lists them in
     * reverse of this order.
     */
    private static final int[] COMPATIBLE_IE_VERSIONS = new int[] {10};

    private SupportedBrowsers() {
    };

    public static boolean isFF4(@NotNull HttpServletRequest request) {
        return getChecker(request).isFirefox4();
    }

    public static boolean isChromeOrEdge(@NotNull HttpServletRequest request) {
        return getChecker(request).isChromeOrEdge();
    }

    public static boolean isSupported(@NotNull HttpServletRequest request) {
        UserAgentChecker checker = getChecker(request);
        // Any one of the four checks is enough. An unsupported agent is logged with its user agent
        // string.
        boolean supported = checker.isFirefox() || checker.isChromeOrEdge() || checker.isIE10() || checker.isIE11();
        if (!supported) {
            log.warn("Detected not supported browser: " + checker.getUserAgent());
        }

        return supported;
    }

    @NotNull
    public static String getXUACompatibleValue() {
        StringBuilder sb = new StringBuilder();
        // With the single entry 10 the loop runs once and returns "IE=10". With {9, 10} it would
        // give "IE=10; IE=9", the separator being skipped after index 0.
        for (int i = COMPATIBLE_IE_VERSIONS.length - 1; i >= 0; --i) {
            sb.append("IE=").append(COMPATIBLE_IE_VERSIONS[i]);
            if (i != 0) {
                sb.append("; ");
            }
        }
        return sb.toString();
    }

    @NotNull
    public static String getXUACompatibleTag(@NotNull HttpServletRequest request) {
        UserAgentChecker checker = new UserAgentChecker(request);
        // Only IE other than IE11 gets the tag, giving content "requiresActiveX=true; IE=10".
        // Every other browser gets an empty string.
        if (checker.isIE() && !checker.isIE11()) {
            return "<meta http-equiv=\"X-UA-Compatible\" content=\"requiresActiveX=true; " + SupportedBrowsers.getXUACompatibleValue() + "\">";
        } else
            return "";
    }

    public static boolean showWarningAboutIECompatibilityView(@NotNull HttpServletRequest request) {
        UserAgentChecker checker = getChecker(request);
        // True when either the IE10 or the IE11 compatibility view check matches.
        if (checker.isIE10CompatibilityView() || checker.isIE11CompatibilityView()) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    private static UserAgentChecker getChecker(@NotNull HttpServletRequest request) {
        return new UserAgentChecker(request);
    }

}
