package com.cydevia.platform.internal;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Stand-in for the platform's transaction logger: a block is logged and named in the NDC while it
 * runs.
 */
public final class TxLogger {
    private static final Logger log = Logger.getLogger(TxLogger.class);

    private TxLogger() {
    }

    public static void blockBegan(String name) {
        NDC.push(name);
        log.debug("block began");
    }

    public static void blockEnded() {
        log.debug("block ended");
        NDC.pop();
    }
}
