package com.cydevia.core.util.exceptions;

/**
 * Stand-in for the platform's exception utilities.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** @return the last cause of the chain, or the throwable itself */
    public static Throwable findDeapestCause(Throwable t) {
        Throwable deepest = t;
        while (deepest.getCause() != null) {
            deepest = deepest.getCause();
        }
        return deepest;
    }

    /** @return the first throwable of the chain of that type, or null */
    public static <T extends Throwable> T findException(Throwable t, Class<T> type) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }
}
