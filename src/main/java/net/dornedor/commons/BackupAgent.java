/*
 * Backs up every file found under the app's files directory, listed by path relative to it,
 * through one file helper. On restore, each incoming entity is written to its relative path. When
 * the restore finishes, downloads are initialised again and one stored app-state value is cleared.
 */
package net.dornedor.commons;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInputStream;
import android.app.backup.FileBackupHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.dornedor.AppConfig;
import net.dornedor.Downloads;

/**
 * Backup agent that backs up every file under the app's files directory.
 */
public final class BackupAgent extends BackupAgentHelper {
    /**
     * Walks the tree depth-first and appends each regular file's path, built from the prefix plus
     * its name. Entering a directory adds its name and a separator to the prefix, so with an empty
     * starting prefix a file b.txt inside folder a is added as a, separator, b.txt. A directory
     * whose listing is null adds nothing.
     */
    public static void addFilesRecursively(File directory, String prefix, ArrayList<String> files) {
        File[] children = directory.listFiles();
        if (children == null) return;

        for (File child : children) {
            if (child.isDirectory()) {
                addFilesRecursively(child, prefix + child.getName() + File.separatorChar, files);
            } else {
                files.add(prefix + child.getName());
            }
        }
    }

    @Override
    public void onCreate() {
        ArrayList<String> fileList = new ArrayList<>();
        addFilesRecursively(getFilesDir(), "", fileList);
        addHelper("f", new FileBackupHelper(this, fileList.toArray(new String[0])) {
            // A restore writes every file it brings: on a fresh install the list above is still
            // empty, and FileBackupHelper itself restores only the names it lists.
            @Override
            public void restoreEntity(BackupDataInputStream data) {
                // The entity key is the relative path, so parent folders are created before
                // writing. The stream is copied in 8 KB chunks until read returns zero or less.
                // I/O failures are reported to the tracker rather than thrown.
                File file = new File(getFilesDir(), data.getKey());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = data.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                } catch (IOException e) {
                    AppConfig.tracker.reportError(e);
                }
            }
        });
    }

    @Override
    public void onRestoreFinished() {
        Downloads.init(this);
        AppState.putValue("k", null);
    }
}
