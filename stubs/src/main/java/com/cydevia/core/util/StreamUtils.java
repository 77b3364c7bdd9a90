package com.cydevia.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform's stream utilities.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads the whole stream and closes it. */
    public static byte[] suckStreamThenClose(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
