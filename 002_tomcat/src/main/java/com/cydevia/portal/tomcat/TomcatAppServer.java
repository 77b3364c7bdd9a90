/*
 * Runs an embedded Tomcat inside the Eclipse plugin runtime and deploys web applications that
 * plugins contribute through extension points or through addContribution. Setup happens in three
 * stages. startButDontResolveWebapps configures the engine, realm, connectors and single-sign-on
 * valve once. start then resolves the root and regular contributions, sorted by priority and then
 * name, and passes each one to add, which builds a context whose files and classes come from the
 * contributing plugin. Finally startAfterAdddingWebApps starts Tomcat, applies session timeouts
 * and drains the queued valves. The started flag and the valvesToAdd queue share one lock, so a
 * valve requested at any point is either queued and drained later or added directly. A context
 * added after Tomcat is running is started immediately by add.
 */
package com.cydevia.portal.tomcat;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.tomcat.auth.CydeviaAuthenticator;
import com.cydevia.portal.tomcat.realm.CydeviaRealm;
import com.cydevia.portal.tomcat.servlets.LoginErrorServlet;
import com.cydevia.portal.tomcat.servlets.LoginServlet;
import com.cydevia.portal.tomcat.servlets.LogoutServlet;
import com.cydevia.portal.tomcat.servlets.SecurityCheckFilter;
import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Loader;
import org.apache.catalina.Realm;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.ContainerBase;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.ServletDef;
import org.apache.tomcat.util.descriptor.web.SessionConfig;
import org.apache.tomcat.util.descriptor.web.WebXml;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;

/**
 * Each instance takes its Tomcat object from TomcatPlugin when it is built, and only configures it
 * on the first start or add call.
 */
public class TomcatAppServer {
    /**
     * Path relative to catalina.home; the HTTPS connector joins them with "/".
     */
    public static final String KEYSTORE_FILE="sslkeystore/keystore";
    
    private static final Logger log = Logger.getLogger(TomcatAppServer.class);

    /**
     * Every root contribution gets this name, whatever name was passed in. That name is what the
     * contribution map and the sort comparator see.
     */
    public static final String ROOT_WEBAPP_NAME = "ROOT";
    
    /**
     * Immutable description of one webapp: its name, a subdirectory of the plugin install folder,
     * an optional realm, the plugin that supplies its files and classes, and a priority where
     * lower values are added first.
     */
    public static class WebappContribution {
        private final String webappName;
        private final String contextRoot;
        private final IPluginDescriptor pluginDescriptor;
        private final boolean root;
        private final Realm realm;
        private final int priority;
        
        public WebappContribution(boolean root, String webappName, String contextRoot, Realm realm, IPluginDescriptor pluginDescriptor, int priority) {
            // For root contributions the given name is ignored, which is why start can pass null
            // as the name for its fallback root webapp.
            this.webappName = root ? ROOT_WEBAPP_NAME : webappName;
            this.contextRoot = contextRoot;
            this.pluginDescriptor = pluginDescriptor;
            this.root = root;
            this.realm = realm;
            this.priority = priority;
        }
        
        /**
         * Looks up the descriptor for the plugin id in the platform plugin registry, then
         * delegates to the other constructor.
         */
        public WebappContribution(boolean root, String webappName, String contextRoot, Realm realm, String pluginId, int priority) {
            this(root, webappName, contextRoot, realm, Platform.getPluginRegistry().getPluginDescriptor(pluginId), priority);
        }
        
        public String getWebappName() {
            return webappName;
        }
        
        public String getContextRoot() {
            return contextRoot;
        }
        
        public IPluginDescriptor getPluginDescriptor() {
            return pluginDescriptor;
        }
        
        public boolean isRoot() {
            return root;
        }
        
        public Realm getRealm() {
            return realm;
        }
        
        public int getPriority() {
            return priority;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("WebappContribution[")
                .append("webappName: ").append(webappName)
                .append(", contextRoot: ").append(contextRoot)
                .append(", plugin: ").append(pluginDescriptor)
                .append(", isRoot: ").append(root)
                .append(", realm: ").append(realm)
                .append(", priority: ").append(priority)
                .append("]")
                .toString();
        }
        
    }
    
    /**
     * Used as the ContextConfig of every webapp built by add. It takes the web.xml model Tomcat
     * produces and adds the login, error and logout servlets, a security filter on all requests,
     * cookie-only session tracking and a custom FORM authenticator.
     */
    public static class CydeviaContextConfig extends ContextConfig {

        @Override
        protected WebXml createWebXml() {
            WebXml webXml = super.createWebXml();
            
            SessionConfig sessionConfig = new SessionConfig();
            // With COOKIE as the only tracking mode, session ids travel only in cookies and never
            // through URL rewriting.
            sessionConfig.addSessionTrackingMode("COOKIE");
            webXml.setSessionConfig(sessionConfig);
            // Marking the descriptor metadata-complete tells the servlet container to skip
            // annotation and web-fragment scanning, so only the definitions built here and in the
            // base web.xml apply.
            webXml.setMetadataComplete(true);

            ServletDef loginServletDef = new ServletDef();
            // The servlet name is the fully qualified class name, and the mapping below refers to
            // it by that exact string, so the two must stay identical.
            loginServletDef.setServletName(LoginServlet.class.getName());
            loginServletDef.setServletClass(LoginServlet.class.getName());
            webXml.addServlet(loginServletDef);
            webXml.addServletMapping("/login/login", LoginServlet.class.getName());
            
            ServletDef loginErrorServletDef = new ServletDef();
            loginErrorServletDef.setServletName(LoginErrorServlet.class.getName());
            loginErrorServletDef.setServletClass(LoginErrorServlet.class.getName());
            webXml.addServlet(loginErrorServletDef);
            webXml.addServletMapping("/login/error", LoginErrorServlet.class.getName());
            
            ServletDef logoutServletDef = new ServletDef();
            logoutServletDef.setServletName(LogoutServlet.class.getName());
            logoutServletDef.setServletClass(LogoutServlet.class.getName());
            webXml.addServlet(logoutServletDef);
            webXml.addServletMapping("/login/logout", LogoutServlet.class.getName());
            
            FilterDef securityCheckFilterDef = new FilterDef();
            // The filter is named by its simple class name, unlike the servlets, and the filter
            // mapping must use that same simple name.
            securityCheckFilterDef.setFilterName(SecurityCheckFilter.class.getSimpleName());
            securityCheckFilterDef.setFilterClass(SecurityCheckFilter.class.getName());
            webXml.addFilter(securityCheckFilterDef);
            
            FilterMap filterMapping = new FilterMap();
            filterMapping.setFilterName(SecurityCheckFilter.class.getSimpleName());
            filterMapping.addURLPattern("*");
            webXml.addFilterMapping(filterMapping);
            
            Map<String, Authenticator> customAuthenticators =  new HashMap<String, Authenticator>();
            CydeviaAuthenticator cydeviaAuthenticator = new CydeviaAuthenticator();
            // Contexts using the FORM login method get CydeviaAuthenticator instead of Tomcat's
            // built-in form authenticator.
            customAuthenticators.put("FORM", cydeviaAuthenticator);
            // The map is built anew, with a new authenticator instance, on every createWebXml
            // call, so each context gets its own CydeviaAuthenticator.
            setCustomAuthenticators(customAuthenticators);
            return webXml;
        }

        /**
         * Looks the security service up from the platform on every call; nothing is cached.
         */
        @NotNull
        protected ISecurityService getSecurityService() {
        	return PlatformContext.getPlatform().lookupService(ISecurityService.class);
        }
        
    }
    
	/**
	 * Maps webapp name to its contribution. It is filled by add, and adding a second contribution
	 * with the same name replaces the first entry.
	 */
	private Map webappName2contribution = new HashMap ();

    private Tomcat tomcat;
    /**
     * Becomes true once the base setup succeeds and goes back to false only on a successful stop.
     * It is set while holding the valvesToAdd monitor.
     */
    private boolean started = false;
    
    public TomcatAppServer() {
        tomcat = TomcatPlugin.getDefault().getTomcat();
    }
    
    /**
     * Deploys one contribution as a Tomcat context and returns false, after logging, if any
     * exception occurs. The real path is the plugin's resolved install path with contextRoot
     * appended as-is, and the context path is derived from the webapp name. When Tomcat is not yet
     * running, the context is only configured here and is started later by
     * startAfterAdddingWebApps.
     */
    public boolean add(WebappContribution webappCon, int httpPort, int httpsPort) {
        // Checked outside the try block, so a null contribution throws instead of returning false;
        // the catch block also reads webappCon.
        if (webappCon == null)  throw new IllegalArgumentException();
        try {
        	
            // If add is called before start, base setup runs here with no AJP port (-1), a new
            // CydeviaRealm and single sign-on.
            if (!started) {
                startButDontResolveWebapps(httpPort, httpsPort);
            }
            
            String webappName = webappCon.getWebappName();
            webappName2contribution.put(webappName, webappCon);
            
            String contextRoot = webappCon.getContextRoot();
            IPluginDescriptor pluginDescriptor = webappCon.getPluginDescriptor();
            String realPath = getPluginLocation(pluginDescriptor);
            // A null or empty contextRoot serves the webapp straight from the plugin's install
            // folder.
            if (contextRoot != null && contextRoot.length() > 0) {
                realPath += contextRoot;
            }
            // The root webapp gets "" and every other webapp gets "/" plus its name, e.g.
            // "cydevia/rt" becomes "/cydevia/rt".
            String contextPath = webappCon.isRoot() ? "" : "/"+webappName;

            
            ContainerBase host = (ContainerBase)this.tomcat.getHost();
            // While startChildren is off, addWebapp only attaches the context to the host, so the
            // realm, resources, loader and manager can be set before it starts. The old value is
            // restored in finally even if addWebapp throws.
            boolean oldStartChildren = host.getStartChildren();
            
            Context context;
            try {
                host.setStartChildren(false);
                context = this.tomcat.addWebapp((Host)host, contextPath, realPath, new CydeviaContextConfig());
            } finally {
                host.setStartChildren(oldStartChildren);
            }
                
                            
            // Redirects send absolute URLs in the Location header instead of relative ones.
            context.setUseRelativeRedirects(false);
            
            //realm
            Realm realm = webappCon.getRealm();
            if (realm != null) {
                // When the contribution has no realm, the context falls back to its parent's
                // realm, which is the engine realm set during base setup.
                context.setRealm(realm);
            }
            
            //working dir
            if (context instanceof StandardContext) {
                ((StandardContext)context).setWorkDir(getWorkingDirectory(webappName, pluginDescriptor.getUniqueIdentifier()));
            }
            
            //jetspeed
            
            context.setResources(new CydeviaResourcesRoot());
            // Only the "cydevia" webapp gets the jdbc/jetspeed Derby data source.
            if (webappName.equals("cydevia")) {
                // Declares a container-managed javax.sql.DataSource named jdbc/jetspeed that
                // Commons DBCP builds over an embedded Derby database.
                ContextResource contextResource = new ContextResource();
                contextResource.setName("jdbc/jetspeed");
                contextResource.setAuth("Container");
                contextResource.setType("javax.sql.DataSource");
                contextResource.setProperty("factory",
                                    "org.apache.commons.dbcp.BasicDataSourceFactory");
                contextResource.setProperty("username", "");
                contextResource.setProperty("password", "");
                contextResource.setProperty("driverClassName", "org.apache.derby.jdbc.EmbeddedDriver");
                // portalData holds both the Derby database folder and the pages directory.
                String dbPath = System.getProperty("portalData");

                // Without portalData the JVM exits with status 1 after logging, so the remaining
                // steps never run with a null path.
                if (dbPath == null) {
                    logFatal("***********************************************************************************************************");
                    logFatal("Location of portal data not configured!");
                    logFatal("Set portalData system property to the location of portal-data folder, typicaly c:/Cydevia/data/portal-data");
                    logFatal("***********************************************************************************************************");
                    System.exit(1);
                }

                // The pages folder is created together with any missing parent folders.
                File documentRootDir = new File(dbPath + "/pages");
                if (!documentRootDir.exists()) {
                    documentRootDir.mkdirs();
                }

                
                // The log folder is resolved against the workDir system property, as
                // workDir/../logs/jetspeed.
                File jetspeedLogs = new File(new File(System.getProperty("workDir")), "../logs/jetspeed/");
                if (!jetspeedLogs.exists()) {
                    jetspeedLogs.mkdirs();
                }
                
                
                // mkdirs for the pages folder also creates portalData as its parent, so this check
                // fails only when that creation did not succeed.
                File dbFolder = new File(dbPath);
                if (!dbFolder.exists()) {
                    logFatal("***********************************************************************************************************");
                    logFatal("Location of portal data is invalid!");
                    logFatal("The portalData folder :"+dbPath+" does not exist!");
                    logFatal("Set portalData system property to the location of portal-data folder, typicaly c:/Cydevia/data/portal-data");
                    logFatal("***********************************************************************************************************");
                    System.exit(1);
                }
                log.info("jetspeed.db:"+dbFolder.getAbsolutePath());
                
                // ";create=true" makes Derby create the database in that folder on the first
                // connection if it does not exist yet.
                contextResource.setProperty("url", "jdbc:derby:" + dbFolder.getAbsolutePath() + ";create=true");
                
                context.getNamingResources().addResource(contextResource);
            }
            
            // Cross-context access lets servlets in this webapp reach other contexts through
            // ServletContext.getContext.
            context.setCrossContext(true);

            // Webapp classes are loaded through the contributing plugin's class loader. With
            // setDelegate(true) the parent is asked first, before the webapp's own classes.
            ClassLoader loader = new WebAppClassLoader(new PluginClassLoaderWrapper(pluginDescriptor.getUniqueIdentifier()));
            Loader webappLoader = new WebappLoader(loader);
            webappLoader.setDelegate(true);
            context.setLoader(webappLoader);
            
            // Registers Jasper's initializer so the context can compile and serve JSPs.
            context.addServletContainerInitializer(new JasperInitializer(), null);
            
            //no file persistence for sessions
            StandardManager manager = new StandardManager();
            manager.setPathname("");
            context.setManager(manager);
            
            
            //set timeout
            
            if (this.tomcat.getHost().getState().isAvailable()) {
                // This runs only when the host is already running, meaning add was called after
                // startAfterAdddingWebApps. Otherwise tomcat.start() starts the context later and
                // sets its timeout there.
                context.start();
                setSessionTimeout(context);
            }
            
            return true;
        } catch (Exception exc) {
            // Exceptions from any step, including context.start, end up here, and the method
            // reports false.
            log.error("add app " + webappCon.getWebappName() + " FAILED cause:" + exc.getLocalizedMessage(), exc);
            return false; 
        }
    }

    /**
     * Public entry point. It sets up the engine, adds the root webapp, adds the other
     * contributions in sorted order and then starts Tomcat.
     */
    public boolean start(int httpPort, int httpsPort, int ajp13Port) {
        // The default start uses CydeviaRealm and single sign-on.
        return start(httpPort, httpsPort,ajp13Port, new CydeviaRealm(), true);
    }
    
    private boolean start(int httpPort, int httpsPort, int ajp13Port, Realm realm, boolean singleSignOn) {
        // If base setup fails, no contributions are added, but startAfterAdddingWebApps still runs
        // and the setup result is returned.
        boolean running = startButDontResolveWebapps(httpPort, httpsPort, ajp13Port, realm, singleSignOn);
        if (running) {
            { // root webapp special case - no contribution => register TomcatPlugin as root
                // Root contributions come from the "root-webapp" extension point and are all named
                // ROOT. Because Collections.sort is stable, contributions with equal priority keep
                // their registry order.
                List<WebappContribution> rootCons = resolveWebapps("root-webapp", true);
                final WebappContribution rootWebapp;
                if (rootCons.isEmpty()) {
                	// Fallback root webapp: the webapps/ROOT folder of TomcatPlugin itself, with
                	// no realm of its own and priority 0.
                	rootWebapp = new WebappContribution(true, null, "/webapps/ROOT", null, TomcatPlugin.getDefault().getDescriptor(), 0);
                } else {
                    rootWebapp = rootCons.get(0);
                    if (rootCons.size() > 1) {
                    	log.error("TomcatAppServer.start(): contributed more than one root webapp, taking only the first one: " + rootWebapp + ", all contributions: " + rootCons);
                    }
                }
    
                String portInfoMessage = "; http port: " + httpPort +"; https port: " + httpsPort +"; AJP 1.3 port: "+ajp13Port;
                // A failed add is only logged, and start goes on with the other webapps.
                if (add(rootWebapp, httpPort, httpsPort)) {
                	log.info("TomcatAppServer.start(): added root webapp '" + rootWebapp + "'" + portInfoMessage);
                } else {
                	log.info("TomcatAppServer.start(): NOT added root webapp '" + rootWebapp + "'" + portInfoMessage);
                }
            }
    
        
            // Regular contributions, including those registered through addContribution, are added
            // in ascending priority order and then by name.
            List<WebappContribution> webapps = resolveWebapps("webapps", false);
            for (Iterator<WebappContribution> i = webapps.iterator(); i.hasNext();) {
                WebappContribution webappCon = i.next();
                String portInfoMessage = "; http port: " + httpPort +"; https port: " + httpsPort +"; AJP 1.3 port: "+ajp13Port;
                if (!shouldBeSkipped(webappCon)) {
                	if (add(webappCon, httpPort, httpsPort)) {
                		log.info("TomcatAppServer.start(): added webapp '" + webappCon + "'" + portInfoMessage);
                	} else {
                		log.info("TomcatAppServer.start(): NOT added webapp '" + webappCon + "'" + portInfoMessage);
                	}
                } else {
                	log.info("TomcatAppServer.start(): SKIPPED webapp '" + webappCon + "'" + portInfoMessage);
                }
            }
        }
        // Called whether or not base setup succeeded.
        startAfterAdddingWebApps();
        return running;
    }
    
    private boolean shouldBeSkipped(@NotNull final WebappContribution webappCon) {
    	// The "cydevia/rt" webapp is skipped when the configuration disables the RT server.
    	if ("cydevia/rt".equals(webappCon.getWebappName()) && !Configuration.getInstance().rt().startRtServer()) {
    		return true;
    	} else {
    		return false;
    	}
	}

	/**
	 * Starts Tomcat, which starts every context that add attached with startChildren off. It then
	 * applies the session timeout to each context, drains the queued valves and hides report
	 * details in error pages. A LifecycleException is logged and not rethrown, and the caller's
	 * context class loader is restored in every case.
	 */
	public void startAfterAdddingWebApps() {
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        try {
            // Tomcat is started with the logging library's classloader as context classloader
            Thread.currentThread().setContextClassLoader(Log4JLogger.class.getClassLoader());
            // Stops Tomcat from installing its JVM-wide URL stream handler factory, which Java
            // lets a program set only once.
            TomcatURLStreamHandlerFactory.disable();
            // Naming has to be on before start so that JNDI resources such as jdbc/jetspeed are
            // bound.
            tomcat.enableNaming();
            tomcat.start();
            // Timeouts are set here because the contexts added before startup were never started
            // by add.
            for (Container c : tomcat.getHost().findChildren()) {
                if (c instanceof Context) {
                    setSessionTimeout(((Context) c));
                }              
            }

            // The queue is drained under the lock that addValveToAllContexts checks, so a valve
            // arriving meanwhile either gets drained here or is added directly, and is never lost.
            synchronized (valvesToAdd) {
                for (Valve valve : valvesToAdd) {
                    addValveToAllContexts(valve);
                }
                valvesToAdd.clear();
            }

            // On the host's error report valve, error pages are set to show neither stack traces
            // nor the server version.
            for (Valve v : tomcat.getHost().getPipeline().getValves()) {
                if (v instanceof ErrorReportValve) {
                    ((ErrorReportValve)v).setShowReport(false);
                    ((ErrorReportValve)v).setShowServerInfo(false);
                }
            }

        } catch (LifecycleException e) {
            logFatal("***********************************************************************************************************");
            logFatal("Cannot start Tomcat!", e);
            
            logFatal("***********************************************************************************************************");
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
	}
    
    /**
     * -1 as the AJP port means no AJP connector is created.
     */
    private boolean startButDontResolveWebapps(int httpPort, int httpsPort) {
        return startButDontResolveWebapps(httpPort, httpsPort, -1);
    }

    /**
     * Applies the same defaults as start: a new CydeviaRealm and single sign-on.
     */
    private boolean startButDontResolveWebapps(int httpPort, int httpsPort, int ajp13Port) {
        return startButDontResolveWebapps(httpPort, httpsPort,ajp13Port, new CydeviaRealm(), true);
    }

    /**
     * Runs only once; later calls return true without changing anything.
     */
    public boolean startButDontResolveWebapps(int httpPort, int httpsPort, int ajp13Port, Realm realm, boolean singleSignOn) {
    	if (started) {
            return true;
        }
        try {
            // catalina.home is used both for Tomcat's base directory and for the keystore path.
            String home = System.getProperty("catalina.home");
            
            tomcat.setHostname("localhost");

            tomcat.setPort(httpPort);
            tomcat.setBaseDir(home + "/webapps");
            
            Engine engine = tomcat.getEngine();
            
            engine.setRealm(realm);
            // If com.cydevia.nodeId is set, it becomes the engine's jvmRoute, which Tomcat adds to
            // session ids so a load balancer can keep a session on this node.
            String jvmRoute = System.getProperty("com.cydevia.nodeId");
            if (jvmRoute != null) {
                engine.setJvmRoute(jvmRoute);
            }
            engine.setDefaultHost(tomcat.getHost().getName());

            Connector httpConnector = null;
            Connector httpsConnector = null;
            Connector ajpConnector = null;

            // Passing -1 for any port leaves out that connector.
            if (httpPort != -1) {
                httpConnector = new Connector();
                httpConnector.setPort(httpPort);
                // With lookups disabled, remote-host calls return the IP address instead of doing
                // a DNS lookup.
                httpConnector.setEnableLookups(false);
                httpConnector.setURIEncoding(StandardCharsets.UTF_8.name());
                tomcat.getService().addConnector(httpConnector);
            }

          
            if (httpsPort != -1) {
                httpsConnector=new Connector();
                httpsConnector.setPort(httpsPort);
                httpsConnector.setURIEncoding(StandardCharsets.UTF_8.name());
                // TLS with the keystore KEYSTORE_FILE under catalina.home and Tomcat's default
                // keystore password.
                httpsConnector.setScheme("https");
                httpsConnector.setSecure(true);
                httpsConnector.setProperty("SSLEnabled", "true");
                httpsConnector.setProperty("keystoreFile", home + "/" + KEYSTORE_FILE);
                tomcat.getService().addConnector(httpsConnector);
            }
            if (ajp13Port != -1) {
                ajpConnector = new Connector("AJP/1.3");
                ajpConnector.setPort(ajp13Port);
                ajpConnector.setURIEncoding(StandardCharsets.UTF_8.name());
                // 600000 ms is a 10-minute connection timeout.
                ajpConnector.setProperty("connectionTimeout", "600000");
                tomcat.getService().addConnector(ajpConnector);
            }

            // Tomcat's default connector is the first one that exists, in the order HTTP, HTTPS,
            // AJP.
            if(httpConnector != null){
                tomcat.setConnector(httpConnector);
            } else if(httpsConnector != null){
                tomcat.setConnector(httpsConnector);
            } else if(ajpConnector != null){
                tomcat.setConnector(ajpConnector);
            }

            
            if (singleSignOn) {
                // A valve on the engine pipeline sees requests for every host and context below
                // it.
                engine.getPipeline().addValve(new CydeviaSingleSignOn());
            }
            
            // The flag is set under the same lock that addValveToAllContexts checks. Valves stay
            // queued until startAfterAdddingWebApps has started the contexts.
            synchronized (valvesToAdd) {
                started = true;
            }
            Localization.getString("login.browserNotFullySupported");
            
            // relaxed quote escaping in Jasper
            System.setProperty("org.apache.jasper.compiler.Parser.STRICT_QUOTE_ESCAPING", Boolean.FALSE.toString());
            return true;
        } catch (Exception exc) {
            // started stays false, so the next add or start call runs the setup again.
            log.error("startButDontResolveWebapps FAILED cause: " + exc.getLocalizedMessage(), exc);
            return false;
        }
    }

    /**
     * Does nothing if the server was never started. The started flag is cleared only when Tomcat
     * stops successfully; a failure is just logged, and the method returns true in both cases.
     */
    public boolean stop() {
        if (!started) {
            return true;
        }
        try {
            tomcat.stop();
            started = false;
        } catch(Exception exc) {
            log.error("cannot stop tomcat, cause:" + exc.getLocalizedMessage(), exc);
        }
        return true;
    }

    /**
     * Called from add for contexts started late and from startAfterAdddingWebApps for all contexts
     * present at startup.
     */
    private void setSessionTimeout(Context context) {
        //tomcat uses minutes, not seconds
        context.setSessionTimeout(Configuration.getInstance().platform().tomcatSessionTimeout());
    }

    /**
     * Turns the plugin's platform install URL into a local file URL and returns its path, or logs
     * the failure and returns null.
     */
    private String getPluginLocation(IPluginDescriptor pluginDescriptor) {
        try {
            URL installURL = pluginDescriptor.getInstallURL();
            return Platform.resolve(installURL).getFile();
        } catch (Exception e) {
            log.error("cannot find plugin " + pluginDescriptor);
        }
        return null;
    }

    /**
     * Builds the context work folder as <plugin state location>/<plugin id>/<webapp name>. For
     * example, plugin "p.a" and webapp "cydevia/rt" give <state>/p.a/cydevia/rt, since the slash
     * in the name adds a second path segment.
     */
    private String getWorkingDirectory(String webApp, String plugin) {
        return TomcatPlugin.getDefault().getStateLocation().append(plugin).append(webApp).toOSString();
    }
    
    /**
     * Contributions registered through addContribution. They join only the regular "webapps"
     * resolution and must be registered before start resolves webapps.
     */
    private List<WebappContribution> extraContributions = new ArrayList<>();
    
    /**
     * Builds one contribution per "webapp" element in every extension of the named TomcatPlugin
     * extension point. Extra contributions are added for the non-root list only, and the result is
     * sorted.
     */
    private List<WebappContribution> resolveWebapps(String extPointName, boolean root) {
        IExtensionPoint extPoint = TomcatPlugin.getDefault().getDescriptor().getExtensionPoint(extPointName);
        List<WebappContribution> webapps = new ArrayList<WebappContribution>();
        if (extPoint != null) {
            for (IExtension currentExtension : extPoint.getExtensions()) {
                for (IConfigurationElement config : currentExtension.getConfigurationElements()){
                    if ("webapp".equals(config.getName())) {
                        String webappName = config.getAttribute("name");
                        String contextRoot = config.getAttribute("contextRoot");
                        // 0 is passed to ObjectHelper.getInt as the default priority.
                        int priority = ObjectHelper.getInt(config.getAttribute("priority"), 0);

                        Realm realm = null;    
                        if (config.getAttribute("realmClass") != null) {
                            try {
                                // The extension registry creates the realm from the realmClass
                                // attribute. If that fails, the error is logged and the realm
                                // stays null, so the context uses the engine realm.
                                realm = (Realm)config.createExecutableExtension("realmClass");
                            } catch(CoreException ce) {
                                log.error("Cannot instantiate realm: ", ce);
                            }
                        }

                        // The plugin that declares the extension, not TomcatPlugin, supplies the
                        // webapp's files and class loader.
                        IPluginDescriptor contributingPlugin = currentExtension.getDeclaringPluginDescriptor();
                        webapps.add(new WebappContribution(root, webappName, contextRoot, realm, contributingPlugin, priority));
                    }
                }
            }
        }
        
        if (!root) {
            webapps.addAll(extraContributions);
        }
        
        // Sorts ascending by priority, then by name. For example, (rt, 5), (admin, 5) and (ws, 1)
        // end up in the order ws, admin, rt.
        Collections.sort(webapps,new Comparator<WebappContribution>(){
            @Override
            public int compare(WebappContribution o1, WebappContribution o2) {
                int priority1 = o1.getPriority();
                int priority2 = o2.getPriority();
                if (priority1 == priority2) {
                    return o1.getWebappName().compareTo(o2.getWebappName());
                } else {
                    return priority1 - priority2;
                }
            }            
        });
        return webapps;
    }
    
    /**
     * Writes the message to stderr and the stack trace through printStackTrace, and also logs both
     * through log4j.
     */
    private void logFatal(String message, Throwable t) {
        System.err.println(message);
        t.printStackTrace();
        log.error(message,t);

    }

    private void logFatal(String message) {
        System.err.println(message);
        log.error(message);
    }
 
    /**
     * Holds valves requested before the contexts are running. Its monitor also guards changes to
     * started, so addValveToAllContexts and the drain step see a consistent state.
     */
    private final List<Valve> valvesToAdd = Collections.synchronizedList(new ArrayList<Valve>());
    
    /**
     * Queues the valve until Tomcat has been started and the host is available. Otherwise it adds
     * the valve right away to every context the host has now, except /cydevia/ws. Contexts that
     * add creates after this call do not get the valve from this method.
     */
    public void addValveToAllContexts(Valve valve) {
        synchronized (valvesToAdd) {
            if (!started || !tomcat.getHost().getState().isAvailable()) {
                valvesToAdd.add(valve);
                return;        
            }
        }
        for (Container container : tomcat.getHost().findChildren()) {
            if (container instanceof Context) {
                Context context = (Context) container;
                if (!"/cydevia/ws".equals( context.getName())) { // the web services context gets no valves
                    context.getPipeline().addValve(valve);
                }
            }
        }
    }

    /**
     * The contribution is deployed only if start resolves webapps after this call.
     */
    public void addContribution(WebappContribution webappContribution) {
        extraContributions.add(webappContribution);
    }

}
