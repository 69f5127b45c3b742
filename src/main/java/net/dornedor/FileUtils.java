/*
 * A single static helper that copies a file's bytes into another file; the class cannot be
 * instantiated.
 */
package net.dornedor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /** Copies the file's bytes to target, replacing what it held. */
    public static void copy(File source, File target) throws IOException {
        // FileOutputStream truncates target first, and try-with-resources closes both streams even
        // when a read or write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop; each chunk of up to 8192 bytes
            // is written as soon as it is read.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
