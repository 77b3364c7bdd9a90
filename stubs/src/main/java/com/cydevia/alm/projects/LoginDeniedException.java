package com.cydevia.alm.projects;

/**
 * Stand-in for a sign-in that the server refuses to a known user.
 */
public class LoginDeniedException extends Exception {
    private static final long serialVersionUID = 1L;
}
