/*
 * Extends Tomcat's StandardRoot in two ways. A POST resource set whose base is a directory lists
 * its entries in a fixed order, with the names produced by the shared ResourceNamesCollector. Any
 * other resource set whose base path does not exist on disk is logged and skipped instead of
 * registered. For such a directory it builds a DirResourceSet whose list sorts children with
 * SORT_ORDER before handing them to the collector.
 */
package com.cydevia.portal.tomcat;

import com.cydevia.core.util.ObjectUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CydeviaResourcesRoot extends StandardRoot {
    @NotNull
    private static final Logger log = Logger.getLogger(CydeviaResourcesRoot.class);

    /**
     * Directories come before files, and names within each group compare case-insensitively: a
     * directory "zeta" precedes a file "Alpha", and a file "a.js" precedes "B.js".
     */
    private static final Comparator<File> SORT_ORDER = new Comparator<File>() {
        /**
         * Sorts directories first and then by name.
         */
        @Override
        public int compare(File f1, File f2) {
            final boolean d = f1.isDirectory();
            if (d != f2.isDirectory())
                return d ? -1 : 1;
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * Read on every list call rather than captured, so a collector set later through the setter
     * also applies to resource sets created earlier.
     */
    @NotNull
    private ResourceNamesCollector resourceNamesCollector = new ResourceNamesCollector();

    @Override
    public void createWebResourceSet(WebResourceRoot.ResourceSetType type, String webAppMount, String base, String archivePath, String internalPath) {
        if (type == WebResourceRoot.ResourceSetType.POST && new File(base).isDirectory()) {
            @SuppressWarnings("unchecked")
            List<WebResourceSet> resourceList = (List<WebResourceSet>) ObjectUtils.notNull(ObjectUtils.getValue(this, "postResources"));
            resourceList.add(new DirResourceSet(this, webAppMount, base, internalPath) {
                @Override
                public String[] list(String path) {
                    checkPath(path);
                    String webAppMount = getWebAppMount();
                    // Paths outside this set's mount fall back to the standard listing.
                    if (!path.startsWith(webAppMount)) {
                        return super.list(path);
                    }
                    File f = file(path.substring(webAppMount.length()), true);
                    if (f == null) {
                        return EMPTY_STRING_ARRAY;
                    }
                    File[] files = f.listFiles();
                    // listFiles gives null when f is not a directory or cannot be read, which
                    // yields an empty listing.
                    if (files == null) {
                        return EMPTY_STRING_ARRAY;
                    }

                    // directories first, then by name
                    Arrays.sort(files, SORT_ORDER);

                    return resourceNamesCollector.collectResourceNames(path, files);
                }

            });
        } else {
            // Other types, and POST bases that are not directories, reach the superclass only if
            // the base exists at all. Otherwise the set is dropped after an error log.
            if (Files.exists(Paths.get(base))) {
                super.createWebResourceSet(type, webAppMount, base, archivePath, internalPath);
            } else {
                log.error(String.format("Web resource path: '%s' does not exist on filesystem, resource will be ignored.", base));
            }
        }
    }

    public void setResourceNamesCollector(@NotNull ResourceNamesCollector resourceNamesCollector) {
        this.resourceNamesCollector = resourceNamesCollector;
    }
}
