package net.dornedor.commons;

import java.util.Locale;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared I/O pool and size texts of the download list and the photo pages.
 */
public final class CommonUtils {
    private static final ThreadPoolExecutor IO_EXECUTOR =
        new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());

    private CommonUtils() {
    }

    /** The shared pool for reading and fetching. */
    public static ThreadPoolExecutor ioExecutor() {
        return IO_EXECUTOR;
    }

    /** Bytes as megabytes with two decimals, e.g. 1572864 gives "1.50". */
    public static String toMegabytes(long bytes) {
        return String.format(Locale.US, "%.2f", bytes / 1048576.0);
    }

    /** Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
