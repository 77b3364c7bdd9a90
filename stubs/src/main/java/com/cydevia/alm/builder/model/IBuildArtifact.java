package com.cydevia.alm.builder.model;

/**
 * Stand-in for a build artifact: the build of one project or project group.
 */
public interface IBuildArtifact {

    /** @return the id of the project or project group that is built */
    String getGroupEntityId();
}
