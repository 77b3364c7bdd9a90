/*
 * Blocks every request until the license manager reports activation, and only then passes the
 * request down the chain. A cluster node sends the browser to the coordinator's entry page, while
 * a standalone instance forwards inside the server to the activation web app. The forward uses the
 * servlet context stored by init, so init must run before doFilter.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ActivationFilter implements Filter {

    /**
     * Set once in init and read only by forwardToLocalActivation to reach the activation web app.
     */
    private ServletContext servletContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // The check runs on every request; while it fails the chain is never called, so no later
        // filter or servlet sees the request.
        if (!LicenseSecurityManager.getLicenseManager().isActivated()) {

            if (CydeviaProperties.isClusterNode()) {
                redirectToCoordinatorActivation(response);
            } else {
                forwardToLocalActivation(request, response);
            }

        } else {
            chain.doFilter(request, response);
        }
    }

    private void redirectToCoordinatorActivation(ServletResponse response) throws IOException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
        String coordinatorEntryUrl = String.format("%s/cydevia", clusterService.info().getMultiInstanceProperty("base.url"));

        httpResponse.sendRedirect(coordinatorEntryUrl);
    }

    private void forwardToLocalActivation(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Forwarding keeps the browser's URL unchanged and needs cross-context access to the
        // "/cydevia/activate" web app.
        ServletContext activationContext = servletContext.getContext("/cydevia/activate");
        // The path "/entry" is resolved inside the activation context, not inside this web app.
        RequestDispatcher dispatcher = activationContext.getRequestDispatcher("/entry");

        dispatcher.forward(request, response);
    }

    @Override
    public void destroy() {
    }

}
