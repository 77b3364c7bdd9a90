package com.cydevia.platform.core;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.ReportsFolder;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.ProjectService;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.SecurityService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's service registry. It holds the host's own services from the start;
 * plug-ins add theirs with registerService.
 */
public final class PlatformServices {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    PlatformServices() {
        registerService(ISecurityService.class, new SecurityService());
        registerService(IProjectService.class, new ProjectService());
        registerService(IBuilderService.class, new ReportsFolder());
        registerService(ClusterService.class, new ClusterService());
        // no transaction is ever open here
        registerService(ITransactionService.class, () -> true);
    }

    public <T> T lookupService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }
}
