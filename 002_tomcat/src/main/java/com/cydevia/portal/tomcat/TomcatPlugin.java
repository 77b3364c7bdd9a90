/*
 * Creates the embedded Tomcat instance when the plugin is constructed, records that instance as
 * the singleton returned by getDefault, and points catalina.home and catalina.base at the plugin's
 * resolved install directory. On bundle start it registers a URL stream handler service for the
 * "jndi" scheme, and shutdown stops the Tomcat instance.
 */
package com.cydevia.portal.tomcat;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.url.URLStreamHandlerService;

public class TomcatPlugin extends Plugin {
    

    
    /**
     * Names of extension points, their webapp element and its attributes.
     */
    public static final String ROOT_WEBAPP_EXTENSION_POINT_NAME = "root-webapp";
    
    public static final String WEBAPPS_EXTENSION_POINT_NAME = "webapps";
    
    public static final String WEBAPP_ELEMENT_NAME = "webapp";

    public static final String WEBAPP_NAME_ATTRIBUTE_NAME = "name";
    
    public static final String CONTEXT_ROOT_ATTRIBUTE_NAME = "contextRoot";
    
    public static final String REALM_CLASS_ATTRIBUTE_NAME = "realmClass";
    
    public static final String PRIORITY_ATTRIBUTE_NAME = "priority";

    public static final String PROTOCOL = "jndi";

    private static TomcatPlugin plugin;

    private final Tomcat tomcat;

    public static TomcatPlugin getDefault() {
        return plugin;
    }
    
    public TomcatPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        // getDefault returns null until this constructor has run, so nothing may call it earlier.
        plugin = this;
        tomcat = new Tomcat();

        String base, home;
        try {
        	// Platform.resolve turns the install URL into a local file URL; getFile gives its
        	// path, and home and base share the same value.
        	base = home = Platform.resolve(descriptor.getInstallURL()).getFile();
        } catch (IOException ioe) {
            // An IOException is rethrown unchecked with only its message, which makes plugin
            // construction fail.
            throw new RuntimeException(ioe.getMessage());
        }
        System.setProperty("catalina.home", home); // NON-NLS-1$
        System.setProperty("catalina.base", base); // NON-NLS-1$
        
    }
    
    public Tomcat getTomcat() {
    	return tomcat;
    }

    public void shutdown() throws CoreException {
        try {
    	    tomcat.stop();
        } catch (LifecycleException e) {
        }
    }

    public void startup() throws CoreException {
    }

    public void start(BundleContext context) throws Exception {

        Hashtable properties = new Hashtable(1);
        // The OSGi URL handlers service reads url.handler.protocol to know which scheme this
        // handler serves, so "jndi:" URLs are opened through DirContextStreamHandlerService.
        properties.put("url.handler.protocol", new String[] { PROTOCOL });
        String serviceClass = URLStreamHandlerService.class.getName();
        context.registerService(serviceClass, new DirContextStreamHandlerService(), properties);
    }

}
