package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.subterra.base.location.ILocation;

import javax.security.auth.Subject;

/**
 * Stand-in for the project service: projects, project groups and the sign-in.
 */
public interface IProjectService {

    IProject getProject(String id);

    IProjectGroup getProjectGroupAtLocation(ILocation location);

    Subject login(String user, String password, String loginSource) throws AuthenticationFailedException;

    Subject loginWithToken(String token, String loginSource) throws AuthenticationFailedException;
}
