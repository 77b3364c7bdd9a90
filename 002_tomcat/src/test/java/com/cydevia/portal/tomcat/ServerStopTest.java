package com.cydevia.portal.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(Integer.MAX_VALUE)
class ServerStopTest {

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
}
