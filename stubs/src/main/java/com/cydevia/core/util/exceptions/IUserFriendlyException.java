package com.cydevia.core.util.exceptions;

/**
 * Stand-in for the mark of an exception whose message can be shown to the user.
 */
public interface IUserFriendlyException {
}
