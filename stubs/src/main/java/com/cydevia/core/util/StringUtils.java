package com.cydevia.core.util;

/**
 * Stand-in for the platform's string utilities.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String removeSlashAtEnd(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
