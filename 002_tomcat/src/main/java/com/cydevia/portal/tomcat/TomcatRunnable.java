/*
 * Starts the shared TomcatAppServer on HTTP, HTTPS and AJP13 ports read from system properties,
 * then parks the calling thread so the platform application keeps running.
 */
package com.cydevia.portal.tomcat;

import org.eclipse.core.boot.IPlatformRunnable;

public class TomcatRunnable implements IPlatformRunnable {

    private static final String KEY_HTTP_PORT = "com.cydevia.portal.tomcat.port.http"; // NON-NLS-1$

    private static final String KEY_HTTPS_PORT = "com.cydevia.portal.tomcat.port.https"; // NON-NLS-1$

    private static final String KEY_AJP13_PORT = "com.cydevia.portal.tomcat.port.ajp13"; // NON-NLS-1$

    private static final int DEFAULT_HTTP_PORT = 80;

    private static final int DEFAULT_HTTPS_PORT = 443;

    private static final int DEFAULT_AJP13_PORT = -1;

    public static final TomcatAppServer tomcat = new TomcatAppServer();

    public Object run(Object args) throws Exception {
        int httpPort = getSysInt(KEY_HTTP_PORT, DEFAULT_HTTP_PORT);
        int httpsPort = getSysInt(KEY_HTTPS_PORT, DEFAULT_HTTPS_PORT);
        int ajp13Port = getSysInt(KEY_AJP13_PORT, DEFAULT_AJP13_PORT);

        tomcat.start(httpPort, httpsPort, ajp13Port);

        // block forever
        Object foreverLock = new Object();
        // Nothing ever notifies this private lock, so run returns only by an InterruptedException
        // thrown out of wait.
        synchronized (foreverLock) {
            foreverLock.wait();
        }
        return null;
    }

    private int getSysInt(String key, int defaultValue) {
        String propValue = System.getProperty(key);
        // An absent property gives the default, e.g. no port.http gives 80; a non-numeric value
        // throws NumberFormatException before the server starts.
        return propValue != null ? Integer.parseInt(propValue) : defaultValue;
    }
}
