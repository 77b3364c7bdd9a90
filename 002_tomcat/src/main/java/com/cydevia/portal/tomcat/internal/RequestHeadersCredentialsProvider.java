/*
 * Reads a username, and optionally a password, from HTTP request headers whose names come from two
 * JVM system properties. The provider answers only when the username property is set and the
 * request actually carries that header; otherwise it returns null, so a chain can move on to the
 * next provider. The password header is optional, and its absence gives credentials with a null
 * password.
 */
package com.cydevia.portal.tomcat.internal;

import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Credential provider that examines configurable HTTP request headers to extract username/password.<br><p/>
 * <p/>
 * <code>-Dcom.cydevia.portal.tomcat.RequestHeadersCredentialsProvider.userNameHeader=username-header-name</code><br>
 * <code>-Dcom.cydevia.portal.tomcat.RequestHeadersCredentialsProvider.passwordHeader=password-header-name</code>
 */
public class RequestHeadersCredentialsProvider implements ICredentialsProvider {

	public static final String USERNAME_HEADER_PROP_NAME = "com.cydevia.portal.tomcat.RequestHeadersCredentialsProvider.userNameHeader";
	public static final String PASSWORD_HEADER_PROP_NAME = "com.cydevia.portal.tomcat.RequestHeadersCredentialsProvider.passwordHeader";

	private static final Logger log = Logger.getLogger(RequestHeadersCredentialsProvider.class);

	public Credentials getCredentials(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) {

		// The properties are read on every call rather than cached, so a change to either system
		// property applies to the next request.
		String usernameHeader = System.getProperty(
				USERNAME_HEADER_PROP_NAME);
		String passwordHeader = System.getProperty(
				PASSWORD_HEADER_PROP_NAME);

		// Without a configured username header the password header is ignored entirely.
		if (usernameHeader != null) {
			String username = request.getHeader(usernameHeader);
			// Example: userNameHeader=X-User with no passwordHeader property, and a request with
			// X-User: alice, gives Credentials("alice", null).
			String password = passwordHeader != null ? request.getHeader(
					passwordHeader) : null;
			if (username != null) {
				// The password value is never written to the log: only "xxx" when it is present,
				// or null when it is absent.
				log.info("Found credentials in request: " + usernameHeader + "=" + username + ", " + passwordHeader + "=" + (password != null ? "xxx" : null));
				return new Credentials(username, password);
			}
		}
		return null;
	}
}
