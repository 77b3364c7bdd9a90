package com.cydevia.core.util.eclipse;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * Stand-in for the platform's bundle helper.
 */
public final class BundleHelper {

    private BundleHelper() {
    }

    /** @return the file system path of the path inside the plug-in's folder */
    public static String getPath(String bundleId, String path) {
        File folder = new File(Platform.getPluginRegistry().getPluginDescriptor(bundleId).getInstallURL().getFile());
        return new File(folder, path).getPath();
    }
}
