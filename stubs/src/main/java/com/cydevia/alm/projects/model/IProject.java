package com.cydevia.alm.projects.model;

/**
 * Stand-in for a project.
 */
public interface IProject extends IGroupEntity {
}
