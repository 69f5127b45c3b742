/*
 * Tests BackupAgent in two steps. First, addFilesRecursively must list each file beneath the files
 * folder by its slash-separated relative path. Second, a restore on a fresh install must write a
 * backup entity to its file, point Downloads at a new downloads folder under files and clear the
 * local value "k". Robolectric's BackupDataInputBuilder supplies the restore stream, and a temp
 * file serves as the new state descriptor.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.dornedor.AppConfig;
import net.dornedor.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    @Test
    public void everyFileUnderTheFilesFolderIsBackedUpByItsRelativePath() throws Exception {
        File root = Robolectric.setupBackupAgent(BackupAgent.class).getFilesDir();
        File folder = new File(root, "downloads" + File.separator + "100");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "100_p0.png").createNewFile());
        assertTrue(new File(root, "settings").createNewFile());

        ArrayList<String> files = new ArrayList<>();
        // Paths are expected with "/" between parts, whatever File.separator is.
        BackupAgent.addFilesRecursively(root, "", files);

        // containsAll lets other files that are already in the folder pass.
        assertTrue(files.containsAll(Arrays.asList("downloads/100/100_p0.png", "settings")));
    }

    @Test
    public void aRestoreWritesTheFilesSetsUpTheDownloadsAgainAndClearsK() throws Exception {
        // A fresh install: the files folder is still empty when the agent is made.
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        // Set before the restore, so the null read afterwards shows that the restore cleared it.
        AppState.putValue("k", "1");
        File state = File.createTempFile("state", null);

        // The entity key is "f:" followed by the relative path, and its body is "picture". The
        // version passed is 1.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("f:downloads/100/100_p0.png", "picture")).build(),
                1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        agent.onRestoreFinished();

        // The file is read through Downloads.directory(), so the restored file must sit where
        // Downloads looks.
        assertEquals("picture", new String(Files.readAllBytes(new File(Downloads.directory(), "100/100_p0.png").toPath())));

        assertNull(AppConfig.getLocal("k", null));
        // Downloads now points at files/downloads and that folder exists.
        assertEquals(new File(agent.getFilesDir(), "downloads"), Downloads.directory());
        assertTrue(Downloads.directory().isDirectory());
    }
}
