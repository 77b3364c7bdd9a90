package com.cydevia.portal.tomcat.spi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Yields the credentials that one request carries, e.g. in headers set by an authenticating proxy.
 */
public interface ICredentialsProvider {

    /**
     * @return the credentials of the request, or null when this provider finds none
     */
    Credentials getCredentials(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

    public static class Credentials {
        public String userName;
        public String password;

        public Credentials(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }
}
