package com.cydevia.core.boot;

/**
 * Stand-in for the server's boot properties.
 */
public final class CydeviaProperties {

    private CydeviaProperties() {
    }

    public static boolean isClusterNode() {
        return Boolean.getBoolean("com.cydevia.clusterNode");
    }
}
