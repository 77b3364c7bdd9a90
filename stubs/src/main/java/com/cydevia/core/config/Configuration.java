package com.cydevia.core.config;

/**
 * Stand-in for the server's configuration: each setting is a system property, read when it is
 * asked for.
 */
public final class Configuration {
    private static final Configuration instance = new Configuration();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return instance;
    }

    public Platform platform() {
        return new Platform();
    }

    public Rt rt() {
        return new Rt();
    }

    public Ui ui() {
        return new Ui();
    }

    public ISecurityConfiguration security() {
        return new Security();
    }

    private static String required(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            throw new ConfigurationException("Missing setting " + key);
        }
        return value;
    }

    public static final class Platform {

        /** @return minutes */
        public int tomcatSessionTimeout() {
            return Integer.getInteger("com.cydevia.tomcat.sessionTimeout", 30);
        }
    }

    public static final class Rt {

        public boolean startRtServer() {
            return Boolean.parseBoolean(System.getProperty("com.cydevia.rt.startRtServer", "true"));
        }
    }

    public static final class Ui {

        /** @return the folder of the UI's data, or null when it is not set */
        public String uiDataDir() {
            return System.getProperty("com.cydevia.ui.dataDir");
        }
    }

    public static final class Tcsso {

        public String loginUrl() {
            return required("com.cydevia.security.tcsso.loginUrl");
        }

        public String paramAppUserId() {
            return required("com.cydevia.security.tcsso.paramAppUserId");
        }

        public String paramSessionKey() {
            return required("com.cydevia.security.tcsso.paramSessionKey");
        }
    }

    private static final class Security implements ISecurityConfiguration {

        @Override
        public String authMethod() {
            return System.getProperty("com.cydevia.security.authMethod", "default");
        }

        @Override
        public boolean isDefaultAuthMethod() {
            return "default".equals(authMethod());
        }

        @Override
        public boolean skipAuthenticationForNotificationImages() {
            return Boolean.getBoolean("com.cydevia.security.skipAuthenticationForNotificationImages");
        }

        @Override
        public String appId() {
            return required("com.cydevia.security.appId");
        }

        @Override
        public Tcsso tcsso() {
            return new Tcsso();
        }
    }
}
