package org.eclipse.core.boot;

/**
 * Stand-in for the Eclipse 2.x platform runnable: the application the host runs after start.
 */
public interface IPlatformRunnable {

    Object run(Object args) throws Exception;
}
