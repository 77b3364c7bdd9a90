/*
 * Exposes Tomcat's DirContextURLStreamHandler as an OSGi URL stream handler service by forwarding
 * openConnection to a private subclass instance.
 */
package com.cydevia.portal.tomcat;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.naming.resources.DirContextURLStreamHandler;
import org.osgi.service.url.AbstractURLStreamHandlerService;

public class DirContextStreamHandlerService extends AbstractURLStreamHandlerService {

    private URLHandler handler = new URLHandler();

    @Override
    public URLConnection openConnection(URL u) throws IOException {
        return handler.getConnection(u);
    }

    private class URLHandler extends DirContextURLStreamHandler {

        public URLConnection getConnection(URL u) throws IOException {
            // Resolves to the inherited DirContextURLStreamHandler.openConnection, not the outer
            // service method, because the inner class's own members are searched first.
            return openConnection(u);
        }
    }

}
