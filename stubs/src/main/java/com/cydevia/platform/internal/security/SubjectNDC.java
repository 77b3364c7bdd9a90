package com.cydevia.platform.internal.security;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.log4j.NDC;

/**
 * Stand-in for the platform's subject runner: runs an action as the subject, with its user in the
 * log4j NDC.
 */
public final class SubjectNDC {

    private SubjectNDC() {
    }

    /** @return the name of the subject's first principal, or null */
    public static String getUserFromSubject(Subject subject) {
        for (Principal principal : subject.getPrincipals()) {
            return principal.getName();
        }
        return null;
    }

    public static Object doAs(Subject subject, PrivilegedExceptionAction<Object> action) throws Exception {
        NDC.push("user:" + getUserFromSubject(subject));
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        } finally {
            NDC.pop();
        }
    }
}
