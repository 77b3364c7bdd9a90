package com.cydevia.portal.tomcat.realm;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

/**
 * The principal we use for authentication. Permission accessible from the session.
 *
 */
public class PrincipalX implements Principal {
    private Subject subject;
    private String userName;

    public PrincipalX(String userName, Subject subject) {
        this.subject = subject;
        this.userName = userName;
    }

    /**
     * Get the JAAS subject.
     *
     */
    public Subject getSubject() {
        return this.subject;
    }

    @Override
    public String getName() {
        return userName;
    }

    /**
     * Get a JAAS subject from the request, if the Principal contains
     * one.
     *
     */
    public static Subject getSubject(HttpServletRequest request) {
        Principal p = request.getUserPrincipal();
        if (p instanceof PrincipalX) {
            PrincipalX pX = (PrincipalX) p;
            return pX.getSubject();
        } else {
            return null;
        }
    }
}
