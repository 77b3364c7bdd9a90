package com.cydevia.cluster;

import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.core.boot.CydeviaProperties;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cluster service. This is a cluster only when com.cydevia.clusterNode=true; its
 * messages go to the subscribers in this process, and the shared properties are the system
 * properties com.cydevia.&lt;name&gt;.
 */
public class ClusterService {
    private final Messages messages = new Messages();
    private final Info info = new Info();

    public boolean isCluster() {
        return CydeviaProperties.isClusterNode();
    }

    public Messages messages() {
        return messages;
    }

    public Info info() {
        return info;
    }

    public static final class Messages {
        private final Map<String, List<ClusterMessageSubscriber<?>>> subscribers = new ConcurrentHashMap<>();

        public <T> void subscribe(String topic, ClusterMessageSubscriber<T> subscriber) {
            subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
        }

        @SuppressWarnings("unchecked")
        public void publishMessage(String topic, String data) {
            for (ClusterMessageSubscriber<?> subscriber : subscribers.getOrDefault(topic, Collections.emptyList())) {
                ((ClusterMessageSubscriber<String>) subscriber).receiveMessage(new ClusterMessage<>(data));
            }
        }
    }

    public static final class Info {

        public String getMultiInstanceProperty(String name) {
            return System.getProperty("com.cydevia." + name);
        }
    }
}
