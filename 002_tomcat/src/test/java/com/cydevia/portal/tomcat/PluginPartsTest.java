/*
 * Runs plug-in level pieces against the shared TestServer. It checks which contributed files
 * ExternalFilesProvider reports, and the listing order and missing-folder case of
 * CydeviaResourcesRoot. It also checks the lookup order and reported URLs of WebAppClassLoader,
 * and that jndi: URLs open through the framework's URL handler service. Files are written under
 * TestServer.run, each holding its own name, so later reads can check content against the name.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.core.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.naming.resources.DirContextURLStreamHandler;
import org.apache.naming.resources.FileDirContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * External files, resource listings, web application class loading and the jndi: URL handler.
 */
class PluginPartsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Creates missing parent folders and overwrites an existing file, so reruns over an old run
     * folder work.
     */
    private static File file(File folder, String name) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    void externalFilesAreTheContributedFilesAndTheChildrenOfContributedFolders() {
        List<String> names = new ArrayList<>();
        for (File file : ExternalFilesProvider.getAllContributedFiles()) {
            names.add(file.getName());
        }
        // Sorted because only the set of names is checked, not the provider's order.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.js", "b.js", "single.js"), names);
    }

    @Test
    void postResourcesAreListedFoldersFirstThenByName() throws Exception {
        File folder = new File(TestServer.run, "listing");
        file(folder, "b.txt");
        file(folder, "A.txt");
        file(folder, "z/x.txt");
        file(folder, "C/x.txt");
        Context context = TestServer.context("/cydevia/test");
        CydeviaResourcesRoot root = (CydeviaResourcesRoot) context.getResources();
        root.createWebResourceSet(WebResourceRoot.ResourceSetType.POST, "/listing", folder.getPath(), null, "/");
        // Folders C and z come before files A.txt and b.txt, each group in name order.
        assertArrayEquals(new String[] {"C", "z", "A.txt", "b.txt"}, root.list("/listing"));

        // A PRE set over a missing directory lists nothing instead of failing.
        root.createWebResourceSet(WebResourceRoot.ResourceSetType.PRE, "/gone", new File(folder, "missing").getPath(), null, "/");
        assertArrayEquals(new String[0], root.list("/gone"));
    }

    @Test
    void webappClassLoaderAsksThePluginLoaderThenTheTomcatPlugin() throws Exception {
        File folder = new File(TestServer.run, "plugin classes");
        file(folder, "only-here.txt");
        // The folder name holds a space and the URL is built unescaped; getURLs must report it
        // percent-encoded and leave out the URL of the missing jar, giving one URL.
        URL withSpace = new URL("file:" + folder.getPath() + "/");
        URL missing = new URL("file:" + new File(folder, "missing.jar").getPath());
        // A null parent limits the wrapped loader to the two URLs, so the messages resource and
        // TomcatAppServer can only come from the Tomcat plug-in.
        WebAppClassLoader loader = new WebAppClassLoader(new URLClassLoader(new URL[] {withSpace, missing}, null));

        assertNotNull(loader.getResource("only-here.txt"));
        assertNotNull(loader.getResource("com/cydevia/platform/i18n/messages.properties"));
        // assertSame proves the class comes from the Tomcat plug-in's loader and is not defined a
        // second time.
        assertSame(TomcatAppServer.class, loader.loadClass(TomcatAppServer.class.getName()));
        URL[] urls = loader.getURLs();
        assertEquals(1, urls.length);
        assertTrue(urls[0].toString().endsWith("/plugin%20classes/"));
    }

    @Test
    void jndiUrlsOpenThroughTheRegisteredHandlerService() throws Exception {
        File folder = new File(TestServer.run, "jndi");
        file(folder, "a.txt");
        FileDirContext dirContext = new FileDirContext();
        dirContext.setDocBase(folder.getPath());
        // The bound directory context is what jndi:/a.txt reads from; unbinding in finally keeps
        // it from leaking into later tests.
        DirContextURLStreamHandler.bind(dirContext);
        try {
            // The URL constructor accepts the jndi scheme only because the framework's URL
            // handlers, switched on in TomcatStart, supply it.
            URL url = new URL("jndi:/a.txt");
            assertEquals("a.txt", new String(StreamUtils.suckStreamThenClose(url.openStream()), StandardCharsets.UTF_8));
        } finally {
            DirContextURLStreamHandler.unbind();
        }
    }
}
