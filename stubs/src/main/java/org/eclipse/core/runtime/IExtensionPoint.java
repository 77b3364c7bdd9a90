package org.eclipse.core.runtime;

/**
 * Stand-in for an Eclipse extension point.
 */
public interface IExtensionPoint {

    IExtension[] getExtensions();
}
