package org.eclipse.core.runtime;

/**
 * Stand-in for the Eclipse 2.x file system path.
 */
public interface IPath {

    IPath append(String path);

    String toOSString();
}
