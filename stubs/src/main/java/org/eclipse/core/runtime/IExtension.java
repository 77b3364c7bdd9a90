package org.eclipse.core.runtime;

/**
 * Stand-in for an Eclipse extension: one &lt;extension&gt; element of a plugin.xml.
 */
public interface IExtension {

    IConfigurationElement[] getConfigurationElements();

    IPluginDescriptor getDeclaringPluginDescriptor();

    boolean isValid();

    /** @return the id of the declaring plug-in */
    String getNamespace();
}
