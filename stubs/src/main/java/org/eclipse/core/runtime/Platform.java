package org.eclipse.core.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Eclipse 2.x platform: a registry of the plug-in folders it was given, read from
 * their plugin.xml files.
 */
public final class Platform {
    private static final Map<String, PluginFolder> plugins = new LinkedHashMap<>();

    private Platform() {
    }

    /**
     * Reads the plugin.xml of each folder, then joins the extensions of the new plug-ins to their
     * extension points.
     */
    public static synchronized void readPlugins(File... folders) throws IOException {
        List<PluginFolder> read = new ArrayList<>();
        for (File folder : folders) {
            PluginFolder plugin = new PluginFolder(folder);
            plugins.put(plugin.getUniqueIdentifier(), plugin);
            read.add(plugin);
        }
        for (PluginFolder plugin : read) {
            for (PluginFolder.Extension extension : plugin.getExtensions()) {
                PluginFolder.ExtensionPoint point = findExtensionPoint(extension.getPoint());
                if (point != null) {
                    point.add(extension);
                }
            }
        }
    }

    /** Install URLs are file URLs already. */
    public static URL resolve(URL url) throws IOException {
        return url;
    }

    public static IPluginRegistry getPluginRegistry() {
        return Platform::getPlugin;
    }

    public static IExtensionRegistry getExtensionRegistry() {
        return Platform::findExtensionPoint;
    }

    private static synchronized PluginFolder getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    private static synchronized PluginFolder.ExtensionPoint findExtensionPoint(String fullId) {
        int dot = fullId.lastIndexOf('.');
        PluginFolder plugin = dot < 0 ? null : plugins.get(fullId.substring(0, dot));
        return plugin == null ? null : plugin.getExtensionPoint(fullId.substring(dot + 1));
    }
}
