package com.cydevia.subterra.base.location;

/**
 * Stand-in for a repository location: a path with "/" separators. The repository name and the
 * revision are not kept; there is one repository here and no history.
 */
public final class Location implements ILocation {
    private final String path;

    private Location(String path) {
        this.path = path;
    }

    public static ILocation getLocation(String path) {
        return new Location(path);
    }

    public static ILocation getLocation(String repositoryName, String path, String revision) {
        return new Location(path);
    }

    @Override
    public ILocation append(String child) {
        return new Location(path.endsWith("/") ? path + child : path + "/" + child);
    }

    @Override
    public String getPath() {
        return path;
    }
}
