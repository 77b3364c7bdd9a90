package com.cydevia.core.util.variables;

/**
 * Stand-in for the platform's value helper.
 */
public final class ObjectHelper {

    private ObjectHelper() {
    }

    /** @return the number in the text, or the default when there is none */
    public static int getInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
