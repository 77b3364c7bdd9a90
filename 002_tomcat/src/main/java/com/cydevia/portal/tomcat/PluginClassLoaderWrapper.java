package com.cydevia.portal.tomcat;

import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.core.runtime.Platform;

/**
 * Class loader that loads classes and resources through the class loader of one plug-in, and
 * reports that loader's URLs when it has any.
 */
public class PluginClassLoaderWrapper extends URLClassLoader {

    private final ClassLoader pluginClassLoader;

    public PluginClassLoaderWrapper(String pluginId) {
        this(Platform.getPluginRegistry().getPluginDescriptor(pluginId).getPluginClassLoader());
    }

    private PluginClassLoaderWrapper(ClassLoader pluginClassLoader) {
        // A plugin loader that is not a URLClassLoader reports no URLs.
        super(pluginClassLoader instanceof URLClassLoader ? ((URLClassLoader) pluginClassLoader).getURLs() : new URL[0], pluginClassLoader);
        this.pluginClassLoader = pluginClassLoader;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return pluginClassLoader.loadClass(name);
    }

    @Override
    public URL getResource(String name) {
        return pluginClassLoader.getResource(name);
    }
}
