package com.cydevia.portal.tomcat;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.tomcat.internal.RequestCredentialsProviderContribution;
import com.cydevia.portal.tomcat.internal.RequestCredentialsProviderManager;
import com.cydevia.portal.tomcat.internal.RequestHeadersCredentialsProvider;
import com.cydevia.portal.tomcat.internal.auth.AuthenticatorHolder;
import com.cydevia.portal.tomcat.internal.auth.AuthenticatorManager;
import com.cydevia.portal.tomcat.internal.auth.IAuthenticatorManager;
import com.cydevia.portal.tomcat.internal.auth.spnego.SpnegoAuthenticatorService;
import com.cydevia.portal.tomcat.internal.auth.tcss.TcssAuthenticatorService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.LogManager;

import org.apache.juli.ClassLoaderLogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part of the start: reads the plug-in folders given as arguments, creates the
 * Tomcat plug-in and starts it in an OSGi framework, registers the plug-in's services with the
 * platform, marks the platform initialized, and runs TomcatRunnable. When the JVM ends, it shuts
 * the plug-in down.
 */
public final class TomcatStart {
    public static final String PLUGIN_ID = "com.cydevia.portal.tomcat";

    private TomcatStart() {
    }

    /**
     * @param args the plug-in folders: this plug-in's and those of the plug-ins that contribute to
     *        it
     */
    public static void main(String[] args) throws Exception {
        // The JDK's log manager closes its handlers in a shutdown hook of its own, racing Tomcat's
        // stop below; Tomcat's log manager with its hook off keeps them open until the JVM ends.
        System.setProperty("java.util.logging.manager", ClassLoaderLogManager.class.getName()); //$NON-NLS-1$
        ((ClassLoaderLogManager) LogManager.getLogManager()).setUseShutdownHook(false);
        TomcatPlugin plugin = start(args);
        // The host's part of the stop: when the JVM ends (kill, Ctrl-C), the plug-in stops Tomcat.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                plugin.shutdown();
            } catch (CoreException e) {
                Logger.getLogger(TomcatStart.class).error("shutdown failed", e); //$NON-NLS-1$
            }
        }));
        new TomcatRunnable().run(args);
    }

    /**
     * Everything before TomcatRunnable runs.
     */
    public static TomcatPlugin start(String... pluginFolders) throws Exception {
        File[] folders = new File[pluginFolders.length];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = new File(pluginFolders[i]);
        }
        Platform.readPlugins(folders);
        TomcatPlugin plugin = new TomcatPlugin(Platform.getPluginRegistry().getPluginDescriptor(PLUGIN_ID));

        // The framework's URL handlers open jndi: URLs through the service the plug-in registers.
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, plugin.getStateLocation().append("osgi").toOSString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.service.urlhandlers", "true");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        plugin.start(framework.getBundleContext());

        PlatformContext.getPlatform().registerService(IAuthenticatorManager.class, new AuthenticatorManager(Arrays.asList(
                new AuthenticatorHolder("spnego", new SpnegoAuthenticatorService()),
                new AuthenticatorHolder("tcss", new TcssAuthenticatorService()))));
        RequestCredentialsProviderContribution contribution = new RequestCredentialsProviderContribution();
        contribution.setCredentialsProvider(new RequestHeadersCredentialsProvider());
        RequestCredentialsProviderManager credentialsProviderManager = new RequestCredentialsProviderManager();
        credentialsProviderManager.setRequestCredentialsProviderContributions(Collections.singletonList(contribution));
        PlatformContext.getPlatform().registerService(IRequestCredentialsProviderManager.class, credentialsProviderManager);
        PlatformContext.setInitialized();
        return plugin;
    }
}
