package net.dornedor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that ends after a given number of bytes, such as a response body after its
 * Content-Length.
 */
public final class LimitedStream extends FilterInputStream {
    private long remaining;

    private LimitedStream(InputStream in, long limit) {
        super(in);
        remaining = limit;
    }

    /** A negative limit (an unknown length) leaves the stream as it is. */
    public static InputStream wrap(InputStream in, long limit) {
        return limit < 0 ? in : new LimitedStream(in, limit);
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int b = super.read();
        if (b >= 0)
            remaining--;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0)
            return -1;
        int read = super.read(buffer, offset, (int) Math.min(length, remaining));
        if (read > 0)
            remaining -= read;
        return read;
    }
}
