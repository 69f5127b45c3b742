package net.dornedor;

import java.io.Closeable;
import java.io.IOException;

public final class Streams {
    private Streams() {
    }

    /**
     * Closes the stream, if any, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
