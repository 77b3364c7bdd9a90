package com.cydevia.cluster.messages;

/**
 * Stand-in for the topics of cluster messages.
 */
public enum Topic {
    USER_LOGOUT;

    public String getName() {
        return name();
    }
}
