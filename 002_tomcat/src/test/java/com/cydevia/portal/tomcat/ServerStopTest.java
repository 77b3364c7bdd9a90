/*
 * Checks that shutdown stops Tomcat in two ways. In process, TomcatRunnable's stop must leave the
 * server and every context STOPPED. In a child JVM, TomcatStart's main runs until it answers HTTP,
 * then the process is ended normally. The child's log must then contain Tomcat's stop message,
 * which only the shutdown hook that main installs can produce.
 */
package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(Integer.MAX_VALUE)
class ServerStopTest {
    /** The Add-Opens of the jar's manifest */
    private static final String ADD_OPENS = "java.base/java.lang java.base/java.io java.base/java.util java.base/java.util.concurrent java.rmi/sun.rmi.transport java.base/java.net";

    @Test
    void stopStopsTheServerAndItsContexts() throws Exception {
        TestServer.start();
        assertTrue(TomcatRunnable.tomcat.stop());
        Tomcat tomcat = TomcatPlugin.getDefault().getTomcat();
        assertEquals(LifecycleState.STOPPED, tomcat.getServer().getState());
        for (Container context : tomcat.getHost().findChildren()) {
            assertEquals(LifecycleState.STOPPED, context.getState(), context.getName());
        }
    }

    /** TomcatStart's main in a JVM of its own: ending that JVM (SIGTERM) stops Tomcat. */
    @Test
    void endingTheProcessStopsTomcat() throws Exception {
        File run = new File("target/stop-run").getAbsoluteFile();
        run.mkdirs();
        File output = new File(run, "output.log");
        int port;
        // Port 0 yields a free port, closed again so the child can bind it; another process could
        // take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        // Each entry becomes --add-opens=module/package=ALL-UNNAMED, opening to the classpath what
        // the manifest would open to the jar.
        for (String open : ADD_OPENS.split(" ")) {
            command.add("--add-opens=" + open + "=ALL-UNNAMED");
        }
        // The arguments after the class name are the plug-in folders: this plug-in's, then the
        // jetspeed and UI plug-ins that contribute to it.
        command.addAll(Arrays.asList("-Dcom.cydevia.portal.tomcat.port.http=" + port, "-Dcom.cydevia.portal.tomcat.port.https=-1",
                "-DportalData=" + new File(run, "portal-data"), "-DworkDir=" + new File(run, "work"), "-Dcom.cydevia.rt.startRtServer=false",
                TomcatStart.class.getName(), ".", "../stubs/plugins/com.cydevia.portal.jetspeed", "../stubs/plugins/com.cydevia.alm.ui"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // Polls every 100 ms for up to 600 tries, about a minute, and fails early if the child
            // dies.
            for (int i = 0; !answers(port); i++) {
                assertTrue(i < 600 && process.isAlive(), "The server did not start");
                Thread.sleep(100);
            }
            // destroy asks for a normal end (SIGTERM on Unix), so shutdown hooks run; the child
            // then has 60 seconds to exit.
            process.destroy();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Ends the child even when an assertion failed; after a normal exit it has no effect.
            process.destroyForcibly();
        }
        // Tomcat logs "Stopping service" when it stops, so this proves the hook stopped it.
        assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).contains("Stopping service"));
    }

    /**
     * Any HTTP status counts as an answer; only a failed connection means the server is not up
     * yet.
     */
    private static boolean answers(int port) {
        try {
            ((HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection()).getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
