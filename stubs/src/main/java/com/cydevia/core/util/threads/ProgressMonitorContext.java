package com.cydevia.core.util.threads;

/**
 * Stand-in for the platform's progress monitor context: the cancelling of an operation.
 */
public final class ProgressMonitorContext {

    private ProgressMonitorContext() {
    }

    /** Thrown in a thread whose operation was cancelled, e.g. at shutdown. */
    public static class OperationCanceled extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Throws the throwable again when it is a cancelled operation. */
    public static void maybeRethrowCanceled(Throwable t) {
        if (t instanceof OperationCanceled) {
            throw (OperationCanceled) t;
        }
    }
}
