/*
 * Declares a single lookup that derives ICredentialsProvider credentials from the current request,
 * response and servlet context.
 */
package com.cydevia.portal.tomcat;

import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IRequestCredentialsProviderManager {

    ICredentialsProvider.Credentials getCredentials(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);

}
