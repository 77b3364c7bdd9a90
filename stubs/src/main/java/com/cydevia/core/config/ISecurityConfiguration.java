package com.cydevia.core.config;

/**
 * Stand-in for the security settings.
 */
public interface ISecurityConfiguration {

    /** @return "default" (form login) unless another method is set */
    String authMethod();

    boolean isDefaultAuthMethod();

    boolean skipAuthenticationForNotificationImages();

    /** @throws ConfigurationException when it is not set */
    String appId();

    Configuration.Tcsso tcsso();
}
