package com.cydevia.alm.projects.model;

/**
 * Stand-in for a project group.
 */
public interface IProjectGroup extends IGroupEntity {
}
