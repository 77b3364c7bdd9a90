package com.cydevia.platform.security;

import java.util.Collection;

/**
 * Stand-in for the platform's security service.
 */
public interface ISecurityService {

    Collection<String> getRolesForUser(String user);
}
