package com.cydevia.cluster.messages;

/**
 * Stand-in for a message between cluster nodes.
 */
public class ClusterMessage<T> {
    private final T data;

    public ClusterMessage(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
