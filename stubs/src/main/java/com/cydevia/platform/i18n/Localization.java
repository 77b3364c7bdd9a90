package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the platform's localization: the messages bundle shipped with the Tomcat plug-in.
 */
public final class Localization {
    private static final String BUNDLE = "com.cydevia.platform.i18n.messages";

    private Localization() {
    }

    public static String getString(String key) {
        return ResourceBundle.getBundle(BUNDLE).getString(key);
    }

    public static String getString(String key, String[] params) {
        return MessageFormat.format(getString(key), (Object[]) params);
    }
}
