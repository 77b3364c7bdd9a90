package com.cydevia.alm.projects.model;

/**
 * Stand-in for what projects and project groups have in common.
 */
public interface IGroupEntity {

    String getId();
}
