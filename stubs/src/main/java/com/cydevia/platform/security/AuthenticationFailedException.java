package com.cydevia.platform.security;

/**
 * Stand-in for the platform's failed sign-in.
 */
public class AuthenticationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
