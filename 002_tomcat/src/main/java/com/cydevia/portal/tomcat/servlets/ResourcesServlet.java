/*
 * Serves static files from a configurable directory through Tomcat's DefaultServlet. init takes
 * the directory from the "root_directory" init parameter, or else from the same key in a
 * properties file named by the "properties" parameter, or else uses the web app root. It then
 * replaces the inherited resources with a root over that directory and starts it, and destroy
 * stops and destroys it. Requests are resolved by their path info alone.
 */
package com.cydevia.portal.tomcat.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.naming.directory.DirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.naming.resources.FileDirContext;

public class ResourcesServlet extends DefaultServlet {

    /**
     * After init this holds a directory that exists, either as given or resolved through the web
     * app's real path.
     */
    protected String rootDirectory;

    /**
     * Builds a new FileDirContext over rootDirectory on each call.
     */
    protected DirContext getResources() {
        FileDirContext fileDirContext = new FileDirContext();
        fileDirContext.setDocBase(rootDirectory);
        return fileDirContext;
    }

    protected String getRelativePath(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return pathInfo != null ? pathInfo : "";
    }

    @Override
    protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
        // Tomcat 8 serves by this form; the path inside the root directory is the path info alone.
        return getRelativePath(request);
    }

    @Override
    public void init() throws ServletException {
        // super.init runs first because it sets up the inherited resources, whose context is
        // reused below.
        super.init();
        rootDirectory = getInitParameter("root_directory");
        if (rootDirectory == null && getInitParameter("properties") != null) {
            String propertiesName = getInitParameter("properties");
            // The properties file name is a web app path turned into a file path by getRealPath.
            try (FileInputStream in = new FileInputStream(getServletContext().getRealPath(propertiesName))) {
                ResourceBundle properties = new PropertyResourceBundle(in);
                rootDirectory = properties.getString("root_directory");
            } catch (IOException e) {
                // Read errors are only logged, so init falls through to the web app root.
                log(e.getMessage(), e);
            } catch (MissingResourceException e) {
                log("Properties " + getServletContext().getRealPath(propertiesName)
                        + " does not define property with \"root_directory\" key");
            }
        }
        if (rootDirectory == null) {
            log("Root directory is not defined");
            rootDirectory = getServletContext().getRealPath("");
        } else {
            // A path that exists as given, such as an absolute one, is kept. Otherwise it is tried
            // as a web app path, for example "static" becomes the real path of the web app's
            // "static" folder; if neither exists, init fails.
            if (!new File(rootDirectory).exists()) {
                if (!new File(getServletContext().getRealPath(rootDirectory)).exists()) {
                    throw new ServletException("Root directory " + rootDirectory + " can not be found");
                }
                rootDirectory = getServletContext().getRealPath(rootDirectory);
            }
        }
        // Tomcat 8 serves from the resources field rather than from getResources(), so it gets a
        // resource root of its own over the root directory.
        final String base = new File(rootDirectory).getAbsolutePath();
        // The context is read from the inherited resources before the field is replaced.
        resources = new StandardRoot(resources.getContext()) {
            @Override
            protected WebResourceSet createMainResourceSet() {
                // Mounts the directory at "/", so the web path "/css/a.css" maps to base plus
                // "/css/a.css".
                return new DirResourceSet(this, "/", base, "/");
            }

            @Override
            protected String getObjectNameKeyProperties() {
                // Appending the servlet name gives each servlet's resource root its own object
                // name.
                return super.getObjectNameKeyProperties() + ",servlet=" + getServletName();
            }
        };
        try {
            // If starting fails, init throws, so the servlet is not put into service.
            resources.start();
        } catch (LifecycleException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
        try {
            // stop comes before destroy, following the lifecycle order. A failure is only logged,
            // and super.destroy still runs.
            resources.stop();
            resources.destroy();
        } catch (LifecycleException e) {
            log(e.getMessage(), e);
        }
        super.destroy();
    }
}
