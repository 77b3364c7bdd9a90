package org.eclipse.core.runtime;

/**
 * Stand-in for the Eclipse extension registry.
 */
public interface IExtensionRegistry {

    /** @param fullId the plug-in id, a dot and the simple id of the point */
    IExtensionPoint getExtensionPoint(String fullId);
}
