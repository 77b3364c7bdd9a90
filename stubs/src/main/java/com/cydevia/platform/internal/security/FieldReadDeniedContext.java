package com.cydevia.platform.internal.security;

/**
 * Stand-in for the platform's field read check around a request. There are no protected fields
 * here, so opening and closing it changes nothing.
 */
public final class FieldReadDeniedContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
