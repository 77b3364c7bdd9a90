package org.eclipse.core.runtime;

import java.net.URL;

/**
 * Stand-in for the Eclipse 2.x plug-in descriptor: one plug-in folder and its plugin.xml.
 */
public interface IPluginDescriptor {

    URL getInstallURL();

    String getUniqueIdentifier();

    IExtensionPoint getExtensionPoint(String simpleId);

    ClassLoader getPluginClassLoader();
}
