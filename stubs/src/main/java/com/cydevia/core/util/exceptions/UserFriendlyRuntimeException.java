package com.cydevia.core.util.exceptions;

/**
 * Stand-in for an unchecked exception whose message can be shown to the user.
 */
public class UserFriendlyRuntimeException extends RuntimeException implements IUserFriendlyException {
    private static final long serialVersionUID = 1L;

    public UserFriendlyRuntimeException(String message) {
        super(message);
    }
}
