package com.cydevia.subterra.base.location;

/**
 * Stand-in for a location in a repository.
 */
public interface ILocation {

    ILocation append(String path);

    /** @return the path inside the repository */
    String getPath();
}
