package org.eclipse.core.runtime;

/**
 * Stand-in for an Eclipse configuration element: a child element of an &lt;extension&gt;.
 */
public interface IConfigurationElement {

    String getName();

    String getAttribute(String name);

    /** Instantiates the class named by the attribute with the declaring plug-in's class loader. */
    Object createExecutableExtension(String attribute) throws CoreException;
}
