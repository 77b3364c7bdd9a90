package com.cydevia.core.util.threads;

import org.apache.log4j.NDC;

/**
 * Stand-in for the platform's thread context: the log4j NDC.
 */
public final class ThreadNDC {

    private ThreadNDC() {
    }

    public static void push(String message) {
        NDC.push(message);
    }

    public static void pop() {
        NDC.pop();
    }
}
