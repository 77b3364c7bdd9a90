/*
 * A class loader with no URLs of its own that delegates class and resource lookups first to the
 * given plugin loader and then to a wrapper around the Tomcat plugin's loader. getURLs merges both
 * loaders' URL lists and keeps only those that can be opened, with spaces percent-encoded.
 */
package com.cydevia.portal.tomcat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the classLoader for webapps. It is capable of loading plugin and Tomcat server classes.
 */
public class WebAppClassLoader extends URLClassLoader {

    private ClassLoader pluginLoader;
    private PluginClassLoaderWrapper tomcatPluginLoader;

    public WebAppClassLoader(ClassLoader pluginLoader) {
        // No URLs are registered here; loadClass and getResource are overridden so lookups go only
        // to the two delegates.
        super(new URL[0]);
        this.pluginLoader = pluginLoader;
        // Requires the TomcatPlugin to be constructed first; otherwise getDefault returns null and
        // this throws.
        this.tomcatPluginLoader = new PluginClassLoaderWrapper(TomcatPlugin.getDefault().getDescriptor().getUniqueIdentifier());
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        try {
            return this.pluginLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            // If the Tomcat loader also fails, its ClassNotFoundException reaches the caller.
            return this.tomcatPluginLoader.loadClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        URL u = this.pluginLoader.getResource(name);
        if (u == null) {
            return this.tomcatPluginLoader.getResource(name);
        }
        return u;
    }

    @Override
    public URL[] getURLs() {
        // Only a URLClassLoader exposes URLs, so any other plugin loader adds none.
        List<URL> urls =
            this.pluginLoader instanceof URLClassLoader ? new ArrayList(Arrays.asList(((URLClassLoader) this.pluginLoader).getURLs())) : new ArrayList();
        urls.addAll(Arrays.asList(this.tomcatPluginLoader.getURLs()));

        // only URLs that can be opened are kept
        List<URL> encodedURLs = new ArrayList();
        for (URL url : urls) {
            // Opening the stream checks that the URL is readable; try-with-resources closes it,
            // and URLs that fail are dropped.
            try (InputStream is = url.openStream()) {
                // Only spaces are encoded, e.g. "file:/C:/Program Files/a.jar" becomes
                // "file:/C:/Program%20Files/a.jar".
                encodedURLs.add(new URL(url.toString().replaceAll(" ", "%20"))); //NON-NLS-2
            } catch (IOException e) {
            }
        }

        return encodedURLs.toArray(new URL[encodedURLs.size()]);
    }
}
