package com.cydevia.platform.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the sign-in service's users: a properties file named by the system property
 * com.cydevia.users, read on each call:
 * <pre>
 * user=password
 * roles.user=role1,role2
 * token.SSO-token=user        (a TCSS token is user-id/session-key)
 * </pre>
 * It talks to no Kerberos or TCSS server.
 */
public final class SecurityService implements ISecurityService {
    private static final Logger log = Logger.getLogger(SecurityService.class);

    public static final String USERS_FILE_PROPERTY = "com.cydevia.users";
    public static final String ROLES_PREFIX = "roles.";
    public static final String TOKEN_PREFIX = "token.";

    @Override
    public Collection<String> getRolesForUser(String user) {
        String roles = users().getProperty(ROLES_PREFIX + user);
        return roles == null ? Collections.<String>emptyList() : Arrays.asList(roles.split("\\s*,\\s*"));
    }

    /** @return the users file, empty when it is not set or cannot be read */
    public static Properties users() {
        Properties users = new Properties();
        String file = System.getProperty(USERS_FILE_PROPERTY);
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            } catch (IOException e) {
                log.error("Cannot read users file " + file, e);
            }
        }
        return users;
    }
}
