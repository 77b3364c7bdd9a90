package com.cydevia.cluster.messages;

/**
 * Stand-in for a receiver of the cluster messages of one topic.
 */
public abstract class ClusterMessageSubscriber<T> {

    public abstract void receiveMessage(ClusterMessage<T> message);
}
