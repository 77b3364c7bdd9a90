package org.eclipse.core.runtime;

/**
 * Stand-in for the Eclipse 2.x runtime's checked exception.
 */
public class CoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
