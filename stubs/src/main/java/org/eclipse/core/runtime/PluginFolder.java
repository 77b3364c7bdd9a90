/*
 * Parses one folder's plugin.xml once, in the constructor, into empty extension points keyed by
 * simple id and extensions holding their direct child elements' names and attributes;
 * Platform.readPlugins later adds each extension to its point.
 */
package org.eclipse.core.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Eclipse 2.x plug-in descriptor: one plug-in folder with its plugin.xml (the
 * plug-in id, its extension points, and its extensions with their configuration elements). All
 * plug-ins share the class loader that loaded these classes.
 */
final class PluginFolder implements IPluginDescriptor {
    private final File folder;
    private final String id;
    private final Map<String, ExtensionPoint> extensionPoints = new HashMap<>();
    private final List<Extension> extensions = new ArrayList<>();

    PluginFolder(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        Element plugin;
        try {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(this.folder, "plugin.xml")).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read plugin.xml of " + folder, e);
        }
        id = plugin.getAttribute("id");
        for (Element child : children(plugin)) {
            if ("extension-point".equals(child.getNodeName())) {
                extensionPoints.put(child.getAttribute("id"), new ExtensionPoint());
            } else if ("extension".equals(child.getNodeName())) {
                List<IConfigurationElement> elements = new ArrayList<>();
                for (Element element : children(child)) {
                    elements.add(new ConfigurationElement(element));
                }
                extensions.add(new Extension(child.getAttribute("point"), elements));
            }
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    List<Extension> getExtensions() {
        return extensions;
    }

    @Override
    public URL getInstallURL() {
        try {
            return new URL("file", "", folder.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getUniqueIdentifier() {
        return id;
    }

    @Override
    public ExtensionPoint getExtensionPoint(String simpleId) {
        return extensionPoints.get(simpleId);
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return PluginFolder.class.getClassLoader();
    }

    @Override
    public String toString() {
        return id;
    }

    static final class ExtensionPoint implements IExtensionPoint {
        private final List<IExtension> extensions = new ArrayList<>();

        synchronized void add(IExtension extension) {
            extensions.add(extension);
        }

        @Override
        public synchronized IExtension[] getExtensions() {
            return extensions.toArray(new IExtension[0]);
        }
    }

    final class Extension implements IExtension {
        private final String point;
        private final List<IConfigurationElement> elements;

        Extension(String point, List<IConfigurationElement> elements) {
            this.point = point;
            this.elements = elements;
        }

        String getPoint() {
            return point;
        }

        @Override
        public IConfigurationElement[] getConfigurationElements() {
            return elements.toArray(new IConfigurationElement[0]);
        }

        @Override
        public IPluginDescriptor getDeclaringPluginDescriptor() {
            return PluginFolder.this;
        }

        /**
         * Always true in this stub, whereas Eclipse answers false once the extension has left the
         * registry.
         */
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getNamespace() {
            return id;
        }
    }

    final class ConfigurationElement implements IConfigurationElement {
        private final String name;
        private final Map<String, String> attributes = new HashMap<>();

        ConfigurationElement(Element element) {
            name = element.getNodeName();
            NamedNodeMap map = element.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAttribute(String attributeName) {
            return attributes.get(attributeName);
        }

        /**
         * Unlike Eclipse, this stub does not pass the element's data to an IExecutableExtension
         * after creating it.
         */
        @Override
        public Object createExecutableExtension(String attribute) throws CoreException {
            String className = getAttribute(attribute);
            try {
                return Class.forName(className, true, getPluginClassLoader()).newInstance();
            } catch (Exception | LinkageError e) {
                throw new CoreException("Cannot create " + className + " of plug-in " + id, e);
            }
        }
    }
}
