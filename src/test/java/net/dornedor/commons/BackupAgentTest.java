package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.dornedor.AppConfig;
import net.dornedor.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        BackupAgent.addFilesRecursively(root, "", files);

        assertTrue(files.containsAll(Arrays.asList("downloads/100/100_p0.png", "settings")));
    }

    @Test
    public void aRestoreSetsUpTheDownloadsAgainAndClearsK() {
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        AppState.putValue("k", "1");

        agent.onRestoreFinished();

        assertNull(AppConfig.getLocal("k", null));
        assertEquals(new File(agent.getFilesDir(), "downloads"), Downloads.directory());
        assertTrue(Downloads.directory().isDirectory());
    }
}
