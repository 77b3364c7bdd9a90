/*
 * Catches requests whose URI ends with "/j_security_check" and answers them with a redirect
 * instead of passing them on. The target is the referring page's server-relative path with the
 * j_security_check segment removed, or "/cydevia/" when the referer is missing or unusable. All
 * other requests go down the chain unchanged.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.core.util.ObjectUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecurityCheckFilter implements Filter {

    private static final String HEADER_REFERER = "Referer";

    /**
     * Both objects must be HTTP types, because doFilter casts them when this returns true.
     */
    private boolean isLoginAction(@NotNull ServletRequest request, @NotNull ServletResponse response) {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            String requestURI = ((HttpServletRequest) request).getRequestURI();
            return requestURI.endsWith("/j_security_check");
        }
        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (isLoginAction(request, response)) {
            // The chain is not called for a login action, so nothing downstream sees this request.
            doFilterInternal((HttpServletRequest) request, (HttpServletResponse) response);
        } else {
            chain.doFilter(request, response);
        }
    }

    private void doFilterInternal(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        String location = getLocationFromReferer(request);
        if (ObjectUtils.emptyString(location)) {
            location = "/cydevia/";
        }
        // encodeRedirectURL may add the session id to the location when the container tracks
        // sessions by URL.
        response.sendRedirect(response.encodeRedirectURL(location));
    }

    @Nullable
    private String getLocationFromReferer(@NotNull HttpServletRequest request) {
        String referer = request.getHeader(HEADER_REFERER);
        if (referer == null) {
            return null;
        }
        //strip the "j_security_check"
        int idx = referer.lastIndexOf("/j_security_check");
        if (idx != -1) {
            referer = referer.substring(0, idx + 1);
        }
        return toServerRelativeLocation(referer);
    }

    @Nullable
    private String toServerRelativeLocation(@NotNull String referer) {
        URI uri;
        try {
            uri = new URI(referer);
        } catch (URISyntaxException e) {
            // An unparsable referer yields null, which the caller replaces with "/cydevia/".
            return null;
        }
        String path = uri.getRawPath();
        // A path starting with "//" is rejected because a browser would read it as a host name.
        // Unparsable or relative referers also fall back to "/cydevia/".
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            return null;
        }
        String query = uri.getRawQuery();
        return query != null ? path + "?" + query : path;
    }

    @Override
    public void destroy() {
    }


}
