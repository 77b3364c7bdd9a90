package org.eclipse.core.runtime;

/**
 * Stand-in for the Eclipse 2.x plug-in registry.
 */
public interface IPluginRegistry {

    IPluginDescriptor getPluginDescriptor(String pluginId);
}
