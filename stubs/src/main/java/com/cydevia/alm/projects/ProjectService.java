package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.SecurityService;
import com.cydevia.subterra.base.location.ILocation;

import java.security.Principal;
import java.util.Properties;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * Stand-in for the project service. A project or group is known by its id alone (its reports are
 * in the folder of that name); the sign-in checks the users file (see SecurityService).
 */
public final class ProjectService implements IProjectService {
    private static final Logger log = Logger.getLogger(ProjectService.class);

    @Override
    public IProject getProject(String id) {
        return () -> id;
    }

    /** The group's id is the location's path without its leading slash. */
    @Override
    public IProjectGroup getProjectGroupAtLocation(ILocation location) {
        String id = location.getPath().replaceFirst("^/", "");
        return () -> id;
    }

    @Override
    public Subject login(String user, String password, String loginSource) throws AuthenticationFailedException {
        Properties users = SecurityService.users();
        if (user == null || password == null || user.startsWith(SecurityService.ROLES_PREFIX)
                || user.startsWith(SecurityService.TOKEN_PREFIX) || !password.equals(users.getProperty(user))) {
            throw new AuthenticationFailedException("Wrong user name or password");
        }
        return subject(user, loginSource);
    }

    @Override
    public Subject loginWithToken(String token, String loginSource) throws AuthenticationFailedException {
        String user = SecurityService.users().getProperty(SecurityService.TOKEN_PREFIX + token);
        if (user == null) {
            throw new AuthenticationFailedException("Unknown single sign-on token");
        }
        return subject(user, loginSource);
    }

    private static Subject subject(String user, String loginSource) {
        log.info("Login of " + user + " from " + loginSource);
        Subject subject = new Subject();
        subject.getPrincipals().add(new UserPrincipal(user));
        return subject;
    }

    private static final class UserPrincipal implements Principal {
        private final String name;

        UserPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
