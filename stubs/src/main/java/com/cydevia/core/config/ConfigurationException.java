package com.cydevia.core.config;

/**
 * Stand-in for a missing or wrong setting.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
