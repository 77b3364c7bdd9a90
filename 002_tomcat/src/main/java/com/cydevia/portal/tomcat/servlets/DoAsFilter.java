/*
 * Runs each request as the authenticated user's security subject and checks that no transaction is
 * left open. doFilter wraps non-GWT requests in a TxLogger block named by URI and query.
 * doFilterInContexts adds a FieldReadDeniedContext and runs the transaction check afterwards.
 * doFilterImpl finds the subject, or tries proxy authentication to get one, stores it in the
 * session and runs the chain under SubjectNDC.doAs. doFilterAndShowUri pushes the URI onto
 * ThreadNDC for the rest of the chain. A request with no subject still runs the chain, just not as
 * any subject.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.internal.security.SubjectNDC;
import com.cydevia.portal.tomcat.auth.CydeviaAuthenticator;
import com.cydevia.portal.tomcat.realm.PrincipalX;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

public class DoAsFilter implements Filter {
    /**
     * Session attribute key under which the subject is stored on every request that has one.
     */
    private static final String SUBJECT_ATTRIBUTE = "SVN_SUBJECT";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            String uri = httpServletRequest.getRequestURI();
            // GWT requests skip only the Tx block logging; they still get the subject and
            // transaction handling.
            if (uri != null && uri.startsWith("/cydevia/gwt/")) {
                // GWT requests are not logged as Tx blocks
                doFilterInContexts(request, response, chain);
            } else {
                String query = httpServletRequest.getQueryString();
                if (query != null) {
                    // Example: "/cydevia/x" with query "a=1" is logged as "servlet
                    // /cydevia/x?a=1".
                    uri += "?" + query;
                }
                try {
                    // blockEnded sits in finally so the block is closed even when the chain
                    // throws.
                    TxLogger.blockBegan("servlet " + uri);
                    doFilterInContexts(request, response, chain);
                } finally {
                    TxLogger.blockEnded();
                }
            }
        } else {
            doFilterInContexts(request, response, chain);
        }
    }

    private void doFilterInContexts(final ServletRequest request, final ServletResponse response,
            final FilterChain chain)
            throws IOException, ServletException {
        // The context is closed after both the chain and the open-transaction check have finished.
        try (
                FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
            // Stays null if doFilterImpl throws, so the open-transaction message then names no
            // user.
            String user = null;
            try {
                user = doFilterImpl(request, response, chain);
            } finally {
                // The check sits in finally, so it also runs when the chain failed; if it throws,
                // its exception replaces the chain's exception.
                ITransactionService ts = PlatformContext.getPlatform()
                        .lookupService(ITransactionService.class);
                // canBeginTx returning false means the request left a transaction open, which is
                // reported with the user's name.
                if (!ts.canBeginTx()) {
                    throw new UserFriendlyRuntimeException(
                            Localization.getString("core.message.detectedOpenTransaction", new String[] { user }));
                }
            }
        }
    }

    private String doFilterImpl(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        String user = null;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            Subject subject = PrincipalX.getSubject(httpServletRequest);
            // Proxy authentication is tried only when no subject is present, and the subject is
            // read again afterwards; if it is still null, the chain runs without doAs.
            if (subject == null) {
                CydeviaAuthenticator.proxyAuthenticate(httpServletRequest, (HttpServletResponse) response,
                        httpServletRequest.getContextPath());
                subject = PrincipalX.getSubject(httpServletRequest);
            }
            if (subject != null) {
                // getSession() creates a session if there is none, so every request with a subject
                // ends up with one.
                httpServletRequest.getSession().setAttribute(SUBJECT_ATTRIBUTE, subject);
                user = SubjectNDC.getUserFromSubject(subject);
                try {
                    SubjectNDC.doAs(subject, new PrivilegedExceptionAction<Object>() {
                        @Override
                        public Object run() throws Exception {
                            doFilterAndShowUri((HttpServletRequest) request, response, chain);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // A ClientAbortException anywhere in the cause chain is swallowed, so a
                    // disconnected client is not reported as an error. Other exceptions keep their
                    // type when they are IOException or ServletException and are wrapped in a
                    // ServletException otherwise.
                    if (ExceptionUtils.findException(e, ClientAbortException.class) == null) {
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        } else if (e instanceof ServletException) {
                            throw (ServletException) e;
                        } else {
                            throw new ServletException(e);
                        }
                    }
                }
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
        return user;
    }

    private void doFilterAndShowUri(final HttpServletRequest request, final ServletResponse response,
            final FilterChain chain)
            throws IOException, ServletException {
        String message = request.getRequestURI();
        // Example: "/cydevia/gwt/com.cydevia.UI/userService" ends with "Service" and contains the
        // UI prefix, so no entry is pushed. "/cydevia/gwt/com.cydevia.UI/app.js" does get one.
        if (message.endsWith("Service")
                && (message.contains("/cydevia/gwt/com.cydevia.UI/")
                        || message.contains("/cydevia/gwt/com.cydevia.WIKI/"))) {
            // those are GWT-RPC services - no uri entry is pushed for them
            chain.doFilter(request, response);
        } else {
            String queryString = request.getQueryString();
            if (queryString != null) {
                message += "?" + queryString;
            }
            try {
                // pop sits in finally so the NDC stack returns to its earlier depth even when the
                // chain throws.
                ThreadNDC.push("uri:" + message);
                chain.doFilter(request, response);
            } finally {
                ThreadNDC.pop();
            }
        }
    }

    @Override
    public void destroy() {
    }

}
