package com.cydevia.platform.core;

/**
 * Stand-in for the platform's entry point: the services of the host and of the plug-ins, and
 * whether the platform has finished its start.
 */
public final class PlatformContext {
    private static final PlatformServices platform = new PlatformServices();

    private static volatile boolean initialized;

    private PlatformContext() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Called by the start once the plug-ins' services are registered. */
    public static void setInitialized() {
        initialized = true;
    }

    public static PlatformServices getPlatform() {
        return platform;
    }
}
