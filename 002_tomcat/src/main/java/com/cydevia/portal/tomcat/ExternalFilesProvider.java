/*
 * Gathers files contributed through the com.cydevia.portal.tomcat.externalJsFile extension point.
 * Each file element of a valid extension gives a location, which BundleHelper resolves against the
 * contributing bundle's namespace. A directory contributes its direct children and a plain file
 * contributes itself. The returned list follows registry and element order.
 */
package com.cydevia.portal.tomcat;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;

/**
 * Allows to return additional (dynamic) js files to client side.
 */
public class ExternalFilesProvider {

    /**
     * Name of the configuration element describing a contributed file
     */
    private static final String EXPECTED_EXTENSION_ELEMENT = "file";

    /**
     * Attribute of the file element holding the file or directory location
     */
    private static final String EXPECTED_EXTENSION_ATTR = "location";

    @NotNull
    public static List<File> getAllContributedFiles() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("com.cydevia.portal.tomcat.externalJsFile");

        List<File> files = new ArrayList<>();
        for (IExtension extension : point.getExtensions()) {
            // Invalid extensions are skipped with all their elements, and elements with any name
            // other than "file" are ignored.
            if (extension.isValid()) {

                for (IConfigurationElement config : extension.getConfigurationElements()) {
                    if (EXPECTED_EXTENSION_ELEMENT.equals(config.getName())) {
                        String location = config.getAttribute(EXPECTED_EXTENSION_ATTR);
                        String serverFullPath = BundleHelper.getPath(extension.getNamespace(), location);
                        File target = new File(serverFullPath);

                        // Only the immediate entries are added, not recursively, and
                        // subdirectories among them are added as entries too. A location that is
                        // neither a directory nor a file, such as a missing path, contributes
                        // nothing.
                        if (target.isDirectory()) {
                            File[] children = target.listFiles();
                            // listFiles returns null when the directory cannot be read, which adds
                            // nothing.
                            if (children != null) {
                                for (File file : children) {
                                    files.add(file);
                                }
                            }
                        } else if (target.isFile()) {
                            files.add(target);
                        }
                    }
                }
            }
        }

        // Empty rather than null when nothing was contributed.
        return files;
    }

}
